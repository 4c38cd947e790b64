/*
 * Turns a HouseItems list into map markers: setHouseItems builds one OverlayItem per entry, in the
 * same order, and calls populate, after which ItemizedOverlay fetches them through size and
 * createItem. Because the two lists share indices, onTap can look up the tapped HouseEntry by
 * index and pass it to the listener.
 */
package com.evreren.tfondo.client.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Overlay used to display houses above the map. It is based on
 * ItemizedOverlay, which obtains the items to display through createItem.
 */
public class HouseOverlay extends ItemizedOverlay {

	/** The items which are to be drawn above the map */ 
	private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	
	/** All house data for the overlay items */
	private HouseItems houseItems;
	
	/** Callback interface for taps on an item. */
	private ActionListener listener;

	@Override
	protected boolean onTap(int index) {
		// listener must not be null; index matches houseItems because items is built from it in
		// the same loop.
		listener.onTap(houseItems.getContent().get(index));
		return super.onTap(index);
	}

	/** 
	* Creates a new overlay, displaying a default icon and including an action
	* listener for map callbacks 
	* @param defaultMarker The marker drawable
	* @param houseItems The house data
	* @param _listener The listener to send the callback to
		*/
	public HouseOverlay(Drawable defaultMarker, HouseItems houseItems, ActionListener _listener) {
		super(boundCenterBottom(defaultMarker));
		
		// Keep callbacks for user actions
		listener = _listener;
		
		// Populate items with house data
		setHouseItems(houseItems);
	}
	
	/** Updates the house items to be associated with overlay items */
	public void setHouseItems(HouseItems houseItems) {
		
		this.houseItems = houseItems;
		items = new ArrayList<OverlayItem>();
		
		for (HouseEntry house : houseItems.getContent()) {
			
			// Create an overlay item to display above the map
			GeoPoint g = new GeoPoint((int) (house.getLat() * 1000000.0), (int) (house.getLng() * 1000000.0));
			OverlayItem oi = new OverlayItem(g, house.getTitle(), house.getDescription());
			items.add(oi);
		}
		// populate must run after items is filled so that size and createItem report the new set.
		populate();
	}
	  
	@Override
	/** Creates an item to display above the map */
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}
	
	@Override
	/** The number of items in this overlay */
	public int size() {
		return items.size();
	}
}
