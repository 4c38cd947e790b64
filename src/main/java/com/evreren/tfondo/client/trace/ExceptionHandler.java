/*
 * Saves each uncaught exception's stack trace to a timestamped .stacktrace file in the app's files
 * directory, then hands the exception to whatever default handler was installed before. register
 * must run before a crash can be saved, because it sets the static traceDir that uncaughtException
 * writes into. Each register call also starts a background thread. That thread posts every kept
 * file as a URL-encoded form with the package name, version and trace, and deletes a file only
 * after an HTTP 200 reply.
 */
package com.evreren.tfondo.client.trace;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.evreren.tfondo.client.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps the trace of every uncaught exception in the app's files, and sends the kept traces to
 * a trace server at the next start.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "ExceptionHandler";
	private static final String SUFFIX = ".stacktrace";

	/** Where the traces are kept: the files of the app that registered last */
	private static File traceDir;

	/**
	 * The default handler found at install time, possibly null; it still gets every exception, so
	 * the platform's own crash handling runs after the trace is saved.
	 */
	private final Thread.UncaughtExceptionHandler previous;

	private ExceptionHandler(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	/**
	 * Installs the handler once, and sends the kept traces to url off the UI thread; a trace
	 * that is sent is deleted.
	 */
	public static void register(Context context, final String url) {
		traceDir = context.getFilesDir();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// The instanceof check keeps repeated register calls from stacking handlers that would
		// each save the same trace.
		if (!(current instanceof ExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(current));
		}
		final Context app = context.getApplicationContext();
		// The thread keeps this directory even if a later register call changes traceDir.
		final File dir = traceDir;
		new Thread(new Runnable() {
			public void run() {
				File[] traces = dir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(SUFFIX);
					}
				});
				if (traces == null || traces.length == 0)
					return;
				String packageName = app.getPackageName();
				PackageInfo pi = Utils.getPackageInfo(app, ExceptionHandler.class);
				// A missing package info sends an empty version instead of stopping the upload.
				String version = pi == null ? "" : pi.versionName;
				for (File trace : traces) {
					try {
						send(url, "package_name=" + Utils.urlEncode(packageName) + "&package_version="
								+ Utils.urlEncode(version) + "&stacktrace="
								+ Utils.urlEncode(Utils.convertStreamToString(new FileInputStream(trace))));
						// Reached only when send returns, that is after a 200; any failure leaves
						// the file in place to be tried again at the next register.
						trace.delete();
					} catch (Exception e) {
						Log.d(TAG, "Could not send " + trace + ": " + e);
					}
				}
			}
		}, "Thread.traces").start();
	}

	private static void send(String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			Utils.setConnectionProperties(conn);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			// Any status other than 200, other 2xx codes included, counts as a failure, so the
			// trace is kept.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode());
		} finally {
			conn.disconnect();
		}
	}

	public void uncaughtException(Thread thread, Throwable e) {
		try {
			// The name is the current time in milliseconds plus SUFFIX, which is the ending that
			// register's filter looks for.
			FileWriter out = new FileWriter(new File(traceDir, System.currentTimeMillis() + SUFFIX));
			e.printStackTrace(new PrintWriter(out));
			out.close();
		} catch (Exception ex) {
			Log.d(TAG, "Could not keep the trace: " + ex);
		}
		if (previous != null)
			previous.uncaughtException(thread, e);
	}
}
