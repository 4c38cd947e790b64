/*
 * Callback that receives the HouseEntry a user tapped on the house overlay.
 */
package com.evreren.tfondo.client.map;

public interface ActionListener {
	void onTap(HouseEntry house);
}
