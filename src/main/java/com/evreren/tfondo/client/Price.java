/*
 * Pairs a price value with the label its spinner shows.
 */
package com.evreren.tfondo.client;

class Price {
	public Price(int price, String label) {
		this.price = price;
		this.label = label;
	}
	
	int price;
	String label;
	
	public String toString() {
		return label;
	}
}
