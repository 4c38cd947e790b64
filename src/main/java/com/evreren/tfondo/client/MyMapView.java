package com.evreren.tfondo.client;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

/**
 * MapView that reports finished touches and zoom changes to a single MyMotionListener.
 */
public class MyMapView extends MapView {
	public MyMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	/**
	 * Starts at -1 so the first draw reports the initial zoom.
	 */
	int oldZoomLevel = -1;

	MyMotionListener motionListener;

	public void setMotionListener(MyMotionListener listener) {
		this.motionListener = listener;
	}

	/*
	 * Trap events, and dispatch them to registered MotionEvent listener.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The map still handles panning itself. The listener hears only ACTION_UP.
		super.onTouchEvent(ev);

		if (motionListener != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
				break;
			case MotionEvent.ACTION_UP:
				motionListener.onMotion(ev);
				break;
			}
		}
		// Always report the event as consumed.
		return true;
	}

	/*
	 * Trap all drawing events. At this moment only used to trap zoom level
	 * change.
	 */
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// Checked on every draw, but it fires once per change, not once per frame.
		if (getZoomLevel() != oldZoomLevel) {
			if (motionListener != null) {
				motionListener.onZoomChanged(getZoomLevel());
			}
			oldZoomLevel = getZoomLevel();
		}
	}

}
