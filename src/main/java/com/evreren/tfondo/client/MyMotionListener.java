package com.evreren.tfondo.client;

import android.view.MotionEvent;

/**
 * Callbacks from MyMapView. Both run on the thread that delivers touch and draw events.
 */
public interface MyMotionListener {
	// called when the user stops moving on the MapView
	public void onMotion(MotionEvent e);

	// called whenever the zoom level is changed
	public void onZoomChanged(int newZoom);
}
