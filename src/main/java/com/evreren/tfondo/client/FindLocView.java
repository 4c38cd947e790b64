/*
 * Listens for GPS fixes while the activity is visible and reverse-geocodes the first fix to a
 * locality. That locality goes back to the caller as the "city" extra with RESULT_OK. Cancelling,
 * or GPS being disabled, returns RESULT_CANCELED instead. Updates are registered in onResume and
 * removed in onPause.
 */
package com.evreren.tfondo.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FindLocView extends Activity 
{
	private final String TAG = "FindLocView";
	private LocationManager myLocationManager = null;

    LocationListener onLocationChange=new LocationListener() {
        public void onLocationChanged(Location location) {
        	Log.d(TAG, "onLocationChanged");
        	returnCity(location);
        }
        
        // When GPS is disabled, the user sees a message and the lookup ends as a cancellation.
        public void onProviderDisabled(String provider) {
        	Log.d(TAG, "onProviderDisabled");
        	Utils.showMessage(FindLocView.this, "GPS is disabled on your phone..");
        	setResult(RESULT_CANCELED);
        	finish();
        }
        
        public void onProviderEnabled(String provider) {
        	Log.d(TAG, "onProviderEnabled");
        }
        
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        	Log.d(TAG, "onStatusChanged");
        }
    };
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.findloc);
	    myLocationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    Utils.getTextView(this, R.id.tvtext).setText("Een ogenblik geduld aub. U locatie word nu gedetecteerd.");
	    Utils.getButton(this, R.id.butcancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
	        	finish();
			}
		});
	}

		@Override
	public void onResume() {
		Log.d(TAG, "adding location updates");
	    super.onResume();
	    // Asks for at least 10000 ms and 10000 m between updates; the first fix already ends the
	    // activity.
	    myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,10000,10000.0f,
				                                 onLocationChange);
	}

	@Override
	public void onPause() {
		Log.d(TAG, "removing location updates");
		myLocationManager.removeUpdates(onLocationChange);
	    super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void returnCity(Location loc) {
		Geocoder gc = new Geocoder(this);
		// Starting with an empty list means an IOException yields an empty city.
		List<Address> la = new ArrayList<Address>(1);
		try {
			la = gc.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
		} catch (IOException e) {
			Log.d(TAG, "IOException: " + e.getMessage());
		}
		String city = "";
		// Only a single result is used; otherwise city stays empty and RESULT_OK is still sent.
		if (la != null && la.size() == 1) {
			city = la.get(0).getLocality();
		}
		Intent i = new Intent();
		i.putExtra("city", city);
		setResult(RESULT_OK, i);
		finish();
	}
}
