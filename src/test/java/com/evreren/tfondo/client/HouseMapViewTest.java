/*
 * Drives HouseMapView opened from the search form, then checks the markers against the test Site's
 * houses and its log of requests. A draw of the map after a zoom or drag triggers a KML request
 * for the visible box. runUntil then waits until a new HouseOverlay replaces the old one. lastBox
 * reads that box back from Site.requests, and inBox filters Site.houses by the rules the map is
 * expected to apply, so the overlay sizes can be compared. siteBack restarts the site after every
 * test, since some tests stop it.
 */
package com.evreren.tfondo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.evreren.tfondo.client.map.HouseEntry;
import com.evreren.tfondo.client.map.HouseOverlay;
import com.evreren.tfondo.client.map.HouseWebView;
import com.evreren.tfondo.client.maplocation.MapLocationOverlay;
import com.google.android.maps.GeoPoint;

import host.Host;
import host.Site;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The map and the house page behind a marker */
@RunWith(RobolectricTestRunner.class)
public class HouseMapViewTest {
	/**
	 * Ids of the options menu items: DETAILS goes back, MAP switches between street and satellite.
	 */
	private static final int DETAILS = 1;
	private static final int MAP = 2;

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@After
	public void siteBack() throws Exception {
		Site.start();
	}

	/** The map as the search form's map button opens it, with the type at position soort */
	private static HouseMapView fromSearch(String place, int soort) throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.etplaats.setText(place);
		// soort is a spinner position; position 3 yields TYPE_GARAGE and position 0 all types.
		main.spsoort.setSelection(soort);
		main.findViewById(R.id.butmap).performClick();
		HouseMapView view = Robolectric.buildActivity(HouseMapView.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		// Waits until an overlay of houses exists before the test goes on.
		assertTrue(Host.runUntil(() -> view.houseOverlay != null));
		return view;
	}

	private static MyMapView map(HouseMapView view) {
		return view.mlv.getMapView();
	}

	/** Draws the map, as the phone does after a change, and waits for the houses of the new box. */
	private static void redraw(HouseMapView view) throws Exception {
		HouseOverlay before = view.houseOverlay;
		// The bitmap matches the map's size, so the drawn box is the full visible span.
		map(view).draw(new Canvas(Bitmap.createBitmap(map(view).getWidth(), map(view).getHeight(), Bitmap.Config.ARGB_8888)));
		// Compared by identity: a load builds a new overlay, so any change means the houses of the
		// new box arrived.
		assertTrue(Host.runUntil(() -> view.houseOverlay != before));
	}

	/** The houses of the data, with a description and of the type, that lie in the box */
	private static List<Site.House> inBox(double[] box, int type) {
		List<Site.House> houses = new ArrayList<>();
		for (Site.House h : Site.houses) {
			// Bounds are inclusive, and a house with an empty description is left out, as the map
			// skips such placemarks.
			if (h.lng >= box[0] && h.lat >= box[1] && h.lng <= box[2] && h.lat <= box[3] && !h.description.isEmpty()
					&& (type == HouseEntry.TYPE_ALL || h.type == type))
				houses.add(h);
		}
		return houses;
	}

	private static void zoom(HouseMapView view, String label, int times) {
		Button button = null;
		// The zoom buttons sit in the map's first child view; label names the button, here always
		// "-".
		ViewGroup controls = (ViewGroup) map(view).getChildAt(0);
		for (int i = 0; i < controls.getChildCount(); i++) {
			if (((Button) controls.getChildAt(i)).getText().equals(label))
				button = (Button) controls.getChildAt(i);
		}
		for (int i = 0; i < times; i++) {
			button.performClick();
		}
	}

	private static void touch(View view, float x, float y, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A move is sent only when the end point differs, so equal points make a plain tap; the
		// events are 100 ms apart.
		if (toX != x || toY != y)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** The box of the last KML request: lng1, lat1, lng2, lat2 */
	private static double[] lastBox() {
		String last = null;
		for (String request : Site.requests) {
			if (request.startsWith("/GoogleEarth/kml.aspx?BBOX="))
				last = request;
		}
		// The BBOX value is lng1,lat1,lng2,lat2, so "1.5,2.5,3.5,4.5" parses to those four doubles
		// in that order.
		String[] box = last.substring("/GoogleEarth/kml.aspx?BBOX=".length()).split(",");
		return new double[] { Double.parseDouble(box[0]), Double.parseDouble(box[1]), Double.parseDouble(box[2]),
				Double.parseDouble(box[3]) };
	}

	@Test
	public void marksThePlaceAndLoadsTheHousesOfTheBoxAfterAZoomAndADrag() throws Exception {
		Site.requests.clear();
		HouseMapView view = fromSearch("Lith", 0);
		// One marker shows the searched place.
		assertEquals(1, ((MapLocationOverlay) map(view).getOverlays().get(0)).size());
		Site.Place lith = Site.places().get(0);
		GeoPoint center = map(view).getMapCenter();
		assertEquals(lith.lat, center.getLatitudeE6() / 1e6, 1e-5);
		assertEquals(lith.lng, center.getLongitudeE6() / 1e6, 1e-5);
		// The map opens at zoom 21 on the place's coordinates, compared to within 1e-5 degrees.
		assertEquals(21, map(view).getZoomLevel());

		zoom(view, "-", 7);
		redraw(view);
		// Seven zoom-outs from 21 leave 14.
		assertEquals(14, map(view).getZoomLevel());
		double[] box = lastBox();
		int latSpan = map(view).getLatitudeSpan(), lngSpan = map(view).getLongitudeSpan();
		// Spans are in microdegrees and halved by integer division, e.g. a span of 3001 gives 1500
		// on each side, so the box is the centre minus and plus half the span, divided by 1e6.
		assertEquals((center.getLongitudeE6() - lngSpan / 2) / 1e6, box[0], 1e-9);
		assertEquals((center.getLatitudeE6() - latSpan / 2) / 1e6, box[1], 1e-9);
		assertEquals((center.getLongitudeE6() + lngSpan / 2) / 1e6, box[2], 1e-9);
		assertEquals((center.getLatitudeE6() + latSpan / 2) / 1e6, box[3], 1e-9);
		assertTrue(view.houseOverlay.size() > 0);
		// Compared by count only, not by which houses are shown.
		assertEquals(inBox(box, HouseEntry.TYPE_ALL).size(), view.houseOverlay.size());

		HouseOverlay before = view.houseOverlay;
		// Dragging 100 px to the right moves the view west, so the left longitude drops while the
		// latitudes stay.
		touch(map(view), 100, 100, 200, 100);
		assertTrue(Host.runUntil(() -> view.houseOverlay != before));
		double[] moved = lastBox();
		assertTrue(moved[0] < box[0]);
		assertEquals(box[1], moved[1], 1e-9);
		assertEquals(inBox(moved, HouseEntry.TYPE_ALL).size(), view.houseOverlay.size());
	}

	/** The texts that drawing the map writes */
	private static List<String> texts(HouseMapView view) {
		List<String> texts = new ArrayList<>();
		// A Canvas subclass records each drawText string instead of drawing it, which exposes the
		// info window's text.
		map(view).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	@Test
	public void anotherPlaceTakesTheInfoWindowOfTheTappedOneAway() throws Exception {
		HouseMapView view = fromSearch("Lith", 0);
		Point p = map(view).getProjection().toPixels(map(view).getMapCenter(), null);
		// A tap 5 pixels above the centre point is expected to open the place's info window, drawn
		// as "Lith".
		touch(map(view), p.x, p.y - 5, p.x, p.y - 5);
		assertEquals(List.of("Lith"), texts(view));
		// Selecting another place closes the window, so no text is drawn.
		view.mlv.updateSelHouse(new House("", "Oss", ""));
		assertEquals(List.of(), texts(view));
	}

	@Test
	public void keepsOnlyTheChosenTypeAndSkipsAPlacemarkWithAnEmptyField() throws Exception {
		HouseMapView view = fromSearch("Lith", 3);
		assertEquals(HouseEntry.TYPE_GARAGE, view.type);
		// Eight zoom-outs from 21 give zoom 13, a wider box than in the first test.
		zoom(view, "-", 8);
		redraw(view);
		double[] box = lastBox();
		// four garages lie in the box, one of which has no description
		assertEquals(3, inBox(box, HouseEntry.TYPE_GARAGE).size());
		assertEquals(3, view.houseOverlay.size());
	}

	@Test
	public void unreachableFeedGivesANetworkError() throws Exception {
		HouseMapView view = fromSearch("Lith", 0);
		// Stopping the site before the next draw makes the KML request fail.
		Site.stop();
		zoom(view, "-", 1);
		map(view).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertTrue(Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		// Only the toast's prefix is checked.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network error:"));
	}

	@Test
	public void menuSwitchesTheMapAndGoesBack() throws Exception {
		HouseMapView view = fromSearch("Lith", 0);
		RoboMenu menu = new RoboMenu(view);
		view.onCreateOptionsMenu(menu);
		view.onPrepareOptionsMenu(menu);
		// The MAP item offers the other mode: Satellite while on street, Street while on
		// satellite.
		assertEquals("Satellite", menu.findItem(MAP).getTitle().toString());
		assertEquals("Back to search", menu.findItem(DETAILS).getTitle().toString());
		shadowOf(view).clickMenuItem(MAP);
		assertTrue(map(view).isSatellite());
		view.onPrepareOptionsMenu(menu);
		assertEquals("Street", menu.findItem(MAP).getTitle().toString());
		shadowOf(view).clickMenuItem(MAP);
		assertFalse(map(view).isSatellite());
		shadowOf(view).clickMenuItem(DETAILS);
		assertTrue(view.isFinishing());

		// An intent with an address, as the details screen sends it, changes the DETAILS title to
		// Back to Details.
		Intent fromDetails = new Intent().putExtra("house", new House("", "", "")).putExtra("address", "Kolkweg 75, Lith");
		HouseMapView details = Robolectric.buildActivity(HouseMapView.class, fromDetails).setup().get();
		details.onPrepareOptionsMenu(menu);
		assertEquals("Back to Details", menu.findItem(DETAILS).getTitle().toString());
	}

	@Test
	public void tappingAHouseOpensItsPageWithTheSmallPhotoAndWithoutTheLogo() throws Exception {
		HouseMapView view = fromSearch("Lith", 0);
		zoom(view, "-", 7);
		redraw(view);
		// Picks the first house in the box with a photo, so the page has an image to check.
		Site.House house = inBox(lastBox(), HouseEntry.TYPE_ALL).stream().filter(h -> h.photoWidth > 0).findFirst().get();
		// Degrees become microdegrees for the GeoPoint, and the projection gives the marker's
		// pixel.
		Point p = map(view).getProjection().toPixels(new GeoPoint((int) (house.lat * 1e6), (int) (house.lng * 1e6)), null);
		touch(map(view), p.x, p.y - 5, p.x, p.y - 5);
		Intent intent = shadowOf(view).getNextStartedActivity();
		assertEquals(HouseWebView.class.getName(), intent.getComponent().getClassName());
		HouseEntry entry = (HouseEntry) intent.getSerializableExtra("house");
		// The entry's title is the house's address.
		assertEquals(house.address(), entry.getTitle());

		HouseWebView page = Robolectric.buildActivity(HouseWebView.class, intent).setup().get();
		String html = shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<b>" + house.address() + "</b>"));
		// The page uses the small photo, never the middle size, and leaves the large logo out.
		assertTrue(html.contains("/photo/" + house.id + "_klein.jpg"));
		assertFalse(html.contains("_middel.jpg"));
		assertFalse(html.contains("logo-groot.gif"));
	}
}
