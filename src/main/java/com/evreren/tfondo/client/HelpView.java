/*
 * Shows the app's label and version above a WebView that loads the help URL from getHelpUrl;
 * refresh reloads that page. Any task result is handed to Utils.unknownResultFromTask.
 */
package com.evreren.tfondo.client;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

public class HelpView extends MyView implements IResult
{
	private final String TAG = "HelpView";
	WebView wvhelp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "HelpView", "Help",
				R.layout.help, R.drawable.help);
		wvhelp = (WebView) findViewById(R.id.wvhelp);
		TextView tvversion = Utils.getTextView(this, R.id.tvversion);
		PackageInfo pi = Utils.getPackageInfo(this, HelpView.class);
		// When package info cannot be read, fallback text is shown instead.
		if (pi != null) {
			tvversion.setText(getPackageManager().getApplicationLabel(pi.applicationInfo) + " " + pi.versionName + " (versioncode: " + pi.versionCode + ")");
		} else {
			tvversion.setText("Could not get version information...");
		}
		doRefresh();
	}

	public void doRefresh() {
		wvhelp.loadUrl(getHelpUrl());
	}

	public void resultFromTask(String identifier, Result result) {
		Utils.unknownResultFromTask(this, identifier, result);
	}
}
