/*
 * Application object that creates one MyCache at start and hands it out through getMyCache.
 */
package com.evreren.tfondo.client;

import android.app.Application;

public class MyApp extends Application {
	private final String TAG = "MyApp";
	
	MyCache myCache;
	
	@Override
	public void onCreate() {
		myCache = new MyCache();
	}
	
	@Override
	public void onTerminate() {
	}

	public MyCache getMyCache() {
		return myCache;
	}
}
