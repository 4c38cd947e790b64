/*
 * Tests FindLocView as the search form's find-location button opens it, with the place field set
 * to Oss first. A GPS fix is injected through the LocationManager shadow. handBack then feeds the
 * activity's result into the search form, where the place field shows the outcome: the named
 * place, an empty field when no place fits the fix, or Oss untouched after a cancel.
 */
package com.evreren.tfondo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Find my place */
@RunWith(RobolectricTestRunner.class)
public class FindLocViewTest {
	private Main main;
	private Intent request;
	private FindLocView find;

	@Before
	public void setUp() throws Exception {
		Host.start();
		main = Robolectric.buildActivity(Main.class).setup().get();
		main.etplaats.setText("Oss");
		main.findViewById(R.id.butfindloc).performClick();
		// The request intent is kept so that handBack can deliver the result against it.
		request = shadowOf(main).getNextStartedActivity();
		assertEquals(FindLocView.class.getName(), request.getComponent().getClassName());
		find = Robolectric.buildActivity(FindLocView.class, request).setup().get();
	}

	private LocationManager gps() {
		return (LocationManager) find.getSystemService(Context.LOCATION_SERVICE);
	}

	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The shadow passes the location to the listeners registered on the GPS provider.
		shadowOf(gps()).simulateLocation(location);
	}

	/** Hands FindLocView's result back to the search form, as the system does. */
	private void handBack() throws Exception {
		assertTrue(Host.runUntil(find::isFinishing));
		// Waiting for isFinishing first means the result code and intent are final before they are
		// delivered.
		shadowOf(main).receiveResult(request, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
	}

	@Test
	public void gpsFixFillsThePlace() throws Exception {
		fix(51.8047, 5.4320);
		handBack();
		assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
		assertEquals("Lith", main.etplaats.getText().toString());
	}

	@Test
	public void fixThatCantBeNamedEmptiesThePlace() throws Exception {
		// A fix that no place is found for still returns RESULT_OK, but with an empty place.
		fix(53.5, 3.0);
		handBack();
		assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
		assertEquals("", main.etplaats.getText().toString());
	}

	@Test
	public void gpsDisabledTellsAndCancels() throws Exception {
		// Disabled before any fix arrives, so FindLocView shows a toast and cancels on its own.
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		handBack();
		assertEquals("GPS is disabled on your phone..", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(find).getResultCode());
		assertEquals("Oss", main.etplaats.getText().toString());
	}

	@Test
	public void cancelLeavesThePlace() throws Exception {
		find.findViewById(R.id.butcancel).performClick();
		handBack();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(find).getResultCode());
		assertEquals("Oss", main.etplaats.getText().toString());
	}
}
