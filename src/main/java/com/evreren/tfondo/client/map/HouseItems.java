/*
 * Growable list of HouseEntry objects; getContent returns the live list, so changes made by
 * callers show up here.
 */
package com.evreren.tfondo.client.map;

import java.util.ArrayList;

public class HouseItems {

	private ArrayList<HouseEntry> entries = new ArrayList<HouseEntry>(10);

	public ArrayList<HouseEntry> getContent() {
		return entries;
	}
	
	public void add(HouseEntry item) {
		entries.add(item);
	}
}
