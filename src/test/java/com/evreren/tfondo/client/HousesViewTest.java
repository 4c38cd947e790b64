/*
 * Tests HousesView as the search form opens it, against the test Site and its request log. settled
 * waits for an exact row count with no task running, and requested checks which result pages were
 * fetched. The cases cover loading five pages of five rows at once and paging on and back, with
 * the way back served from the cache. They also cover opening a row, the empty-result dialog, and
 * the error bar with its retry, including a retry after a failure partway through the five pages.
 */
package com.evreren.tfondo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import host.Host;
import host.Site;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The result list, its paging and cache, and the connection failure */
@RunWith(RobolectricTestRunner.class)
public class HousesViewTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@After
	public void siteBack() throws Exception {
		// Restarts the site, which some tests stop.
		Site.start();
	}

	/** The result list as the search form opens it for place */
	static HousesView search(String place) throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.etplaats.setText(place);
		main.findViewById(R.id.butsearch).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(HousesView.class, intent).setup().get();
	}

	static boolean settled(HousesView view, int rows) {
		// Both conditions are needed, since rows can be listed while a later page is still
		// loading.
		return view.houseAdapter.getCount() == rows && !view.taskRunning;
	}

	private static boolean requested(String page) {
		// A page counts as fetched when a result request ends with its suffix, e.g. "&p=5".
		return Site.requests.stream().anyMatch(r -> r.startsWith("/Default.aspx") && r.endsWith(page));
	}

	@Test
	public void listsFivePagesAndStepsFivePagesOnAndBackFromTheCache() throws Exception {
		Site.requests.clear();
		HousesView view = search("Lith");
		assertTrue(Host.runUntil(() -> settled(view, 25)));
		// One search fetches pages 1 to 5 of five rows each, 25 rows in all, and stops before page
		// 6.
		assertTrue(requested("&p=5"));
		assertFalse(requested("&p=6"));
		assertEquals("Search Result 1-25 van 27", view.getTitle().toString());
		House first = view.houseAdapter.getItem(0);
		assertEquals("Dijkstraat 46, Lith", first.getAdres());
		assertEquals("620.000 k.k.", first.getPrijs());
		// Position 3 goes back and is off on the first block; position 4 goes on and is on because
		// 27 rows exceed 25.
		assertFalse(view.getBottombarButton(3).isEnabled());
		assertTrue(view.getBottombarButton(4).isEnabled());

		view.getBottombarButton(4).performClick();
		assertTrue(Host.runUntil(() -> settled(view, 2)));
		// Next loads page 6, which holds rows 26 and 27.
		assertTrue(view.orgurl.endsWith("&p=6"));
		assertEquals("Search Result 26-27 van 27", view.getTitle().toString());
		assertTrue(view.getBottombarButton(3).isEnabled());
		assertFalse(view.getBottombarButton(4).isEnabled());

		int requests = Site.requests.size();
		view.getBottombarButton(3).performClick();
		// Going back is served at once from the cache: the 25 rows are there without waiting and
		// no request is added.
		assertEquals(25, view.houseAdapter.getCount());
		assertTrue(view.orgurl.endsWith("&p=1"));
		assertEquals(requests, Site.requests.size());
	}

	@Test
	public void rowOpensItsDetails() throws Exception {
		HousesView view = search("Oss");
		assertTrue(Host.runUntil(() -> settled(view, 5)));
		shadowOf(view.lvhouses).performItemClick(1);
		Intent details = shadowOf(view).getNextStartedActivity();
		assertEquals(DetailsView.class.getName(), details.getComponent().getClassName());
		House house = (House) details.getSerializableExtra("house");
		assertEquals(view.houseAdapter.getItem(1).getAdres(), house.getAdres());
		// The row's House and its detail page URL travel in the intent.
		assertTrue(details.getStringExtra("url").startsWith("http://m.funda.nl/obj.aspx?id="));
	}

	@Test
	public void noHousesAsksToGoBackAndYesCloses() throws Exception {
		HousesView view = search("Nergenshuizen");
		assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Geen huizen gevonden", shadowOf(dialog).getTitle().toString());
		// The view stays open until the positive button is pressed.
		assertFalse(view.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(view::isFinishing));
	}

	@Test
	public void failedConnectionShowsTheErrorBarAndRetrySearchesAgain() throws Exception {
		Site.stop();
		HousesView view = search("Oss");
		View errorbar = view.findViewById(R.id.errorbar);
		assertTrue(Host.runUntil(() -> errorbar.getVisibility() == View.VISIBLE));
		// While the error bar shows, the bottom bar is hidden.
		assertEquals(View.GONE, view.findViewById(R.id.bottombar).getVisibility());
		assertEquals("No or bad connection to internet.\nRetry?", Utils.getTextView(view, R.id.tverror).getText().toString());

		Site.start();
		view.findViewById(R.id.butrefresh).performClick();
		// Refresh swaps the bars back at once, before the new search finishes.
		assertEquals(View.VISIBLE, view.findViewById(R.id.bottombar).getVisibility());
		assertEquals(View.GONE, errorbar.getVisibility());
		assertTrue(Host.runUntil(() -> settled(view, 5)));
	}

	@Test
	public void retryAfterAFailureHalfwayThroughTheFivePagesLoadsAllFive() throws Exception {
		HousesView view = search("Lith");
		assertTrue(Host.runUntil(() -> settled(view, 25)));
		// only pages 1 and 2 stay cached, so a refresh without the site fails at page 3
		MyCache cache = view.getApp().getMyCache();
		// Items and idToItem are trimmed together so the cache's list and map stay consistent;
		// only the first two entries remain.
		while (cache.items.size() > 2)
			cache.idToItem.remove(cache.items.remove(2).key);
		Site.stop();
		view.getBottombarButton(2).performClick();
		View errorbar = view.findViewById(R.id.errorbar);
		assertTrue(Host.runUntil(() -> errorbar.getVisibility() == View.VISIBLE));
		// The two cached pages of five rows, 10 rows, stay listed when page 3 fails.
		assertEquals(10, view.houseAdapter.getCount());

		Site.start();
		view.findViewById(R.id.butrefresh).performClick();
		// The retry ends with all 25 rows and the full title again.
		assertTrue(Host.runUntil(() -> settled(view, 25)));
		assertEquals("Search Result 1-25 van 27", view.getTitle().toString());
	}
}
