/*
 * Wraps a point, title and snippet as a map overlay item and adds no behavior of its own.
 */
package com.evreren.tfondo.client.maplocation;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class MapLocation extends OverlayItem {

    public MapLocation(GeoPoint point, String title, String snippet) {
        super(point, title, snippet);
    }
}
