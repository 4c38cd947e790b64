/*
 * Stand-in for the Maps add-on's MapView, which no registry serves: a map without tiles, made of
 * a centre and a zoom level from 1 to 21 whose spans halve with each level. It draws its
 * overlays, moves with a drag, offers a tap to its overlays and has two zoom buttons.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final int TOUCH_SLOP = 10;

	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = MIN_ZOOM;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final LinearLayout zoomControls;
	private float lastX, lastY;
	private boolean dragging;

	/**
	 * apiKey is never read, whereas the add-on's MapView needs a valid key before it loads tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		zoomControls = new LinearLayout(context);
		zoomControls.addView(zoomButton("+", 1));
		zoomControls.addView(zoomButton("-", -1));
		zoomControls.setVisibility(GONE);
		addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	private Button zoomButton(String label, final int step) {
		Button button = new Button(getContext());
		button.setText(label);
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setZoom(zoom + step);
			}
		});
		return button;
	}

	static int latitudeSpan(int zoom) {
		return 180000000 >> (zoom - 1);
	}

	static int longitudeSpan(int zoom) {
		return 360000000 >> (zoom - 1);
	}

	void setZoom(int zoom) {
		this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		invalidate();
	}

	void setCenter(GeoPoint center) {
		this.center = center;
		invalidate();
	}

	public void setBuiltInZoomControls(boolean on) {
		zoomControls.setVisibility(on ? VISIBLE : GONE);
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Spans here depend only on the zoom level, not on the view's size or position as the add-on's
	 * visible spans do.
	 */
	public int getLatitudeSpan() {
		return latitudeSpan(zoom);
	}

	public int getLongitudeSpan() {
		return longitudeSpan(zoom);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return new MapController(this);
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(40, 70, 40) : Color.rgb(232, 228, 216));
		for (Overlay overlay : overlays) {
			// Each overlay is drawn once, with shadow false, while the add-on draws each one
			// twice, first with shadow true.
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/** A drag moves the centre; a touch that ends without one is a tap for the overlays. */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = e.getX();
			lastY = e.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = e.getX() - lastX;
			float dy = e.getY() - lastY;
			if (dragging || Math.abs(dx) > TOUCH_SLOP || Math.abs(dy) > TOUCH_SLOP) {
				dragging = true;
				setCenter(getProjection().fromPixels((int) (getWidth() / 2 - dx), (int) (getHeight() / 2 - dy)));
				lastX = e.getX();
				lastY = e.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint tap = getProjection().fromPixels((int) e.getX(), (int) e.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(tap, this))
						break;
				}
			}
			break;
		}
		return true;
	}
}
