/*
 * Keeps up to 50 results keyed by URL plus the current day of year, and evicts the oldest insert
 * first.
 */
package com.evreren.tfondo.client;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class MyCache {
	private final String TAG = "MyCache";
	ArrayList<CacheObject> items;
	Hashtable<String,CacheObject> idToItem;
	
	public MyCache() {
		items = new ArrayList<CacheObject>(100);
		idToItem = new Hashtable<String, CacheObject>(100);
	}
	
	/**
	 * Example: a URL fetched on day 42 maps to url_42, so entries stored on an earlier day are no
	 * longer found.
	 */
	String genKey(String url) {
		return url + "_" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
	}
		
	/**
	 * If the key is already present, the first result is kept and the new one is dropped.
	 */
	public void add(String url, Result result) {
		String key = genKey(url);
		CacheObject co = new CacheObject(key, result);
		if (!idToItem.containsKey(key)) {
			items.add(co);
			idToItem.put(key, co);
		}
		
		if (items.size() > 50) {
			CacheObject delco = items.remove(0);
			idToItem.remove(delco.key);
			Log.d(TAG, "removing first");
		}
	}
	
	public Result get(String url) {
		String key = genKey(url);
		
		if (idToItem.containsKey(key)) {
			CacheObject co = idToItem.get(key);
			return co.result;
		} else {
			return null;
		}
	}
	
	class CacheObject {
		String key;
		Result result;
		public CacheObject(String key, Result result) {
			this.key = key;
			this.result = result;
		}
	}
}
