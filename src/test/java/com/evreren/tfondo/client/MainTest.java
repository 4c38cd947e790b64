/*
 * Robolectric tests of the Main search form. Each test builds the activity, fills its text fields
 * and spinners, then presses the search button or the refresh menu item. It then checks the error
 * text, the intent that was started or the values that come back. Host.start runs before every
 * test so that the service binding and the local site exist.
 */
package com.evreren.tfondo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The search form */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Id of the options menu item that clears the text fields, as refreshClearsOnlyTheTextFields
	 * shows; it has to match the id Main gives that item, since clickMenuItem finds items only by
	 * id.
	 */
	private static final int REFRESH = 102;

	@Before
	public void setUp() throws Exception {
		// Binds HouseService and starts the local site before each test; Site.start returns at
		// once when its server is already running, so calling it for every test starts only one
		// server.
		Host.start();
	}

	@Test
	public void blankPlaceShowsTheErrorAndSearchesNothing() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(View.GONE, main.tverror.getVisibility());
		// A place made only of spaces counts as missing, so the error view must turn visible and
		// no activity may start.
		main.etplaats.setText("   ");
		main.findViewById(R.id.butsearch).performClick();
		assertEquals(View.VISIBLE, main.tverror.getVisibility());
		assertEquals("De volgende fouten zijn gevonden:\n- Plaats is vereist.", main.tverror.getText().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void formIsRememberedBetweenRuns() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		main.etplaats.setText("Oss");
		main.etadres.setText("Kruisstraat");
		main.spmin.setSelection(3);
		main.spmax.setSelection(10);
		main.spsoort.setSelection(2);
		main.spsort.setSelection(1);
		// The first activity is torn down fully before the second is built, so the second can only
		// show these values if Main stored them and read them back on creation.
		controller.pause().stop().destroy();

		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("Oss", again.etplaats.getText().toString());
		assertEquals("Kruisstraat", again.etadres.getText().toString());
		assertEquals(3, again.spmin.getSelectedItemPosition());
		assertEquals(10, again.spmax.getSelectedItemPosition());
		assertEquals(2, again.spsoort.getSelectedItemPosition());
		assertEquals(1, again.spsort.getSelectedItemPosition());
	}

	@Test
	public void refreshClearsOnlyTheTextFields() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.etplaats.setText("Oss");
		main.etadres.setText("Kruisstraat");
		main.spmin.setSelection(3);
		// clickMenuItem runs the item by its id without showing a menu; spmin keeping position 3
		// shows that refresh leaves the spinners alone.
		shadowOf(main).clickMenuItem(REFRESH);
		assertEquals("", main.etplaats.getText().toString());
		assertEquals("", main.etadres.getText().toString());
		assertEquals(3, main.spmin.getSelectedItemPosition());
	}

	@Test
	public void searchOpensTheResultListWithTheQuery() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.etplaats.setText("Lith");
		main.etadres.setText("Lithse Dijk");
		main.spmin.setSelection(1);
		main.spmax.setSelection(9);
		main.spsoort.setSelection(1);
		main.spsort.setSelection(1);
		main.findViewById(R.id.butsearch).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(HousesView.class.getName(), started.getComponent().getClassName());
		// The space in Lithse Dijk is encoded as +, and positions 1 and 9 of the price spinners
		// become min=50000 and max=250000 in the query.
		assertEquals("http://m.funda.nl/Default.aspx?loc=Lith&str=Lithse+Dijk&o=1&pb=1&min=50000&max=250000&sb=&st=1&ht=1&sm=",
				started.getStringExtra("url"));
	}
}
