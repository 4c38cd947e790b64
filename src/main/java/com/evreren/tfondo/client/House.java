/*
 * Listing record of detail URL, address and price; being Serializable lets DetailsView receive it
 * as an intent extra.
 */
package com.evreren.tfondo.client;

import java.io.Serializable;

public class House implements Serializable
{

	String url;
	String adres;
	String prijs;
	
	public House(String url, String adres, String prijs) {
		this.url = url;
		this.adres = adres;
		this.prijs = prijs;		
	}

	/**
	 * getParam and setParam read and write the url field.
	 */
	public String getParam() {
		return url;
	}
	public void setParam(String param) {
		this.url = param;
	}
	public String getAdres() {
		return adres;
	}
	public void setAdres(String adres) {
		this.adres = adres;
	}
	public String getPrijs() {
		return prijs;
	}
	public void setPrijs(String prijs) {
		this.prijs = prijs;
	}

}
