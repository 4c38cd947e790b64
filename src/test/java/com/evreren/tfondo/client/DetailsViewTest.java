/*
 * Drives DetailsView in Robolectric after Host.start, reaching a house either from the Lith result
 * list or directly by its id. Each check waits with Host.runUntil. The @After settle joins the
 * broker and photo threads and drains the main looper, so no work from one test spills into the
 * next. The tests cover the shown fields, stepping through the search, the map and back buttons, a
 * page without photo or address, and photo scaling.
 */
package com.evreren.tfondo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The details of a house */
@RunWith(RobolectricTestRunner.class)
public class DetailsViewTest {
	/**
	 * The search tail appended to every house URL: place Lith, sort st=2, and ht=0, the TYPE_ALL
	 * house type.
	 */
	private static final String SEARCH = "&loc=Lith&str=&o=1&pb=1&min=0&max=-1&sb=&st=2&ht=0&sm=";

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	/** Lets every broker lookup and photo download end and posts what they found, as a user who waits for the page sees it */
	@After
	public void settle() throws InterruptedException {
		// Only threads of these two types are joined, picked from all live threads; joining before
		// idling means the results they posted are queued and ready to run.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof DetailsView.GetBrokerThread || thread instanceof DetailsView.DownloadThread)
				thread.join();
		// Runs everything posted to the main looper, so the broker and photo results reach the
		// views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The details of house id in the search of Lith */
	static DetailsView open(int id) throws Exception {
		String url = "http://m.funda.nl/obj.aspx?id=" + id + SEARCH;
		// The House has empty fields, so the values shown come from the page at url, not from the
		// intent.
		Intent intent = new Intent().putExtra("house", new House(url, "", "")).putExtra("url", url);
		DetailsView view = Robolectric.buildActivity(DetailsView.class, intent).setup().get();
		// Ready once the page is in the app cache under url and no task runs; assertTrue fails if
		// runUntil returns false.
		assertTrue(Host.runUntil(() -> view.getApp().getMyCache().get(url) != null && !view.taskRunning));
		return view;
	}

	private static Bitmap bitmap(DetailsView view) {
		return ((BitmapDrawable) view.photo.getDrawable()).getBitmap();
	}

	private static Bitmap photo(DetailsView view) throws Exception {
		assertTrue(Host.runUntil(() -> bitmap(view) != null));
		return bitmap(view);
	}

	@Test
	public void showsTheHouseFromTheListAndStepsThroughTheSearch() throws Exception {
		HousesView houses = HousesViewTest.search("Lith");
		assertTrue(Host.runUntil(() -> HousesViewTest.settled(houses, 25)));
		shadowOf(houses.lvhouses).performItemClick(0);
		// The intent started by the row click builds the details screen, as the system would
		// launch it.
		DetailsView view = Robolectric.buildActivity(DetailsView.class, shadowOf(houses).getNextStartedActivity())
				.setup().get();
		assertTrue(Host.runUntil(() -> view.phone.getText().length() > 0 && view.brokeraddress.getText().length() > 0
				&& bitmap(view) != null));
		assertEquals("Dijkstraat 46, Lith", view.address.getText().toString());
		assertEquals("620.000 k.k.", view.price.getText().toString());
		assertEquals("Ruime eengezinswoning met drie slaapkamers.", view.description.getText().toString());
		assertEquals("0412451234", view.phone.getText().toString());
		assertEquals("Maasland Makelaars\nMarkt 3 5397 AB Lith", view.brokeraddress.getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.tlphoto).getVisibility());
		Bitmap photo = photo(view);
		// Only the long side is checked here; photoIsScaledToAtMost256PixelsOnItsLongSide checks
		// both sides.
		assertEquals(256, Math.max(photo.getWidth(), photo.getHeight()));

		view.butnext.performClick();
		assertTrue(Host.runUntil(() -> view.address.getText().toString().equals("Dijkstraat 66, Lith")));
		// Lets the lookups for the house at 66 finish before the next step.
		settle();
		view.butnext.performClick();
		// the house after it is another broker's
		assertTrue(Host.runUntil(() -> view.phone.getText().toString().equals("0412639876")
				&& view.brokeraddress.getText().toString().equals("Van Oss Wonen\nKruisstraat 12 5341 KB Oss")));
		assertEquals("Gewandeweg 16, Lith", view.address.getText().toString());
		view.butprev.performClick();
		// Two steps back return to the first house of the list.
		view.butprev.performClick();
		assertTrue(Host.runUntil(() -> view.address.getText().toString().equals("Dijkstraat 46, Lith")));

		// Bottom bar position 3 opens the map and is enabled because this house has an address;
		// the map intent carries that address and type 0.
		assertTrue(view.getBottombarButton(3).isEnabled());
		view.getBottombarButton(3).performClick();
		Intent map = shadowOf(view).getNextStartedActivity();
		assertEquals(HouseMapView.class.getName(), map.getComponent().getClassName());
		assertEquals("Dijkstraat 46, Lith", map.getStringExtra("address"));
		assertEquals(0, map.getIntExtra("type", -1));

		// Position 4 closes the details screen.
		view.getBottombarButton(4).performClick();
		assertTrue(view.isFinishing());
	}

	@Test
	public void houseWithoutPhotoHidesItAndDisablesTheArrows() throws Exception {
		DetailsView view = open(5);
		assertEquals("Gewandeweg 75, Lith", view.address.getText().toString());
		// House 5 has no photo, so the photo table is gone, while its address still enables the
		// map.
		assertEquals(View.GONE, view.findViewById(R.id.tlphoto).getVisibility());
		assertFalse(view.butprev.isEnabled());
		assertFalse(view.butnext.isEnabled());
		assertTrue(view.getBottombarButton(3).isEnabled());
	}

	@Test
	public void pageWithoutAddressLeavesTheMapDisabled() throws Exception {
		DetailsView view = open(999);
		// Id 999 gives a page with no address, which keeps the map button disabled, so a click
		// starts nothing.
		assertEquals("", view.address.getText().toString());
		assertFalse(view.getBottombarButton(3).isEnabled());
		view.getBottombarButton(3).performClick();
		assertNull(shadowOf(view).getNextStartedActivity());
	}

	@Test
	public void photoIsScaledToAtMost256PixelsOnItsLongSide() throws Exception {
		Bitmap wide = photo(open(1));
		// A landscape photo scales to 256 wide; 192 high means a 4:3 side ratio is kept, and the
		// portrait case mirrors it.
		assertEquals(256, wide.getWidth());
		assertEquals(192, wide.getHeight());
		Bitmap tall = photo(open(2));
		assertEquals(192, tall.getWidth());
		assertEquals(256, tall.getHeight());
		Bitmap square = photo(open(3));
		assertEquals(256, square.getWidth());
		assertEquals(256, square.getHeight());
	}
}
