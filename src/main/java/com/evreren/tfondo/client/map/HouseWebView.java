/*
 * Activity that shows one house's details as HTML. It reads the HouseEntry passed in the
 * serializable extra house, wraps that entry's address text in a page, rewrites parts of it, and
 * loads it into the WebView with a fixed base URL so that relative links and images resolve.
 * doRefresh repeats the same steps.
 */
package com.evreren.tfondo.client.map;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.evreren.tfondo.client.MyView;
import com.evreren.tfondo.client.R;
import com.evreren.tfondo.client.Result;

import java.util.regex.Pattern;

public class HouseWebView extends MyView {

	WebView web;
	
	private final String TAG = "HouseWebView";
	
	 /**
     * Method implementing the onCreate() event that initializes the activity, 
     * initializes the web view and shows the house details.
     */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, "HouseWebView", "Details", R.layout.houseweb, 
				R.drawable.details);
	
		web = (WebView)findViewById(R.id.web);
		
		refresh();
	}
	
	void refresh() {
		// If the extra is missing, house is null and the next line throws.
		HouseEntry house = (HouseEntry)getIntent().getSerializableExtra("house");
		Log.d(TAG, house.getAddress());
		
		String myhtml = house.getAddress();
		myhtml = "<html><body>" + myhtml + "</body></html>";
		
		// Renames image files, for example x_middel.jpg becomes x_klein.jpg, in every place it
		// appears.
		myhtml = myhtml.replace("_middel.jpg", "_klein.jpg");
		
		// Removes one specific img tag, matched ignoring case; the dots in the pattern are regex
		// wildcards, so they match any character.
		myhtml = Pattern.compile("<img src=\"http://next.funda.nl/GoogleEarth/img/logo-groot.gif\" />", Pattern.CASE_INSENSITIVE).matcher(myhtml).replaceAll("");
		
		// nobr tags are stripped so that long text can wrap inside the view.
		myhtml = myhtml.replace("<nobr>", "");
		myhtml = myhtml.replace("</nobr>", "");
		
		web.loadDataWithBaseURL("http://www.funda.nl/" , myhtml, "text/html", "utf-8", null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	}
	
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }

	/* (non-Javadoc)
	 * @see com.evreren.tfondo.client.MyView#doRefresh()
	 */
	@Override
	public void doRefresh() {
		refresh();
	}

	/* (non-Javadoc)
	 * @see com.evreren.tfondo.client.MyView#resultFromTask(java.lang.String, com.evreren.tfondo.client.Result)
	 */
	@Override
	public void resultFromTask(String what, Result r) {
	}
}
