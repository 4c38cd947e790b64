/*
 * Shows one listing's details. The page for a URL is taken from the app cache or downloaded by a
 * background task, then scraped with regular expressions into address, price, description, photo
 * link, broker link and prev/next page links. Filling the fields starts two worker threads: one
 * scales and shows the photo, and one fetches the broker's phone and address. Both report back
 * through Handlers created where the thread objects are constructed. A counter shared by both
 * threads keeps the title-bar spinner on until every started fetch has finished.
 */
package com.evreren.tfondo.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailsView extends MyView {
	private final String TAG = "DetailsView";
	TextView address;
	TextView price;
	TextView description;
	TextView phone;
	TextView brokeraddress;
	ImageView photo;
	ImageButton butnext;
	ImageButton butprev;
	/**
	 * URL of the page most recently requested through go; doRefresh requests it again.
	 */
	String lasturl = null;
	/**
	 * Absolute links parsed from the current page; null disables the matching paging button.
	 */
	String prevurl;
	String nexturl;
	/**
	 * Listing passed in by the caller and forwarded unchanged to the map view.
	 */
	House curHouse = null;
	/**
	 * Initial URL from the intent; doMap reads the ht parameter from this URL, not from the page
	 * currently shown.
	 */
	String detailsUrl = null;
	/**
	 * Number of photo and broker fetches in flight; changed only through updateProgress.
	 */
	int showprogresscount = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "DetailsView", "Details",
				R.layout.detailsview, R.drawable.details);
		address = Utils.getTextView(this, R.id.address);
		price = Utils.getTextView(this, R.id.price);
		description = Utils.getTextView(this, R.id.description);
		phone = Utils.getTextView(this, R.id.phone);
		brokeraddress = Utils.getTextView(this, R.id.brokeraddress);
		photo = Utils.getImageView(this, R.id.photo);
		butnext = Utils.getImageButton(this, R.id.next);
		butprev = Utils.getImageButton(this, R.id.prev);
		photo.setImageBitmap(null);
		// Bottom-bar slot 3 is the map button, kept disabled until parseResult finds a non-empty
		// address.
		getBottombarButton(3).setImageResource(R.drawable.map);
		getBottombarButton(3).setVisibility(View.VISIBLE);
		getBottombarButton(3).setEnabled(false);
		getBottombarButton(3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {doMap();}
		});

		// Bottom-bar slot 4 acts as back by finishing the activity.
		getBottombarButton(4).setImageResource(R.drawable.prev);
		getBottombarButton(4).setVisibility(View.VISIBLE);
		getBottombarButton(4).setEnabled(true);
		getBottombarButton(4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {finish();}
		});

		
		butnext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {doNext();}
		});		
		butprev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {doPrev();}
		});
		// The caller supplies the "house" extra and the "url" extra; if url is null, go does
		// nothing and the view stays empty.
		Intent i = getIntent();
		curHouse = (House) i.getSerializableExtra("house");
		detailsUrl = i.getStringExtra("url");
		go(detailsUrl);
	}

	void doMap()
	{
		// The map opens only once an address has been parsed.
		if (address.getText().length() != 0)
		{
			Intent i = new Intent(this, HouseMapView.class);
			i.putExtra("house", curHouse);
			i.putExtra("address", address.getText().toString());
			// For a URL containing "&ht=3" the map view gets type 3; without that parameter no
			// type extra is sent.
			Matcher m = Pattern.compile("&ht=(\\d+)",Pattern.CASE_INSENSITIVE).matcher(detailsUrl);
			if (m.find())
				i.putExtra("type", new Integer(m.group(1)));
			startActivity(i);
		}
	}
	protected void doPrev() {
		if (prevurl != null) {
			go(prevurl);
		}
	}
	protected void doNext() {
		if (nexturl != null) {
			Log.d(TAG, "nexturl:" + nexturl);
			go(nexturl);
		}
	}
	
	/**
	 * Records url as lasturl before loading, so a refresh repeats the same request. A cache hit is
	 * parsed at once; a miss starts the download task, whose result arrives in resultFromTask.
	 */
	void go(String url) {
		if (url != null) {
			lasturl = url;
			Result result = getApp().getMyCache().get(url);
			if (result != null) {
				parseResult(result);
			} else {
				Utils.executeGet(this, Constants.TASK_DOWNLOAD,
						Constants.TASK_DOWNLOAD_DESC, lasturl, true);
			}
		}
	}
	public void doRefresh() {
		go(lasturl);
	}	
	/**
	 * Only the download task is handled; its result is parsed exactly like a cache hit, which also
	 * stores it in the cache.
	 */
	@Override
	public void resultFromTask(String identifier, Result result) {
		if (identifier.equalsIgnoreCase(Constants.TASK_DOWNLOAD)) {
			stopProgress();
			parseResult(result);
		}
		else {
			Utils.unknownResultFromTask(this, identifier, result);
		}
	}

	private void parseResult(Result objresult) {
		// Caching under the result's own URL lets later go calls for that URL skip the network.
		getApp().getMyCache().add(objresult.getUrl(), objresult);
		// Line breaks and tabs are removed because the patterns use '.' without DOTALL and must
		// match across what were separate lines.
		String result = objresult.getBody().replaceAll("\n", "").
			replaceAll("\r", "").
			replaceAll("\t", "");
		String address = "";
		String price = "";
		String img = null;
		String prev = null;
		String next = null;
		String desc = "";
		String brokerurl = null;
		Log.d(TAG, result);
		// Group 2 is the bold address and group 4 the text between "EUR " and the next <br />;
		// without a match both fields are set to empty.
		Matcher m = Pattern.compile("<div class=\"White\">(.*?)<b>(.*?)</b><br />(.*?)EUR (.*?)<br />",Pattern.CASE_INSENSITIVE).matcher(result);
		if (m.find()) {
			address = m.group(2).trim();
			price = m.group(4).trim();
		}
		// Prev/next come from the "&lt;" and "&gt;" links next to the photo; without this block
		// all three stay null and both paging buttons are disabled.
		m = Pattern.compile("<p class=\"center\">(.*?)<img src=\"(.*?)\" alt=\"\" border=\"0\" />\\s*<br />(.*?)<a href=\"(.*?)\">&lt;</a>(.*?)<a href=\"(.*?)\">&gt;</a>(.*?)</p>",Pattern.CASE_INSENSITIVE).matcher(result);
		if (m.find()) {
			img = Utils.unescapeHTML(m.group(2),0);
			// The hrefs are relative, so they are prefixed with the site host to make them
			// absolute.
			prev = "http://m.funda.nl" + Utils.unescapeHTML(m.group(4),0);
			next = "http://m.funda.nl" + Utils.unescapeHTML(m.group(6),0);
			Log.d(TAG, "img: "+img+", "+prev+", "+next);
			Log.d(TAG, "prev: "+prev);
			Log.d(TAG, "next: "+next);
		}
		// Every White div is scanned, and a later matching div overwrites desc or brokerurl, so
		// the last match wins.
		m = Pattern.compile("<div class=\"White\">(.*?)</div>",Pattern.CASE_INSENSITIVE).matcher(result);
		while (m.find()) {
			// The description is the text before the first <br /> in a div that also links to
			// email.aspx.
			Matcher msub = Pattern.compile("^(.*?)<br />(.*?)<a href=\"email.aspx",Pattern.CASE_INSENSITIVE).matcher(m.group(1));
			if (msub.find()) {
				desc = msub.group(1).trim();
				Log.d(TAG, "desc: "+desc);
			}
			// Only the broker number (vnr) is kept; it is used to build the broker page URL.
			msub = Pattern.compile("\\s*<b>Aangeboden door</b><br />\\s*<a href=\"broker.aspx\\?vnr=(\\d+)\">(.*?)</a>",Pattern.CASE_INSENSITIVE).matcher(m.group(1));
			if (msub.find()) {
				brokerurl = "http://m.funda.nl/broker.aspx?vnr="+msub.group(1);
			}
		}
		this.address.setText(address);
		this.price.setText(price);
		this.description.setText(desc);
		this.getBottombarButton(3).setEnabled(address.length() != 0);
		// The photo row is hidden when the page has no image link.
		findViewById(R.id.tlphoto).setVisibility(img == null ? View.GONE : View.VISIBLE);
		if (img != null) {
			new DownloadThread(photo, img).start();
		}
		// The broker phone is fetched for every listing, as the next one may be another broker's.
		if (brokerurl != null) { 
			new GetBrokerThread(phone, brokerurl).start();
		}
		// Paging links are assigned last, so the buttons match this page; a page without the link
		// block disables both.
		prevurl = prev;
		nexturl = next;
		butnext.setEnabled( nexturl != null );
		butprev.setEnabled( prevurl != null );
	}
	
	/**
	 * Each worker posts one true at its start and one false in its finally block, so the count
	 * returns to zero once all fetches end; the spinner shows while the count is positive.
	 */
	void updateProgress(boolean show) {
		if (show)
			showprogresscount++;
		else
			showprogresscount--;
		if (showprogresscount > 0)
			setProgressBarIndeterminateVisibility(true);
		else
			setProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * Downloads the broker page off the UI thread, extracts a numeric phone link and a three-line
	 * address, and posts both back; a value left null writes nothing to its view.
	 */
	class GetBrokerThread extends Thread {

	    private HttpURLConnection _conn;
	    /**
	     * Bound to the looper of the thread that constructs this object, which is the one running
	     * parseResult, so the posted updates do not touch views from the worker.
	     */
	    final Handler threadHandler =  new Handler();
	    String url;
	    TextView tv;
	    String phone = null;
	    String address = null;
	    final Runnable threadCallback = new Runnable() {
	        public void run() {
	    		if (GetBrokerThread.this.phone != null)
	    			tv.setText(GetBrokerThread.this.phone);
	        }
	     };
		public GetBrokerThread(TextView tv, String url) {
			this.tv = tv;
			this.url = url;
		}
		
		void _showProgress(final boolean show) {
			threadHandler.post(new Runnable() {
				@Override
				public void run() {
					updateProgress(show);
				}
			});
		}
		
		public void run() {
	        BufferedReader rd = null;
	        _conn = null;
	    	try {
	    		_showProgress(true);
				_conn = (HttpURLConnection)(new URL(url).openConnection());
				Utils.setConnectionProperties(_conn);
				_conn.setDoInput(true);
				_conn.connect();
				String result = "";
				// Lines are joined without separators before the patterns run.
				rd = new BufferedReader(new InputStreamReader(_conn.getInputStream()));
				String line;
				while ((line = rd.readLine()) != null)
					result += line;
				result = Utils.prepareForParsing(result);
				Matcher m = Pattern.compile("<div class=\"White\">\\s*<b>.*?</b><br />\\s*<a href=\".*?\">(\\d+)</a><br />",Pattern.CASE_INSENSITIVE).matcher(result);
				// Only a link whose text is all digits is taken as the phone number.
				if (m.find())
					phone = m.group(1);
				m = Pattern.compile("<div class=\"White\">\\s*<br /><b>(.*?)</b><br />\\s*(.*?)<br />\\s*(.*?)<br />",Pattern.CASE_INSENSITIVE).matcher(result);
				if (m.find()) 
					address = m.group(1) + "\n" + m.group(2) + " " + m.group(3);
			} catch (Exception e) {
			} finally {
				_showProgress(false);
		        if (rd != null) {
		        	try {
						rd.close();
					} catch (Exception e) {
					}
		        }
		        if (_conn != null)
		        	_conn.disconnect();
			}
			// Results are posted after cleanup, so the views are updated on the handler's thread
			// even after a failure.
			threadHandler.post(threadCallback);
			threadHandler.post(new Runnable() {
		        public void run() {
		    		if (address != null)
		    			brokeraddress.setText(address);
		        }
		     });
		}
	}
	/**
	 * Fetches the photo, scales it down and posts the bitmap to the ImageView; on any failure bmp
	 * stays null and the view keeps its current image.
	 */
	class DownloadThread extends Thread {
	    final Handler threadHandler =  new Handler();
	    Bitmap bmp;
	    ImageView iv;
	    String url;
	    private HttpURLConnection _conn;

	    final Runnable threadCallback = new Runnable() {
	        public void run() {
	    		if (bmp != null) {
	    			iv.setImageBitmap(bmp);
	    		}
	        }
	     };
		public DownloadThread(ImageView iv, String url) {
			this.iv = iv;
			this.url = url;
		}
		
		void _showProgress(final boolean show) {
			threadHandler.post(new Runnable() {
				@Override
				public void run() {
					updateProgress(show);
				}
			});
		}

		public void run() {
			InputStream inStream = null;
			_conn = null;
			try {
				_showProgress(true);
				_conn = (HttpURLConnection)(new URL(url).openConnection());
				Utils.setConnectionProperties(_conn);
				_conn.setDoInput(true);
				_conn.connect();
				inStream = _conn.getInputStream();
				// If the data cannot be decoded, decodeStream returns null and the size calls
				// below throw, so the catch leaves bmp null.
				Bitmap photoBitmap = BitmapFactory.decodeStream(inStream);
				// Closing and nulling here keeps the cleanup after the try from repeating the work
				// on success.
				inStream.close();
				_conn.disconnect();
				inStream = null;
				_conn = null;
				int h = photoBitmap.getHeight();
				int w = photoBitmap.getWidth();
				// scale down so the longer side is at most 256 pixels
				if (w>=h && w>256) {
					// A 1024x768 photo gives ratio 0.25 and 256x192; a square photo also takes
					// this branch, and a 200x300 photo is left unchanged.
					double ratio = 256.0 / w;
					w = 256;
					h = (int)(h * ratio);
				} else if (h>w && h>256) {
					// A 300x600 photo gives ratio of about 0.4267 and 128x256.
					double ratio = 256.0 / h;
					h = 256;
					w = (int)(w * ratio);
				}
				bmp = Bitmap.createScaledBitmap(photoBitmap, w, h, true);
				photoBitmap.recycle();
			} catch (Exception e) {
			} finally {
				_showProgress(false);
			}
	        // This cleanup covers the case where an exception left the stream or connection open.
	        if (inStream != null) {
	        	try {
					inStream.close();
				} catch (Exception e) {
				}
	        }
	        disconnect();
	        _conn = null;
			threadHandler.post(threadCallback);
		}
		public void disconnect() {
			if (_conn != null)
				_conn.disconnect();

		}
	}
}
