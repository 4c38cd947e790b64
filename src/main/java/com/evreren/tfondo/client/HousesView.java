/*
 * Lists house search results from HTML pages and moves through them in batches of five pages. A
 * page comes from the app cache or from Utils.executeGet, whose reply arrives in resultFromTask.
 * parseResult caches the page, extracts house rows and the next link with regexes, and then chains
 * to the next page until five have been read. The prev and next buttons move the "&p=" number of
 * orgurl by five and restart the batch with a cleared list. Tapping a row opens DetailsView.
 */
package com.evreren.tfondo.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HousesView extends MyView {
	
	private final String TAG = "HousesView";

	HouseAdapter houseAdapter;
	
	ListView lvhouses;

	/**
	 * URL of the first page of the current batch; prev and next rewrite its "&p=" value.
	 */
	String orgurl = null;
	/**
	 * Number of pages chained so far in the current batch, reset to 0 when a batch ends.
	 */
	int pagesdone = 0;
	/**
	 * When set, the next parsed page empties the list first, so a new batch replaces the rows
	 * while chained pages append.
	 */
	boolean clearall = false;
	boolean hasnext = false;
	/**
	 * One-shot flag: the first parsed result replaces orgurl with its final, possibly redirected
	 * URL.
	 */
	boolean getredirecturl = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState, "HousesView", "Search Result", R.layout.housesview, R.drawable.search);
    
        lvhouses = (ListView)findViewById(R.id.lvhouses);
        
        houseAdapter = new HouseAdapter(this, new ArrayList<House>());
            
        lvhouses.setAdapter(houseAdapter);
        
        lvhouses.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	{
        		House h = houseAdapter.getItem(position);
        		doHouseClick(h);
        	}
        });
        
        getBottombarButton(3).setImageResource(R.drawable.prev);
        getBottombarButton(4).setImageResource(R.drawable.next);
        
        getBottombarButton(3).setVisibility(View.VISIBLE);
        getBottombarButton(4).setVisibility(View.VISIBLE);

        // Both buttons stay disabled until the first page is parsed.
        getBottombarButton(3).setEnabled(false);
        getBottombarButton(4).setEnabled(false);
        
        getBottombarButton(3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doPrev();            
            }
        });

        getBottombarButton(4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doNext();            
            }
        });
        
        Intent i = getIntent();
        String url = i.getStringExtra("url");
        orgurl = url;
        getredirecturl = true;
        doRefresh();
    }
    
    protected void doNext() {
    	if (hasnext) {
    		int page = this.getPagenumber(orgurl);
    		if (page != -1) {
    			// Example: "&p=1" becomes "&p=6", the first page of the next five-page batch.
    			orgurl = orgurl.replaceAll("&p=" + page, "&p=" + (page+5));
    			clearall = true;
    			go(orgurl);
    		}    		    		
    	}
	}
    
	protected void doPrev() {
		int page = this.getPagenumber(orgurl);
		if (page == -1) {
			return;
		}
		// Example: page 8 goes to 3, page 4 is clamped to 1, and page 1 does nothing.
		if (page > 1) {
			page = page - 5;
			if (page < 1) page = 1;
			
			orgurl = orgurl.replaceAll("&p=(\\d+)", "&p=" + page);
			clearall = true;
			go(orgurl);
		}    		    		
	}
	
	/**
	 * Returns the first "&p=" number in url, or -1 when there is none.
	 */
	int getPagenumber(String url) {
		Matcher m = Pattern.compile("&p=(\\d+)", Pattern.CASE_INSENSITIVE).matcher(url);
	    int page = -1;
	    
		if (m.find()) {
			page = new Integer(m.group(1));
		}
		
		return page;
	}
	
	void doHouseClick(House h) {
        
    	Intent i = new Intent(this, DetailsView.class);
		i.putExtra("house", h);
		i.putExtra("url", h.url);
		startActivity(i);		                				
	}
    
	void go(String url) {
		
		if (url == null) {
			return;
		}
		
		// A cached page is parsed at once and can chain further pages through go without a network
		// request.
		Result result = getApp().getMyCache().get(url);
    	if (result != null) {
    		Log.d(TAG, "from cache!: " + url);
    		parseResult(result, false);
    	}
    	else {
    		Utils.executeGet(this, Constants.TASK_SEARCH, Constants.TASK_SEARCH_DESC, url, true);	
    	}		
	}
	
	@Override
	public void doRefresh() {
		clearall = true;
		go(orgurl);
	}

	@Override
	public void resultFromTask(String id, Result result) {
		if (id.equalsIgnoreCase(Constants.TASK_SEARCH)) {
			stopProgress();
			// Invalid results stop here, leaving the list and buttons unchanged; the next batch
			// chains five pages again.
			if (!Utils.checkForValidResult(this, result, Constants.TASK_SEARCH_DESC)) {
				pagesdone = 0;
				return;
			}
			
			parseResult(result, true);
			
		} else {
			Utils.unknownResultFromTask(this, id, result);
		}
	}     
	
	void parseResult(Result objresult, boolean docache) {
		
		// Pages are cached by their final URL, so going back to an earlier batch can be served
		// from the cache.
		getApp().getMyCache().add(objresult.getUrl(), objresult);
		
		if (getredirecturl) {
			orgurl = objresult.getUrl();	
			getredirecturl = false;
		}
		
		String result = objresult.getBody();

		// Line breaks and tabs are removed because the patterns below are not DOTALL, so .*? could
		// not span lines otherwise.
		result = result.replaceAll("\n", "");
		result = result.replaceAll("\r", "");
		result = result.replaceAll("\t", "");
		
		if (clearall) {
			houseAdapter.clear();
			clearall = false;
		}

		// Group 1 is the object link query, 2 the address, 3 the text before "EUR" (not used) and
		// 4 the price.
		Matcher m = Pattern.compile("<li>\\s*<a href=\"obj.aspx(.*?)\">(.*?)</a><br />(.*?)EUR (.*?)</li>", Pattern.CASE_INSENSITIVE).matcher(result);
	    
		while (m.find()) {
	    	if (m.groupCount() == 4) {
	    		
	    		String url = "http://m.funda.nl/obj.aspx" + Utils.unescapeHTML(m.group(1), 0);
	    		String adres = m.group(2);
	    		String price = m.group(4);
	    		
	    		House h = new House(url, adres, price);
	    		houseAdapter.add(h);
	    	}
	    }
	    
	    boolean next = false;
	    
	    String prevurl = null, nexturl = null;
	    
	    // Any anchor whose label contains "vorige" sets prevurl, and one containing "volgende"
	    // sets nexturl and enables next.
	    m = Pattern.compile("<a\\s[^>]*href\\s*=\\s*\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE).matcher(result);

	    while (m.find()) {
	    	if (m.groupCount() == 2) {
	    		String url = m.group(1).trim();
	    		String label = m.group(2).trim();
	    		
	    		if (label.toLowerCase().indexOf("vorige") != -1) {
	    			prevurl = "http://m.funda.nl" + Utils.unescapeHTML(url, 0);
	    			Log.d(TAG, "prevurl:" + prevurl);
	    		}
	    		else if (label.toLowerCase().indexOf("volgende") != -1) {
	    			nexturl = "http://m.funda.nl" + Utils.unescapeHTML(url, 0);
	    			next = true;
	    			Log.d(TAG, "nexturl:" + nexturl);
	    			hasnext = true;
	    		}
	    	}
	    }

	    // Prev depends only on the page number in orgurl, not on whether a previous link was
	    // found.
	    boolean prev = getPagenumber(orgurl) >  1;
	    
	    this.getBottombarButton(3).setEnabled(prev);
	    this.getBottombarButton(4).setEnabled(next);

	    //set title
	    m = Pattern.compile("<b>(\\d+)-(\\d+) van (\\d+) ", Pattern.CASE_INSENSITIVE).matcher(result);
	    if (m.find()) {
	    	// The start index is that of the first house in the list, e.g. 1-25 after five pages.
	    	setTitle("Search Result " + (new Integer(m.group(2)) - houseAdapter.getCount() + 1) + "-" + m.group(2) + " van " + m.group(3));
	    }
	    
	    
	    // If the list is still empty after parsing, a dialog asks the user, and choosing to go
	    // back finishes the activity.
	    if (houseAdapter.getCount() == 0) {
	    	SupportForum.showQuestionDialog(
	    			this, 
	    			"Geen huizen gevonden", 
	    			"Er zijn geen huizen gevonden die aan de opgegeven zoekcriteria voldoen. Wilt u terug gaan naar het zoekscherm?", 
	    			new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					finish();
	    				}},
	    			null);
		    
	    	Log.d(TAG, result);
	    }
	    
	    if (nexturl != null) {	    	
	    	// Example: starting at page 1, pages 1 to 5 are chained, and after the fifth pagesdone
	    	// reaches 5, is reset and the chain stops.
	    	pagesdone++;
	    	if (pagesdone < 5) { 
	    		go(nexturl);
	    	}
	    	else {
	    		pagesdone = 0;
	    	}
	    }
	    else {
	    	pagesdone = 0;
	    }
	}

}
