/*
 * Holds a username and password as package-visible fields, set once by the constructor.
 */
package com.evreren.tfondo.client;

/**
 * The user's data for the listing site, kept by MyView.
 */
public class FundaData {
	String username;
	String password;

	public FundaData(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
