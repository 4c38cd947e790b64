/*
 * Pairs a sort number with the label a spinner shows, since toString returns the label.
 */
package com.evreren.tfondo.client;

/**
 * Sort order spinner entry; the number goes into the query as st.
 */
class Sort {
	public Sort(int sort, String label) {
		this.sort = sort;
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

	int sort;
	String label;
}
