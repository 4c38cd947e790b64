/*
 * Bound service that runs one HTTP GET or POST per call on a new thread and hands a Result back to
 * the receiver registered under an owner string. Clients get the instance through
 * LocalBinder.getService. simpleGet and simplePost first register the calling MyView as the
 * receiver for its owner, then start the request. When the thread ends,
 * callResultFromTaskOnUIThread waits briefly for a receiver and then runs the receiver's
 * resultFromTask on the UI thread. Access to the receiver table is guarded by lock.
 */
package com.evreren.tfondo.client;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HouseService extends Service  {

	private final String TAG = "HouseService";
	
	/**
	 * One receiver per owner; a later put for the same owner replaces the earlier one.
	 */
	private Hashtable<String, IResult> iResultHash = new Hashtable<String, IResult>(10);
	
	private Object lock = new Object();	
	
    /**
     * Only the most recently started request thread; isTaskRunning reports on it alone.
     */
    Thread taskThread = null;
    

    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
    	public HouseService getService() {
            return HouseService.this;
        }
    }
    
    private final IBinder mBinder = new LocalBinder();
    
	public void setIResult(String owner, IResult iResult) {
		synchronized(lock) {
			Log.d(TAG, "Setting iresult for owner: " + owner + " (" + iResult + ")");
			// Passing null unregisters the owner, so results that finish afterwards are dropped.
			if (iResult == null) {
				iResultHash.remove(owner);
			}
			else {
				iResultHash.put(owner, iResult);
			}
		}
	}
	
	public IResult getIResult(String owner) {
		synchronized(lock) {
			Log.d(TAG, "Getting iresult for owner: " + owner + " (" + iResultHash.get(owner) + ")");
			return iResultHash.get(owner);
		}
	}

	public void simpleGet(String id, MyView myView) {
		simpleGet(id, myView, null);
	}

	public void simpleGet(String id, MyView myView, String url) {
		// The view is both the receiver and the Activity used for runOnUiThread, and it is
		// registered before the thread starts.
		this.setIResult(myView.getOwner(), myView);		
		doHttpGet(myView.getOwner(), id, myView, url);
	}

	public void simplePost(String id, MyView myView, String objkey, JSONObject obj) {
		this.setIResult(myView.getOwner(), myView);		
		doHttpPost(myView.getOwner(), id, myView, new BasicNameValuePair(objkey, obj.toString()), new BasicNameValuePair("todo", id));
	}

    
	/**
	 * Delivery waits at most one second for a receiver: the first pass sleeps, the second gives
	 * up. The wait happens on the calling task thread, so the UI thread stays free to register one.
	 */
	protected void callResultFromTaskOnUIThread(final String owner, final String id, final Activity context, final Result result) {
    	
		int index = 0;
		while (getIResult(owner) == null) {
			index++;
			Log.d(TAG, "iResult is null, sleeping..");
			
			if (index <= 1) { 
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			else {
				Log.d(TAG, "iResult is still null, loosing result :(");
				break;
			}
		}
		
    	context.runOnUiThread(new Runnable() {
			public void run() {
				// Looks the receiver up again under the lock because it may have been replaced or
				// removed while the runnable waited; with none, the result is discarded.
				synchronized (lock) {
					IResult tempIResult = getIResult(owner);
					if (tempIResult != null) {
						tempIResult.resultFromTask(id, result);
					}
				}
			}
		});
    }

	
	public boolean isTaskRunning() {
		
		boolean b = true;
		
		if (taskThread != null && taskThread.isAlive()) {
			Log.d(TAG, "taskThread: " + taskThread );
		}
		else {
			Log.d(TAG, "taskThread is not running.");
			b = false;
		}
		
		return b;
	}
	
	
	void doHttpGet(final String owner, final String id, final Activity context, final String url) {
    	
		taskThread = new Thread(null, new Runnable() {
    	@Override
        public void run() {
			Result result = null;
			
			// Starts as the given URL so the error Result still names a URL if the failure comes
			// before the rewrite.
			String betterurl = url;
			
			try {
			    
				HttpClient httpclient = Utils.getDefaultHttpClient(context);
				
				// Spaces become '+' because HttpGet builds a java.net.URI from the string, and
				// that rejects raw spaces.
				betterurl = url.replaceAll(" ", "+");
				
			    HttpGet httpget = new HttpGet(betterurl);
			    httpget.addHeader("User-Agent", Utils.getUserAgent());
			    httpget.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			    httpget.addHeader("Accept-Language", "en-gb,en;q=0.5");
			    httpget.addHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
			    
			    // Execute the GET.
			    HttpResponse response = httpclient.execute(httpget);
			    		    		    
			    // A single redirect is followed by hand from the location header. The redirected
			    // URL then becomes the Result's URL, which lets callers learn the final address.
			    Header header = response.getFirstHeader("location");
			    if (header != null) {
			    	betterurl = header.getValue();
			    	betterurl = betterurl.replaceAll(" ", "+");
			    	Log.d(TAG, "location header available, doing redirect: " + betterurl);
			    	httpget.setURI(new URI(betterurl));
			    	
			    	response = httpclient.execute(httpget);
			    }
			    
			    HttpEntity entity = response.getEntity();
			    if (entity != null) {
			        InputStream instream = entity.getContent();

			        // With no entity, result stays null and null is delivered.
			        result = new Result(betterurl, Utils.convertStreamToString(instream));
			        
			        // Closing the input stream will trigger connection release
			        instream.close();
			    }
			} catch (Exception ex) {
				// A failure is still delivered as a Result whose body is the exception text, and
				// finally makes delivery happen on every path.
				result = new Result(betterurl, Utils.exceptionToString(ex));
			}
			finally {
		        callResultFromTaskOnUIThread(owner, id, context, result);
			}
        }}, "Thread." + id);
		taskThread.start();
	}
	
    void doHttpPost(final String owner, final String id, final Activity context, final BasicNameValuePair ...vals) {
    	
		taskThread = new Thread(null, new Runnable() {
    	@Override
        public void run() {
			String result = null;
			
			try {
		        HttpClient httpclient = Utils.getDefaultHttpClient(context);
		        HttpPost httppost = new HttpPost("serverurl");

		        // The pairs are sent url-encoded in the order given.
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        for (int i = 0; i < vals.length; i++) {
		        	nameValuePairs.add(vals[i]);
		        	Log.d(TAG, vals[i].getName() + ":" + vals[i].getValue() );
		        }
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		        // Execute the POST.
		        HttpResponse response = httpclient.execute(httppost);

		    
			    HttpEntity entity = response.getEntity();
			    if (entity != null) {
			        InputStream instream = entity.getContent();

			        result = Utils.convertStreamToString(instream);
			        
			        // Closing the input stream will trigger connection release
			        instream.close();
			    }
			    
			} catch (Exception ex) {
				result = Utils.exceptionToString(ex);
			}
			finally {
		        // POST results carry an empty URL.
		        callResultFromTaskOnUIThread(owner, id, context, new Result("", result));
			}
        }}, "Thread." + id);
		taskThread.start();
	}
    
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
	}
	
    @Override
    public IBinder onBind(Intent intent) {
    	Log.d(TAG, "onBind");

    	return mBinder;
    }
    
    

}
