/*
 * Static helpers for the app's screens: typed view lookups, UTF-8 URL encoding, HTML entity
 * decoding, and HTTP setup with a shared 20-second timeout. Failures travel as text.
 * exceptionToString turns an exception into a body that starts with the EXCEPTION marker.
 * checkForValidResult later spots that marker and sends a failed connection to the view's error
 * bar and any other failure to a dialog. executeGet starts progress on the view, then runs the
 * HouseService request on a new thread, so the UI thread never waits for the service binding.
 */
package com.evreren.tfondo.client;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Helpers shared by the screens: view lookups, text handling and the HTTP plumbing.
 */
public class Utils {
	private static final String TAG = "Utils";

	/**
	 * Milliseconds, so 20 seconds, used for connect and read on HttpURLConnection and for the
	 * connect and socket timeouts of the HttpClient.
	 */
	private static final int TIMEOUT = 20000;

	/** Starts every body that exceptionToString makes, so that it can't be taken for a page. */
	private static final String EXCEPTION = "Exception: ";

	/**
	 * Each getter casts the view found under id: it throws ClassCastException if that view has
	 * another type, and returns null if no view has that id.
	 */
	public static EditText getEditText(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	public static TextView getTextView(Activity a, int id) {
		return (TextView) a.findViewById(id);
	}

	public static Spinner getSpinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	public static Button getButton(Activity a, int id) {
		return (Button) a.findViewById(id);
	}

	public static ImageButton getImageButton(Activity a, int id) {
		return (ImageButton) a.findViewById(id);
	}

	public static ImageView getImageView(Activity a, int id) {
		return (ImageView) a.findViewById(id);
	}

	public static String urlEncode(String s) {
		try {
			// Spaces become plus signs, e.g. "Den Haag" gives "Den+Haag"; the unencoded fallback
			// is reached only if the platform lacks UTF-8, which every Java platform must support.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public static String getUserAgent() {
		return "Mozilla/5.0 (Linux; U; Android 1.6; nl-nl) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1";
	}

	public static void setConnectionProperties(HttpURLConnection conn) {
		// Call before connecting, as request properties can't be set on a connection that is
		// already open.
		conn.setRequestProperty("User-Agent", getUserAgent());
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
	}

	/**
	 * Drops line breaks and tabs, so that the non-DOTALL patterns of the parsers match across
	 * lines.
	 */
	public static String prepareForParsing(String s) {
		// Spaces survive: a cell "<td>", then a line break and a tab, then "12 m</td>" becomes
		// "<td>12 m</td>".
		return s.replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");
	}

	public static String exceptionToString(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		// The trace's first line is the exception's toString, which checkForValidResult reads back
		// as the cause once this marker is stripped.
		return EXCEPTION + sw;
	}

  public static String convertStreamToString(InputStream is) {
	  /*
	   * To convert the InputStream to String we use the
	   * BufferedReader.readLine() method. We iterate until the
	   * BufferedReader return null which means there's no more
	   * data to read. Each line will appended to a StringBuilder
	   * and returned as String.
	   */
	  BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	  StringBuilder sb = new StringBuilder();
	 
	  String line = null;
	  try {
	    while ((line = reader.readLine()) != null) {
	      // Every line, the last one included, gets a trailing newline and is logged at debug
	      // level; the finally closes the stream even when a read fails, and whatever was read up
	      // to then is returned.
	      sb.append(line + "\n");
	      Log.d(TAG, line);
	    }
	  } catch (IOException e) {
	    e.printStackTrace();
	  } finally {
	    try {
	      is.close();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	  }
	 
	  return sb.toString();
	}

	public static PackageInfo getPackageInfo(Context context, Class<?> cls) {
		try {
			// Flags 0 asks for no extra info; the caller's class only names the log tag, and
			// callers must handle the null return.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			Log.e(cls.getSimpleName(), "No package info", e);
			return null;
		}
	}

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Replaces the HTML entities in text from index from on, e.g. "a&amp;b" becomes "a&b".
	 */
	public static String unescapeHTML(String text, int from) {
		// Text before from is copied unchanged, so from must lie between 0 and the text's length.
		StringBuilder sb = new StringBuilder(text.substring(0, from));
		int i = from;
		while (i < text.length()) {
			int semi = text.indexOf(';', i);
			// Only an ampersand with a later semicolon is tried, and the name runs up to the first
			// such semicolon: for "x&#65;y" the name is "#65", which gives "A", and scanning
			// resumes after the semicolon.
			String ch = text.charAt(i) == '&' && semi != -1 ? entity(text.substring(i + 1, semi)) : null;
			if (ch != null) {
				sb.append(ch);
				i = semi + 1;
			} else {
				// An unknown name or a lone ampersand is kept as a literal character and scanning
				// moves one character on, so "a & b;" stays as it is.
				sb.append(text.charAt(i++));
			}
		}
		return sb.toString();
	}

	private static String entity(String name) {
		try {
			if (name.startsWith("#x") || name.startsWith("#X"))
				return String.valueOf((char) Integer.parseInt(name.substring(2), 16));
			if (name.startsWith("#"))
				return String.valueOf((char) Integer.parseInt(name.substring(1)));
		} catch (NumberFormatException e) {
			// A number that doesn't parse, such as "#xZZ", yields null, so the caller keeps the
			// ampersand as text.
			return null;
		}
		// Names match case-sensitively and only these six are known; any other name returns null.
		String[][] entities = { { "amp", "&" }, { "lt", "<" }, { "gt", ">" }, { "quot", "\"" },
				{ "apos", "'" }, { "nbsp", " " } };
		for (String[] entity : entities) {
			if (entity[0].equals(name))
				return entity[1];
		}
		return null;
	}

	public static void unknownResultFromTask(MyView view, String id, Result result) {
		// Stops the progress so an unhandled id doesn't leave the indicator running; the result
		// itself is dropped.
		view.stopProgress();
		Log.d(TAG, "Unknown result from task: " + id);
	}

	/**
	 * Shows progress, then asks the bound HouseService for url off the UI thread, as
	 * getHouseService blocks until the service is bound. The result comes to the view's
	 * resultFromTask under id.
	 */
	public static void executeGet(final MyView view, final String id, String desc, final String url,
			boolean mayCancel) {
		view.setMayCancelTask(mayCancel);
		view.startProgress(desc);
		final Command command = new Command() {
			public void execute(HouseService houseService) {
				houseService.simpleGet(id, view, url);
			}
		};
		// The thread name carries the request id, which tells concurrent requests apart in a
		// thread dump.
		new Thread(new Runnable() {
			public void run() {
				command.execute(view.getHouseService());
			}
		}, "Thread.execute." + id).start();
	}

	/**
	 * False for a missing result or one that tells of an exception: a failed connection goes to
	 * the view's error bar, any other failure to an error dialog.
	 */
	public static boolean checkForValidResult(MyView view, Result result, String desc) {
		// A null result and a null body are treated alike, and any body that doesn't start with
		// the marker counts as valid, even an empty one.
		String body = result == null ? null : result.getBody();
		if (body != null && !body.startsWith(EXCEPTION))
			return true;
		// (?s) lets .* cover the rest of the multi-line trace. "java.net.UnknownHostException"
		// matches with \w* = "Unknown" plus "Host", "java.net.SocketTimeoutException" matches with
		// "Socket" plus "Timeout", and so does any exception from the org.apache.http.conn
		// package.
		if (body != null && body.matches("(?s)" + EXCEPTION
				+ "(java\\.net\\.\\w*(Socket|Connect|Host|Route)|org\\.apache\\.http\\.conn\\.)\\w*Exception.*")) {
			view.handleSocketException();
		} else {
			// The cause is the trace's first line: a body "Exception:
			// java.lang.IllegalStateException: x" followed by its stack lines gives
			// "java.lang.IllegalStateException: x".
			String cause = body == null ? "no answer" : body.substring(EXCEPTION.length()).split("\n")[0];
			SupportForum.showAlertDialog(view, "Error", desc + " failed: " + cause, true, null);
		}
		return false;
	}

	/**
	 * Redirects are not followed: HouseService follows a Location itself, with a second request
	 * on the same client, which this connection manager allows.
	 */
	public static HttpClient getDefaultHttpClient(Context context) {
		HttpParams params = new BasicHttpParams();
		// Both the connection setup and each socket read wait at most TIMEOUT.
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		HttpClientParams.setRedirecting(params, false);
		return new DefaultHttpClient(new ThreadSafeClientConnManager(), params);
	}
}
