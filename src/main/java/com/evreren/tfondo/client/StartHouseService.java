/*
 * Runnable that starts HouseService with an explicit intent from the given MyView, then binds to
 * it through the supplied connection.
 */
package com.evreren.tfondo.client;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

public class StartHouseService implements Runnable {
	private final String TAG = "StartHouseService";
	MyView mv;
	ServiceConnection sc;
	
	public StartHouseService(MyView mv, ServiceConnection sc) {
		this.mv = mv;
		this.sc = sc;
	}


	public void run() {
		Log.d(TAG, "Starting HouseService");
		Intent i = new Intent(mv, HouseService.class);
		mv.startService(i);
		// Starting the service before binding keeps it running after sc unbinds, until something
		// stops it.
		mv.bindService(i, sc, Context.BIND_AUTO_CREATE);
	}

}
