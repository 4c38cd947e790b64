/*
 * Shows the selected house as one marker on a map and draws a rounded info box with its title
 * above the marker while that marker has focus. updateSelHouse geocodes the house address into a
 * single MapLocation, clears focus and calls populate, which makes the base overlay read size and
 * createItem again. The focus listener stores the tapped item in selectedMapLocation. draw paints
 * the markers first and then the info box from that shared field, so the box shows only while an
 * item is focused. hitTest widens the tap area so small markers stay easy to hit.
 */
package com.evreren.tfondo.client.maplocation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextPaint;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.evreren.tfondo.client.House;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapLocationOverlay extends ItemizedOverlay<MapLocation> {
 
	/**
	 * Used to build the Geocoder in updateSelHouse.
	 */
	Context context; 
	private final String TAG = "MapLocationOverlay";
	/**
	 * Box height and text inset, in pixels; TEXT_OFFSET_Y is the text baseline measured down from
	 * the box top.
	 */
	private static final int INFO_WINDOW_HEIGHT = 25;
	private static final int TEXT_OFFSET_X = 10;
    private static final int TEXT_OFFSET_Y = 15;
    private Paint mInnerPaint;
    private Paint mBorderPaint;
    private TextPaint mTextPaint;
    /**
     * The only item the overlay holds; while it is null, size reports 0 and the overlay shows
     * nothing.
     */
    MapLocation maploc = null;
    /**
     * Set by the focus listener and cleared on each update; drawInfoWindow draws nothing while it
     * is null.
     */
    private MapLocation selectedMapLocation;
    /**
     * Reused by every hitTest call instead of allocating a new rectangle per touch.
     */
    private Rect touchableBounds = new Rect();
    private Drawable normalMarker;
  
    public MapLocationOverlay(Context context, Drawable drawable) {
    	super(drawable);

    	this.context = context;
    	// Anchors the marker at its bottom center so it stands above the point; drawInfoWindow
    	// uses its intrinsic height to place the box over it.
    	this.normalMarker = boundCenterBottom(drawable);
    	
    	mInnerPaint = new Paint();
        mInnerPaint.setARGB(225, 75, 75, 75); //gray
        mInnerPaint.setAntiAlias(true);

        mBorderPaint = new Paint();
        mBorderPaint.setARGB(255, 255, 255, 255);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2);

        mTextPaint = new TextPaint();
        mTextPaint.setARGB(255, 255, 255, 255);
        mTextPaint.setAntiAlias(true);
        
        setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
                        Log.d(TAG, "onFocusChanged: ");
                        selectedMapLocation = (MapLocation) newFocus;
                        if (selectedMapLocation != null)
                                Log.d(TAG, selectedMapLocation.getTitle());
                }
        });
       
        // Builds the base overlay's item list, empty at this point, before the first draw.
        populate();
    }
    
    Address getAddress(Geocoder gc, String location) {
    	Log.d(TAG, "Getting address for: " + location);
		List<Address> foundAdresses = new ArrayList<Address>(1);
		
		try {
			// Asks for at most one match; an IOException leaves the empty list in place, so the
			// method returns null.
			foundAdresses = gc.getFromLocationName(location, 1);
		} catch (IOException e) {
		}
		
		if(foundAdresses.size() == 1) {
			return foundAdresses.get(0);
		}
		else {
			return null;
		}
	}
    
    public void updateSelHouse(House h) {
    	Geocoder gc = new Geocoder(context);
    	Address ad = getAddress(gc, h.getAdres());

		if (ad != null) {
			// GeoPoint takes microdegrees, so latitude 52.37 becomes 52370000 after multiplying by
			// 1E6 and truncating. When no address is found, maploc keeps the previous house's
			// location.
			maploc = new MapLocation(new GeoPoint(
				(int)(ad.getLatitude() * 1E6), 
				(int)(ad.getLongitude() *1E6)), 
				h.getAdres(), 
				h.getAdres() + "\n" + h.getPrijs());
		}
    	// Clears the remembered focus and its info window so they cannot point at the replaced item.
    	setLastFocusedIndex(-1);
    	selectedMapLocation = null;
        populate();
    }

    @Override
    protected MapLocation createItem(int i) {
            // The index is ignored because size is at most 1, so index 0 is the only valid one.
            return maploc;
    }

    

    @Override
    public int size() {
            return (maploc==null)?0:1;
    }

  
    
    private static final int MIN_TOUCHABLE_WIDTH = 50;
    private static final int MIN_TOUCHABLE_HEIGHT = 50;
    
    @Override
    protected boolean hitTest(MapLocation item, Drawable marker, int hitX, int hitY) {
    	
    	// The touch box keeps the marker's center but is at least 50 by 50: a 20x30 marker
    	// centered at (100,200) gives the rectangle from (75,175) to (125,225).
    	Rect bounds = marker.getBounds();
        final int w = bounds.width();
        final int h = bounds.height();
        final int cx = bounds.centerX();
        final int cy = bounds.centerY();
         
        final int touchW = Math.max(MIN_TOUCHABLE_WIDTH, w);
        final int touchX = cx - touchW / 2;
        final int touchH = Math.max(MIN_TOUCHABLE_HEIGHT, h);
        final int touchY = cy - touchH / 2;
        touchableBounds.set(touchX, touchY, touchX + touchW, touchY + touchH);

        return touchableBounds.contains(hitX, hitY);
    }
    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    	
            // The base class draws the markers, and the info box is drawn after them so it sits on
            // top.
            super.draw(canvas, mapView, shadow);
            drawInfoWindow(canvas, mapView, shadow);
    }
         
    private void drawInfoWindow(Canvas canvas, MapView mapView, boolean shadow) {

        // Skipping the shadow pass keeps the box from being drawn twice for the same frame.
        if (selectedMapLocation != null && !shadow) {

                String title = selectedMapLocation.getTitle();

                Point selDestinationOffset = new Point();
                mapView.getProjection().toPixels(selectedMapLocation.getPoint(), selDestinationOffset);

                int INFO_WINDOW_OFFSET_X = TEXT_OFFSET_X;
                int INFO_WINDOW_WIDTH = 0 ;
                // A title 80 pixels wide gives a box 100 wide, and subtracting half of that from
                // the point's x centers the box over the marker.
                INFO_WINDOW_WIDTH += (getTextWidth(title) + INFO_WINDOW_OFFSET_X * 2);

                RectF infoWindowRect = new RectF(0, 0, INFO_WINDOW_WIDTH, INFO_WINDOW_HEIGHT);

                int infoWindowOffsetX = selDestinationOffset.x - INFO_WINDOW_WIDTH / 2;
                // Puts the box's bottom edge 2 pixels above the marker's top, since the marker
                // stands upward from the point.
                int infoWindowOffsetY = selDestinationOffset.y - INFO_WINDOW_HEIGHT - normalMarker.getIntrinsicHeight()-2;
                infoWindowRect.offset(infoWindowOffsetX, infoWindowOffsetY);

                // Draw inner info window
                canvas.drawRoundRect(infoWindowRect, 5, 5, mInnerPaint);

                // Draw border for info window
                canvas.drawRoundRect(infoWindowRect, 5, 5, mBorderPaint);

                // Draw the title for the info window.
                canvas.drawText(title, infoWindowOffsetX + TEXT_OFFSET_X, infoWindowOffsetY + TEXT_OFFSET_Y, mTextPaint);
        }
    }
     
    private int getTextWidth(String text) {

        int count = text.length();
        float[] widths = new float[count];
        mTextPaint.getTextWidths(text, widths);
        int textWidth = 0;
        for (int i = 0; i < count; i++) {
                // The compound assignment truncates to int after each addition, so widths 5.6 and
                // 5.6 sum to 10, not 11.
                textWidth += widths[i];
        }
        return textWidth;
    }

}
