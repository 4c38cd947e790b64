/*
 * Stand-in for the Maps add-on's ItemizedOverlay, which no registry serves: draws a marker for
 * each item and hands a tap on one to the focus listener and onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private OnFocusChangeListener onFocusChangeListener;
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Puts the bottom centre of the drawable on the item's point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Takes the items from createItem anew. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	protected void setLastFocusedIndex(int i) {
		lastFocusedIndex = i;
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		onFocusChangeListener = listener;
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** hitX and hitY are relative to the item's point. */
	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		return marker.getBounds().contains(hitX, hitY);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			// Every item is drawn with the default marker and the shadow flag is ignored, whereas
			// the add-on draws each item's own marker when it has one and a shadow pass when
			// shadow is true.
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/** The top-most item under the tap gets the focus, told to the listener when it moves, and the tap. */
	@Override
	public boolean onTap(GeoPoint tap, MapView mapView) {
		Point t = mapView.getProjection().toPixels(tap, null);
		Point p = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(items.get(i).getPoint(), p);
			if (hitTest(items.get(i), defaultMarker, t.x - p.x, t.y - p.y)) {
				if (i != lastFocusedIndex && onFocusChangeListener != null)
					onFocusChangeListener.onFocusChanged(this, items.get(i));
				lastFocusedIndex = i;
				onTap(i);
				return true;
			}
		}
		return false;
	}
}
