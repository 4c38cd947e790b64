/*
 * Builds a vertical layout holding a clickable map with zoom controls and one marker overlay, and
 * moves the map to show houses as they are selected. updateSelHouse hands the house to the overlay
 * first and then calls spanAllHouses, which reads the item back through size and createItem, so
 * that order matters. The bounds fields are only ever widened, so the framed area grows to cover
 * every house located since the viewer was built.
 */
package com.evreren.tfondo.client.maplocation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.evreren.tfondo.client.House;
import com.evreren.tfondo.client.MyMapView;
import com.evreren.tfondo.client.R;

public class MapLocationViewer extends LinearLayout {
	
	private MapLocationOverlay overlay;
	private MyMapView mapView;
	Context context;
	/**
	 * Starting values lie outside any valid microdegree range (latitude ±90000000, longitude
	 * ±180000000), so the first real point replaces each of them.
	 */
	private int minLatitude = 640000*1000; 
	private int maxLatitude = -640000*1000; 
	private int minLongitude = 1440000*1000; 
	private int maxLongitude = -1440000*1000; 
	
	public MapLocationViewer(Context context) {
		super(context);
		this.context = context;
		// Both constructors call init, so the map and overlay exist whichever constructor the
		// layout uses.
		init();
	}
	
	public MapLocationViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public void init() {
		//A vertical linear layout
		setOrientation(VERTICAL); 
		setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT));

		//Create a mapview
		mapView = new MyMapView(getContext(), "YOUR_MAPS_API_KEY");
		mapView.setEnabled(true);
        mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);

		addView(mapView);
		
		overlay = new MapLocationOverlay(context, getContext().getResources()
			.getDrawable(R.drawable.ww));

		mapView.getOverlays().add(overlay);
	}
	
	
	void spanAllHouses() {
		for(int i = 0; i<overlay.size(); i++) {
			MapLocation ml = overlay.createItem(i);
			int latitude = ml.getPoint().getLatitudeE6();
			int longitude = ml.getPoint().getLongitudeE6();
			
			// A zero latitude or longitude counts as a missing location and stays out of the
			// bounds.
			if(latitude == 0 || longitude == 0) {
				continue;
			}
			
			minLatitude = minLatitude > latitude ? latitude : minLatitude; 
			maxLatitude = maxLatitude < latitude ? latitude : maxLatitude; 
			minLongitude = minLongitude > longitude ? longitude : minLongitude; 
			maxLongitude = maxLongitude < longitude ? longitude : maxLongitude; 
		}
		// No house counted yet: the sentinels would give a negative span around 0,0.
		if (minLatitude > maxLatitude)
			return;
		
		MapController mapController = mapView.getController();
		// Houses seen at latitudes 52000000 and 52100000 give a span of 100000 and a center
		// latitude of 52050000.
		mapController.zoomToSpan(maxLatitude - minLatitude, maxLongitude - minLongitude);
		mapController.animateTo(new GeoPoint( 
			(maxLatitude + minLatitude) / 2,
			(maxLongitude + minLongitude) / 2));
		
	}
	
	public void updateSelHouse(House h) {
		overlay.updateSelHouse(h);
		spanAllHouses();
	}
	
	public MyMapView getMapView() {
		return mapView;
	}
}
