/*
 * Serves as a base activity for screens. onCreate sets up the window, title icon, optional bottom
 * bar and error bar, and binds to the house service on a background thread. Once the service
 * connects, the activity registers with it as the result receiver under a per-instance owner key,
 * and onDestroy detaches and unbinds it. startProgress and stopProgress show either a title-bar
 * spinner or a modal dialog, chosen by mayCancelTask. Every startActivity call passes its intent
 * through putVarsInIntent, and the options menu offers Refresh, Support Forum and Help.
 */
package com.evreren.tfondo.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evreren.tfondo.client.trace.ExceptionHandler;

/**
 * Subclasses must implement doRefresh, which the refresh button, the Refresh menu item and the
 * retry button call; the empty hooks below are optional overrides.
 */
public abstract class MyView extends Activity implements IResult {
	public void getVarsFromIntent() {
	}

	public void putVarsInIntent(Intent i) {
	}
	
	public void resetFundaData() {
	}

	FundaData fundaData = null;
	/**
	 * Creates an empty FundaData on first use when none has been set, so callers get a non-null
	 * value.
	 */
	public FundaData getFundaData() {
		if (fundaData == null) {
			Log.d(TAG, "getFundaData creates new fundaData, THIS SHOULDN'T HAPPEN!!!!!!!!!!!!!!!!!");
			fundaData = new FundaData("","");
		}
		return fundaData;
	}

	/**
	 * Every launch from a subclass passes through putVarsInIntent first, so a subclass can copy
	 * its state into the next screen's intent in one place.
	 */
	@Override
	public void startActivity(Intent intent) {
		putVarsInIntent(intent);
		super.startActivity(intent);
	}

	/**
	 * Applies the same hook to launches that expect a result.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		putVarsInIntent(intent);
		super.startActivityForResult(intent, requestCode);
	}
	
	private final String TAG = "MyView";
	private final String TAGSERVICE = "MyView.Service";
	private final String TAGPROGRESS = "MyView.Progress";

	public final static String PREFS_NAME = "MyPrefsFile";

	protected static final int DIALOG_PROGRESS = 0;

	/**
	 * Menu item ids, matched in onOptionsItemSelected.
	 */
	private static final int HELP = 101;
	private static final int REFRESH = 102;
	private static final int SUPPORT = 103;

	/**
	 * Made unique per instance in onCreate, and used as the key under which the house service
	 * holds this activity's result receiver.
	 */
	String owner;
	/**
	 * Set by startProgress and cleared by stopProgress; a second start while it is true only logs.
	 */
	public boolean taskRunning = false;
	ProgressDialog pgdlg;
	Bundle savedInstanceState;

	// wether or not to show the login menuitem
	boolean showProfileMenuItem = true;

	// wether or not we may cancel the task
	boolean mayCancelTask = true;

	// wether or not the profile button is shown
	boolean profileButtonShown = false;

	// wether or not the refresh button is shown
	boolean refreshButtonShown = false;

	// whether or not there is a custom profile button
	boolean customProfileButton = false;

	/**
	 * Convenience form with no extra bottom-bar listeners or images.
	 */
	public void onCreate(Bundle savedInstanceState, String owner, String title, int layoutId, int iconId) {
		onCreate(savedInstanceState, owner, title, layoutId, iconId, null, null);
	}

	/**
	 * Subclasses call this instead of the standard onCreate. Window features are requested before
	 * setContentView, since Android needs features requested before content is added.
	 */
	public void onCreate(Bundle savedInstanceState, String owner, String title, int layoutId, int iconId,
			View.OnClickListener[] butListeners, int[] butImages) {
		super.onCreate(savedInstanceState);

		ExceptionHandler.register(this,	Constants.STACKTRACEURL); 
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		Log.d(TAG, "onCreate");

		this.savedInstanceState = savedInstanceState;
		// Example: owner Main becomes Main_ followed by this object's toString, so two instances
		// of the same screen get different keys.
		this.owner = owner + "_" + this.toString();
		getVarsFromIntent();

		// Runs StartHouseService on a new thread; the binding result arrives through mConnection.
		startHouseService();

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(layoutId);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId);
		setTitle(title);

		// The bottom bar is wired only when the layout contains but1: but1 opens the search
		// screen, but2 calls doRefresh, and but3 and but4 are hidden.
		ImageButton but1 = (ImageButton) findViewById(R.id.but1);
		if (but1 != null) {
			ImageButton but2 = (ImageButton) findViewById(R.id.but2);
			ImageButton but3 = (ImageButton) findViewById(R.id.but3);
			ImageButton but4 = (ImageButton) findViewById(R.id.but4);
			but1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(MyView.this, Main.class);
					startActivity(i);
				}
			});

			but2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doRefresh();
				}
			});
			// Marks the refresh button as present, so onPrepareOptionsMenu hides the Refresh menu
			// item.
			if (but2 != null) {
				refreshButtonShown = true;
			}

			but3.setVisibility(View.GONE);
			but4.setVisibility(View.GONE);
		}

		// Present only in layouts with an error bar; its retry goes through doRetryOnError.
		ImageButton butrefresh = (ImageButton) findViewById(R.id.butrefresh);
		if (butrefresh != null) {
			butrefresh.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					doRetryOnError();
				}
			});
		}
	}

	public abstract void doRefresh();

	void doSupport() {
		SupportForum.showSupportForum(this, Constants.MY_FORUM_ID);
	}

	void doHelp() {
		Intent i = new Intent(this, HelpView.class);
		startActivity(i);
	}

	/**
	 * Maps 1 to 4 onto the bottom-bar buttons; any other number gives null.
	 */
	public ImageButton getBottombarButton(int button) {
		if (button == 1)
			return (ImageButton) findViewById(R.id.but1);
		if (button == 2)
			return (ImageButton) findViewById(R.id.but2);
		if (button == 3)
			return (ImageButton) findViewById(R.id.but3);
		if (button == 4)
			return (ImageButton) findViewById(R.id.but4);

		return null;
	}

	/**
	 * Also updates the flags the options menu reads; with a custom profile button,
	 * profileButtonShown stays false even when the bar is shown. Without a bottom bar in the
	 * layout, nothing changes.
	 */
	public void showBottombar(boolean show) {
		LinearLayout bottombar = (LinearLayout) findViewById(R.id.bottombar);
		if (bottombar != null) {
			bottombar.setVisibility(show ? View.VISIBLE : View.GONE);
			refreshButtonShown = show;
			profileButtonShown = show;
			if (show && customProfileButton)
				profileButtonShown = false;
		}
	}

	/**
	 * Reverses handleSocketException: shows the bottom bar, hides the error bar and calls
	 * doRefresh, but only when the layout has both bars.
	 */
	void doRetryOnError() {
		showBottombar(true);

		LinearLayout bottombar = (LinearLayout) findViewById(R.id.bottombar);
		LinearLayout errorbar = (LinearLayout) findViewById(R.id.errorbar);

		if (bottombar != null && errorbar != null) {
			bottombar.setVisibility(View.VISIBLE);
			errorbar.setVisibility(View.GONE);
			doRefresh();
		}
	}

	/**
	 * Swaps the bottom bar for the error bar and shows a retry message; it returns true in every
	 * case, so the exception counts as handled.
	 */
	public boolean handleSocketException() {
		showBottombar(false);

		LinearLayout bottombar = (LinearLayout) findViewById(R.id.bottombar);
		LinearLayout errorbar = (LinearLayout) findViewById(R.id.errorbar);

		if (bottombar != null && errorbar != null) {
			bottombar.setVisibility(View.GONE);
			errorbar.setVisibility(View.VISIBLE);

			TextView tverror = (TextView) findViewById(R.id.tverror);
			tverror.setText("No or bad connection to internet.\nRetry?");
		}

		return true; // exception is handled
	}

	public void setMayCancelTask(boolean maycancel) {
		mayCancelTask = maycancel;
	}

	public void showProfileMenuItem(boolean show) {
		showProfileMenuItem = show;
	}

	public String getOwner() {
		return owner;
	}

	private void startHouseService() {
		Log.d(TAGSERVICE, "startHouseService: " + getClass());
		Thread thread = new Thread(new StartHouseService(this, mConnection));
		thread.start();
	}

	MyApp getApp() {
		return (MyApp) getApplication();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		stopProgress();
		stopHouseService();

		super.onDestroy();
	}

	/**
	 * Each call picks the indicator from the current mayCancelTask, so it clears what
	 * startProgress showed only if that flag has not changed in between. Called with no task
	 * running, it only logs and then runs as usual.
	 */
	public void stopProgress() {
		Log.d(TAGSERVICE, "stopProgress: " + getClass());
		if (!taskRunning) {
			Log.d(TAGPROGRESS, "Call to stopProgress while no taskRunning");
		}
		if (mayCancelTask) {
			setProgressBarIndeterminateVisibility(false);
		} else {
			if (pgdlg != null) {
				pgdlg.dismiss();
			}
		}
		taskRunning = false;
	}

	/**
	 * The text is lowercased into the dialog message, so Loading houses becomes Please wait while
	 * loading houses...; the dialog is not cancelable.
	 */
	public void startProgress(String what) {
		Log.d(TAGSERVICE, "startProgress: " + getClass());
		if (taskRunning) {
			Log.d(TAGPROGRESS, "There is already a taskRunning");
		} else {
			if (mayCancelTask) {
				setProgressBarIndeterminateVisibility(true);
			} else {
				pgdlg = new ProgressDialog(this);
				pgdlg.setMessage("Please wait while " + what.toLowerCase() + "...");
				pgdlg.setIndeterminate(true);
				pgdlg.setCancelable(false);
				pgdlg.show();
			}
			taskRunning = true;
		}
	}

	/** Called when the activity is destroyed. */
	void stopHouseService() {
		// Called from onDestroy after stopProgress: clears this owner's receiver on the service
		// when it is connected, then unbinds mConnection.
		Log.d(TAGSERVICE, "stopHouseService: " + houseService + " - " + owner + " - " + getClass());

		if (houseService != null) {
			// Detach our existing connection.
			houseService.setIResult(owner, null);
		} else {
			Log.d(TAGSERVICE, "houseService is null, can't set iresult to null");
		}
		unbindService(mConnection);
	}

	private HouseService houseService;
	/**
	 * On connect, the service is stored through setHouseService, which wakes any thread blocked in
	 * getHouseService, and this activity is registered under owner. If the service reports a
	 * running task while this instance shows none, the progress indicator is shown again.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAGSERVICE, "onServiceConnected, connected with service");

			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			HouseService houseService = ((HouseService.LocalBinder) service).getService();
			setHouseService(houseService);
			houseService.setIResult(owner, MyView.this);
			if (!taskRunning && houseService.isTaskRunning()) {
				Log.d(TAGSERVICE, "There is still a task running, displaying progress dialog again");
				startProgress("Finishing task");
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			houseService = null;
		}
	};

	// this blocks until the service is connected
	public synchronized HouseService getHouseService() {
		Log.d(TAGSERVICE, "getHouseService: " + getClass());
		// Waits on this object's monitor until setHouseService stores a service and calls
		// notifyAll. The loop re-checks after each wake-up, and an interrupt is printed and the
		// wait goes on, so this returns only a non-null service.
		if (houseService == null) {
			Log.d(TAGSERVICE, "houseService is null / not yet ready");
			while (houseService == null) {
				try {
					Log.d(TAGSERVICE, "starting waiting until houseService is ready");
					wait();
					Log.d(TAGSERVICE, "wait() finished!");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		Log.d(TAGSERVICE, "getHouseService returing " + houseService);
		return houseService;
	}

	/**
	 * Synchronized on the same monitor as getHouseService, so the notifyAll reaches its waiters.
	 */
	public synchronized void setHouseService(HouseService houseService) {
		Log.d(TAGSERVICE, "setHouseService: " + getClass());
		this.houseService = houseService;
		Log.d(TAGSERVICE, "calling notifyall, so that wait() in getHouseService() can return.");
		notifyAll();
	}

	void error(String msg) {
		error(msg, false);
	}

	void errorAndFinish(String msg) {
		error(msg, true);
	}

	/**
	 * The dialog listener finishes the activity only when close is true; errorAndFinish passes
	 * true and error passes false.
	 */
	private void error(String msg, final boolean close) {
		SupportForum.showAlertDialog(this, "Error", msg, true, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (close)
					finish();
			}
		});
	}

	public String getHelpUrl() {
		return Constants.HELPURL;
	}

	/**
	 * Returns true for the three base items and false for any other id.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case REFRESH:
			doRefresh();
			return true;
		case SUPPORT:
			doSupport();
			return true;
		case HELP:
			doHelp();
			return true;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Refresh appears in the menu only when no refresh button is on screen.
		menu.findItem(REFRESH).setVisible(!refreshButtonShown);
		return true;
	}

	public void myOnCreateOptionsMenu(Menu menu) {
	}

	/**
	 * Final, so every screen keeps the three base items; subclasses add their own items in
	 * myOnCreateOptionsMenu, which runs after them.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, REFRESH, 0, "Refresh").setIcon(R.drawable.refresh);
		menu.add(0, SUPPORT, 0, "Support Forum").setIcon(R.drawable.support);
		menu.add(0, HELP, 0, "Help").setIcon(R.drawable.help);
		myOnCreateOptionsMenu(menu);

		return true;
	}
}
