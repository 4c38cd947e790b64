/*
 * Stand-in for the Maps add-on's Overlay, which no registry serves: a layer that MapView draws
 * above the map and offers taps to.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** True when the tap at p was handled here */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
