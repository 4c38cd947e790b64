/*
 * Stand-in for the Maps add-on's Projection, which no registry serves: turns points into pixels of
 * a MapView and back, from its centre, spans and size.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private int width() {
		return Math.max(1, mapView.getWidth());
	}

	private int height() {
		return Math.max(1, mapView.getHeight());
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint center = mapView.getMapCenter();
		out.x = width() / 2 + (int) ((long) (in.getLongitudeE6() - center.getLongitudeE6()) * width()
				/ mapView.getLongitudeSpan());
		// Latitude maps to y in a straight line here, not by the Mercator scale that the add-on's
		// map uses.
		out.y = height() / 2 - (int) ((long) (in.getLatitudeE6() - center.getLatitudeE6()) * height()
				/ mapView.getLatitudeSpan());
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.getMapCenter();
		return new GeoPoint(
				center.getLatitudeE6() - (int) ((long) (y - height() / 2) * mapView.getLatitudeSpan() / height()),
				center.getLongitudeE6() + (int) ((long) (x - width() / 2) * mapView.getLongitudeSpan() / width()));
	}
}
