/*
 * Stand-in for the Maps add-on's MapController, which no registry serves: moves and zooms a
 * MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		// Jumps to the point at once, where the add-on animates the move.
		mapView.setCenter(point);
	}

	/** Zooms to the deepest level whose spans cover the spans asked. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM
				&& (MapView.latitudeSpan(zoom) < latSpanE6 || MapView.longitudeSpan(zoom) < lonSpanE6)) {
			zoom--;
		}
		mapView.setZoom(zoom);
	}
}
