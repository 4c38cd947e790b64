/*
 * Pairs an integer value with a label, and shows only the label as its text.
 */
package com.evreren.tfondo.client;

class Soort {
	public Soort(int soort, String label) {
		this.soort = soort;
		this.label = label;
	}
	
	@Override
	public String toString() {
	    return label;
	}

	int soort;
	String label;
}
