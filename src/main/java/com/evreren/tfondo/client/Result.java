/*
 * Pairs the URL a request finished at with the body it returned; the constructor sets both and the
 * getters read them.
 */
package com.evreren.tfondo.client;

/**
 * A finished request: the URL it ended at and the body it got.
 */
public class Result {
	String url;
	String body;

	public Result(String url, String body) {
		this.url = url;
		this.body = body;
	}

	public String getUrl() {
		return url;
	}

	public String getBody() {
		return body;
	}
}
