/*
 * One house with a title, description, page, position and type number, all fixed by the
 * constructor, since there are no setters. Being Serializable lets an Intent carry it whole to
 * another activity.
 */
package com.evreren.tfondo.client.map;

import java.io.Serializable;

/**
 * One house of the KML feed. Serializable so it can travel in an Intent to HouseWebView.
 */
public class HouseEntry implements Serializable {

	/** House types, as the search form sends them in ht= */
	public static final int TYPE_ALL = 0;
	public static final int TYPE_WOONHUIS = 1;
	public static final int TYPE_APPARTEMENT = 2;
	public static final int TYPE_GARAGE = 3;
	public static final int TYPE_BOUWGROND = 4;

	private String title;
	private String description;
	/** The house's HTML page */
	private String address;
	/**
	 * Latitude and longitude are stored as passed; no range is checked.
	 */
	private double lat;
	private double lng;
	/**
	 * One of the TYPE values above, the same numbers the search sends as ht=.
	 */
	private int type;

	public HouseEntry(String title, String description, String address, double lat, double lng, int type) {
		this.title = title;
		this.description = description;
		this.address = address;
		this.lat = lat;
		this.lng = lng;
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAddress() {
		return address;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public int getType() {
		return type;
	}
}
