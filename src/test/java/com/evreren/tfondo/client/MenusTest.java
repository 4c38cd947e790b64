/*
 * Robolectric tests of the help screen, the support forum flow, the options menu against the
 * bottom bar, and the upload of crash traces. Host.start binds HouseService and starts the local
 * Site before each test. The Site's traces list lets a test see what the app posted. Dialog flows
 * are driven by clicking a button, idling the main looper so that the next dialog gets shown, and
 * then taking the latest dialog. Tests that wait on background work poll with Host.runUntil, which
 * gives up after 10 seconds.
 */
package com.evreren.tfondo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import host.Host;
import host.Site;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Help, the support forum, crash traces and the menus and bottom bar */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	/**
	 * Options menu item ids for help, refresh and support; the tests click and look up items only
	 * by these numbers, so they must match the ids the activities assign.
	 */
	private static final int HELP = 101;
	private static final int REFRESH = 102;
	private static final int SUPPORT = 103;

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	/**
	 * Idling the main looper after the click lets whatever the button posted run, so a dialog that
	 * the press opens is already shown; if no new dialog appears, the latest one is still the
	 * dialog passed in.
	 */
	private static AlertDialog click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void helpShowsTheVersionAndTheHelpPage() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(HELP);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpView.class.getName(), intent.getComponent().getClassName());
		HelpView help = Robolectric.buildActivity(HelpView.class, intent).setup().get();
		assertEquals("TFondo 1.0 (versioncode: 1)", Utils.getTextView(help, R.id.tvversion).getText().toString());
		assertEquals(Constants.HELPURL, shadowOf((WebView) help.findViewById(R.id.wvhelp)).getLastLoadedUrl());
	}

	@Test
	public void supportForumWithoutTheAppOffersTheMarket() {
		// With checkActivities(true), startActivity fails for intents that nothing resolves, so
		// the forum app counts as not installed while only the market search intent is registered.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.tding.forum.support"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(SUPPORT);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Install Support Forum", shadowOf(question).getTitle().toString());
		AlertDialog information = click(question, DialogInterface.BUTTON_POSITIVE);
		assertTrue(message(information).startsWith("Please use the Market application"));
		click(information, DialogInterface.BUTTON_POSITIVE);
		assertEquals(market.getData(), shadowOf(main).getNextStartedActivity().getData());
	}

	@Test
	public void supportForumDeclinedSaysWhatThatMeans() {
		// No market resolver is registered here; the negative answer to the install question must
		// lead to a dialog explaining what declining means.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(SUPPORT);
		AlertDialog information = click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(message(information).contains("you won't be able to access our Support Forum"));
	}

	@Test
	public void supportForumAppIsOpenedWhereInstalled() {
		// Without checkActivities, Robolectric accepts any intent, so the forum app behaves as if
		// installed and its intent is simply recorded as started.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(SUPPORT);
		Intent forum = shadowOf(main).getNextStartedActivity();
		assertEquals("com.tding.forum.support.SHOW_FORUM", forum.getAction());
		assertEquals(Constants.MY_FORUM_ID, forum.getIntExtra("forumid", 0));
	}

	@Test
	public void menuHidesRefreshWhereTheBottomBarHasOneAndTheBarGoesHomeAndRefreshes() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(REFRESH).isVisible());
		assertTrue(menu.findItem(SUPPORT).isVisible());
		assertTrue(menu.findItem(HELP).isVisible());

		HousesView houses = HousesViewTest.search("Oss");
		// Polls until HousesViewTest.settled reports the result list as done; a false result after
		// 10 s fails the test.
		assertTrue(Host.runUntil(() -> HousesViewTest.settled(houses, 5)));
		menu = new RoboMenu(houses);
		houses.onCreateOptionsMenu(menu);
		houses.onPrepareOptionsMenu(menu);
		// On the results screen the refresh entry must be hidden, because bottom bar button 2
		// reloads the list, as the end of this test checks.
		assertFalse(menu.findItem(REFRESH).isVisible());

		houses.getBottombarButton(1).performClick();
		assertEquals(Main.class.getName(), shadowOf(houses).getNextStartedActivity().getComponent().getClassName());
		// The list is emptied before button 2 is pressed, so settled can only become true again
		// after a fresh load.
		houses.houseAdapter.clear();
		houses.getBottombarButton(2).performClick();
		assertTrue(Host.runUntil(() -> HousesViewTest.settled(houses, 5)));
	}

	@Test
	public void crashTraceIsSentAtTheNextStartAndOnlyOnce() throws Exception {
		// This first start must install the handler that catches the uncaught exception thrown on
		// the thread below, since that trace is only sent at the next start.
		Robolectric.buildActivity(Main.class).setup();
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("crashed on purpose");
		});
		crash.start();
		crash.join();
		// Clearing the traces drops anything posted earlier, so only the upload from the next
		// start is counted.
		Site.traces.clear();
		Robolectric.buildActivity(Main.class).setup();
		assertTrue(Host.runUntil(() -> !Site.traces.isEmpty()));
		Map<String, String> trace = Site.traces.get(0);
		assertEquals("com.evreren.tfondo.client", trace.get("package_name"));
		assertTrue(trace.get("stacktrace").startsWith("java.lang.IllegalStateException: crashed on purpose"));

		// A third start followed by a fixed 500 ms wait must not post the trace again, which the
		// size of exactly 1 checks.
		Robolectric.buildActivity(Main.class).setup();
		Thread.sleep(500);
		assertEquals(1, Site.traces.size());
	}
}
