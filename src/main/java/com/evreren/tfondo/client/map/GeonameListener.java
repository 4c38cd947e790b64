/*
 * Receives either the parsed house list or an error message after a download.
 */
package com.evreren.tfondo.client.map;

public interface GeonameListener {
	void newError(String errorMsg);
	void newHouseItems(HouseItems hi);
}
