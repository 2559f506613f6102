package com.renravel.parenting;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.WebView;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.AppLaunchAdView;
import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.WindowFocusOverride;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.parenting.adapters.CarouselAdapter;
import com.renravel.parenting.utilities.AdDisplayLogic;
import com.renravel.parenting.utilities.AirMailHelper;
import com.renravel.parenting.utilities.GenericUtilities;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Moves to MainActivity only after two things are done: the launch ad has been shown or has
 * failed, and the reference database has been loaded.
 */
public class LoadingActivity extends RenravelActivityBase implements AppLaunchAdView.ImageDisplayListener {
	private static final String TAG = "LoadingActivity";

	private TimerTask toMainTimerTask = new ToMainTimerTask();
	// Cancelled by the task when it runs, so the timer's thread ends.
	private final Timer adTimer = new Timer();

	// startMainActivity proceeds only on its last call (ad timer and each data load done)
	private int preconditions = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loading);

		this.sectionName = "Loading";

		AirMailHelper.getInstance().initAirMailInstallPrompt(this);
        AirMailHelper.getInstance().registerIfInstalled(this);

		this.adSectionName = "Loading";

		this.prepareAdView();

		// The database update this starts ends in onDatabaseUpdateComplete or
		// onDatabaseUpdateFail, and both go on to load data, so a failed update still leads to
		// MainActivity. With no network and no cached content the screen stays behind the
		// Data Unavailable dialog instead.
		this.init(R.raw.parsedconfig, this.getPackageName());
		
		Bundle extras = this.getIntent().getExtras();
		if (extras != null && extras.containsKey("UA_EXTRA") && extras.containsKey("UA_MESSAGE")) {
			try {
				((Parenting) this.getApplication()).updateCoreDatabase(true, this);
				// The forced update ends in a data load of its own, which MainActivity waits for too.
				synchronized (this) {
					preconditions++;
				}
			} catch (Exception ex) {
				Log.e("LoadingActivity", "Unable to updateCoreDatabase; notification to article may fail", ex);
			}
		}

	}
	
	public static int[] getResourceIntArray(Context context, int resourceId) {
	    final TypedArray ar = context.getResources().obtainTypedArray(resourceId);
	    final int len = ar.length();
	    final int[] resIds = new int[len];
	    for (int i = 0; i < len; i++) {
	        resIds[i] = ar.getResourceId(i, 0);
	    }
	    ar.recycle();
	    return resIds;
	}

	private void prepareAdView() {

		WebView view = (WebView) this.findViewById(R.id.userAgentWebView);
		AdManager.getInstance().setUserAgent(view);

		AppLaunchAdView launchAd = (AppLaunchAdView) this.findViewById(R.id.launchAd);

		AdManager.resetAdsShown();

		launchAd.listener = this;

	}

	@Override
	public void onImageDisplay() {
		// The ad stays up for its minimum display time from the config; when the image fails, the
		// timer uses no delay.
		this.startAdTimer(true);
	}

	@Override
	public void onImageFail() {
		this.startAdTimer(false);
	}

	private void startAdTimer(boolean delay) {
		
		int minimumDisplayTime = 0;

		if (delay) {
			Map<?, ?> advertisingConfig = ConfigManager.getInstance().hashmapForKey("AndroidAdvertising");
			if (advertisingConfig == null) {
				advertisingConfig = ConfigManager.getInstance().hashmapForKey("Advertising");
			}
			// Throws if the advertising map or its AppLaunchArea entry is missing, or if
			// minimumDisplayLength is not an Integer. The value is in seconds; for example 3
			// becomes 3000 ms.
			Integer minimumDisplayLength = (Integer) ((HashMap<?, ?>) advertisingConfig
					.get("AppLaunchArea")).get("minimumDisplayLength");
			minimumDisplayTime = minimumDisplayLength.intValue() * 1000;
		}

		try {
			// A TimerTask can be scheduled only once. If the ad reports a second time, schedule
			// throws IllegalStateException: the ad step is already pending or counted, so the
			// report is ignored.
			adTimer.schedule(toMainTimerTask, minimumDisplayTime);
		} catch (IllegalStateException ise) {
			Log.w(TAG, "Scheduling timer task has thrown IllegalStateException; the ad step is already counted");
		}
	}
	
	/**
	 * Synchronized because calls come from Timer threads as well as the UI.
	 */
	private synchronized void startMainActivity() {
		
		if (preconditions <= 0) {

			AdDisplayLogic.getInstance().reset();

            final Window w = this.getWindow();
            // The launch waits until the window has focus; the replacement callback calls this
            // method again when focus changes, and hands key and touch events on to the screen.
            if (!this.hasWindowFocus()) {
                // retry once the window gains focus
                w.setCallback(new WindowFocusOverride() {
                    public void onWindowFocusChanged(boolean hasFocus) {
                        LoadingActivity.this.startMainActivity();
                    }

                    public boolean dispatchKeyEvent(KeyEvent event) {
                        return LoadingActivity.this.dispatchKeyEvent(event);
                    }

                    public boolean dispatchTouchEvent(MotionEvent event) {
                        return LoadingActivity.this.dispatchTouchEvent(event);
                    }
                });
            } else {
    			Intent intent = new Intent(this.getApplication(), MainActivity.class); 
    			// CLEAR_TOP together with finish() keeps the loading screen out of the back stack.
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    	GenericUtilities.passThroughAirMail(this, intent);
    	    	GenericUtilities.passThroughBirthdayNotify(this, intent);
    			this.startActivity(intent);
    			this.finish();
            }

		} else {
			preconditions--;
		}
		
	}
	
	private class ToMainTimerTask extends TimerTask {

		@Override
		public void run() {
			adTimer.cancel();
			LoadingActivity.this.startMainActivity();
		}

	}
	
	private synchronized void loadDataRequest() {
		Timer timer = new Timer();
		LoadDataTask loadDataTask = new LoadDataTask(this, timer);
		timer.schedule(loadDataTask, 0L);
	}
	
	@Override
	public void onDatabaseUpdateComplete() {
		super.onDatabaseUpdateComplete();
		this.loadDataRequest();
	}
	
	@Override
	public void onDatabaseUpdateFail() {
		super.onDatabaseUpdateFail();
		this.loadDataRequest();
	}

	@Override
	protected void onDatabaseUpdateProgress() {
		super.onDatabaseUpdateProgress();

		Log.d(TAG, "onDatabaseUpdateProgress called, progress:"
				+ String.valueOf(databaseUpdateProgress));
	}
	
	private class LoadDataTask extends TimerTask {
		
		private Context context;
		private Timer timer;

		public LoadDataTask(Context context, Timer timer) {
			this.context = context;
			this.timer = timer;
		}

		@Override
		public void run() {
			// The task runs once, so its timer's thread can end with it.
			timer.cancel();
			
			ConfigManager configManager = ConfigManager.getInstance();
			
			Map<?, ?> map = configManager.hashmapForKey("ConfigDatabase");

			map.get("DatabaseURL").toString();

			String dbName = context.getPackageName() + ".reference.db";
			String databasePath = context.getCacheDir().getAbsolutePath() + File.separator;	
			File dbFile = new File(databasePath + dbName);
			
			int retryCount = 3;
			// A reassembly is attempted only while the file is missing, at most three times; if it
			// still fails, MainActivity starts anyway.
			do {
				if (!GenericUtilities.isDatabaseExist(dbFile)) {	
					try {
						GenericUtilities.reassembleDatabase(context, dbFile, "reference.db.part.%d");
					} catch (IOException ex) {
						Log.e(TAG, "Unable to reassemble database", ex);
					}	
					retryCount--;
				}
			} while (GenericUtilities.isDatabaseExist(dbFile) == false && retryCount > 0);

			// Clearing the carousel image cache lets images be rebuilt against the freshly loaded
			// data.
			CarouselAdapter.setImageCacheMap(null);
			
			LoadingActivity.this.startMainActivity();
		}
		
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		Window w = this.getWindow();
        w.setFormat(PixelFormat.RGBA_8888);
	}

}
