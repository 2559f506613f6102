/*
 * Stand-in for the analytics service's tracker, which can't be had here. It keeps the page views
 * it is given; dispatch() hands them on to the log, so a run shows the paths Metrics recorded.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance;
	private final ArrayList<String> pending = new ArrayList<String>();
	private String account;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new GoogleAnalyticsTracker();
		}
		return instance;
	}

	/**
	 * The context is ignored and page views stay only in memory in this stub. The library's
	 * tracker uses the context to keep hits on the device.
	 */
	public synchronized void start(String accountId, Context context) {
		account = accountId;
	}

	public synchronized void trackPageView(String path) {
		pending.add(path);
	}

	public synchronized boolean dispatch() {
		for (String path : pending) {
			Log.i(TAG, account + " page view " + path);
		}
		pending.clear();
		return true;
	}

	public synchronized void stop() {
		account = null;
	}
}
