/*
 * Shows a map of houses around a selected house and reloads the houses inside the visible area
 * after every map drag or zoom. refreshAllHouses turns the map centre and span into a
 * latitude/longitude box and starts a LoadingThread, which calls GeonameManager.readFromUrl off
 * the UI thread. The manager is built with this activity as its GeonameListener. newHouseItems and
 * newError post their work through handler, so they may be called from the loading thread and
 * still touch views. The shared state is houseOverlay, which holds the one house layer currently
 * on the map, and type, which filters the houses that arrive.
 */
package com.evreren.tfondo.client;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.Overlay;
import com.evreren.tfondo.client.map.ActionListener;
import com.evreren.tfondo.client.map.GeonameListener;
import com.evreren.tfondo.client.map.GeonameManager;
import com.evreren.tfondo.client.map.HouseEntry;
import com.evreren.tfondo.client.map.HouseItems;
import com.evreren.tfondo.client.map.HouseOverlay;
import com.evreren.tfondo.client.map.HouseWebView;
import com.evreren.tfondo.client.maplocation.MapLocationViewer;

import java.util.Iterator;
import java.util.List;

public class HouseMapView extends MapActivity implements GeonameListener{

	private final String TAG = "HouseMapView";
	
	/**
	 * Built in onCreate with this activity as listener, then reused by every LoadingThread.
	 */
	private GeonameManager gm;
	
	private Handler handler = new Handler();
			
	/**
	 * The layer added by the last newHouseItems call, kept so the next call can remove it before
	 * adding its replacement.
	 */
	HouseOverlay houseOverlay;
	
	/**
	 * Chooses the label and icon of the "back" menu item; finishing the activity returns to
	 * whichever screen started it.
	 */
	boolean fromsearch;
	
	private static final int DETAILS = Menu.FIRST;
	private static final int MAP = Menu.FIRST + 1;
	
	MapLocationViewer mlv = null;
	
	/**
	 * Houses whose type differs from this are dropped from each loaded batch, unless it is
	 * TYPE_ALL.
	 */
	int type = HouseEntry.TYPE_ALL;

	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		
		gm = new GeonameManager(this);
		
		
		// Window features must be requested before setContentView, and the left icon can only be
		// set after it.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.housemap);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.map16);	
		setTitle("Kaart");
		
		mlv = (MapLocationViewer) findViewById(R.id.map_location_viewer);
		mlv.getMapView().setSatellite(false);
		
		// Each drag event and each zoom change starts a fresh load for the new visible area.
		mlv.getMapView().setMotionListener(new MyMotionListener (){

			@Override
			public void onMotion(MotionEvent ev) {
				refreshAllHouses();
			}

			@Override
			public void onZoomChanged(int zoomLevel) {
				Log.d(TAG, "zoomlevel: " + zoomLevel);
				refreshAllHouses();
			}
			
		});
			
		Intent i = getIntent();
		
		// The house and its address come from separate extras, and the address is set on the house
		// before the map shows it.
		House h = (House)i.getSerializableExtra("house");
		h.setAdres(i.getStringExtra("address"));
		
		mlv.updateSelHouse(h);
		
		fromsearch = i.getBooleanExtra("fromsearch", false);
	
		if (i.hasExtra("type")) {
			this.type = i.getIntExtra("type", HouseEntry.TYPE_ALL);
		}
		
		// The first load covers the view as placed by updateSelHouse.
		refreshAllHouses();
		
    }
    
	/**
	 * Spans are in microdegrees, so half a span is added to and taken from the E6 centre before
	 * dividing by one million. Example: a centre latitude of 52000000 with a span of 200000 gives
	 * minLat 51.9 and maxLat 52.1.
	 */
	void refreshAllHouses() {
		
		GeoPoint center = mlv.getMapView().getMapCenter();
		
		double minLat = (center.getLatitudeE6() - mlv.getMapView().getLatitudeSpan()/2) / 1000000.0;
		double maxLat = (center.getLatitudeE6() + mlv.getMapView().getLatitudeSpan()/2) / 1000000.0;

		double minLng = (center.getLongitudeE6() - mlv.getMapView().getLongitudeSpan()/2) / 1000000.0;
		double maxLng = (center.getLongitudeE6() + mlv.getMapView().getLongitudeSpan()/2) / 1000000.0;

		LoadingThread process = new LoadingThread(minLat, maxLat, minLng, maxLng, gm);
		
		// The spinner stays on until newHouseItems or newError turns it off on the UI thread.
		setProgressBarIndeterminateVisibility(true);
		
		process.start();
	}
	
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	void doDetails() {
		finish();
	}
	
	void toggleMap() {
		 
		if (mlv.getMapView().isSatellite()) {
			mlv.getMapView().setSatellite(false);
		}
		else {
			mlv.getMapView().setSatellite(true);
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only for the two items this activity adds, so other ids fall through as
		// unhandled.
		super.onOptionsItemSelected(item);
		
		boolean b = false;
		
		switch (item.getItemId()) 
		{
			case DETAILS:
				doDetails();
				b = true;
				break;
			case MAP:
				toggleMap();
				b = true;
				break;
		}
		
		return b;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// The label and icon name the mode that a tap would switch to, not the current one.
		menu.findItem(MAP).setTitle(mlv.getMapView().isSatellite() ? "Street" : "Satellite");
		menu.findItem(MAP).setIcon(mlv.getMapView().isSatellite() ? R.drawable.street : R.drawable.map16);
		
		menu.findItem(DETAILS).setTitle(fromsearch ? "Back to search" : "Back to Details");
		menu.findItem(DETAILS).setIcon(fromsearch ? R.drawable.search : R.drawable.details);

		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MAP, 0, "Satellite")
			.setIcon(R.drawable.map16);
			
		menu.add(0, DETAILS, 0, "Back to Details")
			.setIcon(R.drawable.details);

		return true;
	}
	
	


	/**
	 * Holds a copy of the bounds so the request runs on its own thread without reading the map
	 * view. Each refresh starts a new instance.
	 */
	class LoadingThread extends Thread  {
	
		private GeonameManager gm;
		private double minLat, maxLat, minLng, maxLng;
	
		public LoadingThread(double _minLat, double _maxLat, double _minLng, double _maxLng, GeonameManager _gm) {
			gm = _gm;
		
			minLat = _minLat;
			maxLat = _maxLat;
			minLng = _minLng;
			maxLng = _maxLng;
						
		}
		
		public void run() {			
				gm.readFromUrl(minLat, maxLat, minLng, maxLng);
		}
	}

	
	/**
	 * Turns the spinner off and shows the message as a long toast, leaving any existing house
	 * layer in place.
	 */
	public void newError (final String message)  {
		
			handler.post(new Runnable() {
				public void run() {
					setProgressBarIndeterminateVisibility(false);
					mlv.getMapView().invalidate();
					Toast t = Toast.makeText(HouseMapView.this,
				                             message,
				                             Toast.LENGTH_LONG);
					t.show();
				}});
		
	}
	

	
	public void newHouseItems(final HouseItems houses) {
			handler.post(new Runnable() {
				public void run() {
					List<Overlay> overlays = mlv.getMapView().getOverlays();
											
					if (houseOverlay != null) {
						// Removes the old layer so only one house layer is ever shown.
						overlays.remove(houseOverlay);
					}
					
					Log.d(TAG, "houses size: " + houses.getContent().size());
					
					Iterator<HouseEntry> iter = houses.getContent().iterator();
					// Filters the received list in place through the iterator, so the overlay gets
					// only the matching entries.
					while (iter.hasNext()) {
						HouseEntry h = iter.next();
						
						if (type != HouseEntry.TYPE_ALL && h.getType() != type) {
							iter.remove();
						}
					}
					
					Drawable marker = getResources().getDrawable(R.drawable.ww);
					// The marker needs bounds set or it draws with zero size.
					marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

					// Tapping a marker opens HouseWebView with the tapped entry.
					houseOverlay = new HouseOverlay(marker, houses, new ActionListener() {

						@Override
						public void onTap(HouseEntry house) {
							Log.d(TAG, house.getTitle());
							
							Intent i = new Intent(HouseMapView.this, HouseWebView.class);
							i.putExtra("house", house);
							startActivity(i);

						}
						
					});

					overlays.add(houseOverlay);
					
					setProgressBarIndeterminateVisibility(false);
					// Invalidating forces a redraw so the changed overlays become visible.
					mlv.getMapView().invalidate();
					
				}});
	
	}


}
