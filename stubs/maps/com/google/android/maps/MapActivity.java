/*
 * Stand-in for the Maps add-on's MapActivity, which no registry serves: the Activity that holds a
 * MapView.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * Adds nothing over Activity, unlike the add-on's class, which manages its MapView.
 */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
