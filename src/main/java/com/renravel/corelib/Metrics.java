/*
 * Sends page views to Google Analytics through a lazily created singleton. It needs setContext
 * first, plus a ConfigManager map under AndroidMetrics or Metrics that holds the MetricsHTML
 * account. Views are queued on a Timer at least two seconds apart. destroy stops the tracker and
 * timer and clears the instance.
 */
package com.renravel.corelib;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Metrics {
	private static final String TAG = "Metrics";
	private static Context context;
	private static Metrics instance;
	private Timer sendTimer;
	private long sendTime;
	private long sendInterval = 2000;
	private GoogleAnalyticsTracker tracker;
	public static void destroy(){
		if(instance != null && instance.tracker != null){
			instance.tracker.stop();
		}
		if(instance != null){
			// Cancelling discards views still waiting in the queue.
			instance.sendTimer.cancel();
		}
		instance = null;
	}
	public static synchronized Metrics getInstance() {
		if (instance == null) {
			if (context != null) {
				instance = new Metrics();
			} else {
				throw new RuntimeException("context not set on com.renravel.corelib.Metrics. Use Metrics.setContext(Context myContext)");
			}
		}
		
		return instance;
	}

	public static void setContext(Context myContext) {
		context = myContext;
	}
	
	private Metrics() {
		start();
		sendTimer = new Timer();
		sendTime = new Date().getTime();
	}
	
	private void start(){
		HashMap config = ConfigManager.getInstance().hashmapForKey("AndroidMetrics");
		if(config == null){
			//this is a backup in case AndroidMetrics is not specified
			config = ConfigManager.getInstance().hashmapForKey("Metrics");
		}
		String uaAccount = config.get("MetricsHTML").toString();
        tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(uaAccount, context);
	}
	public void restart(){
		if(tracker != null){
			tracker.stop();
		}
		start();
	}
	public void recordView(String metric) {
		long time = new Date().getTime();
		// sendTime is the earliest free slot, so three views recorded at once run at now, now+2000
		// and now+4000 ms.
		if(sendTime > time){
			time = sendTime;
		}
		sendTimer.schedule(new TrackTask(this, metric), new Date(time));
		sendTime = time + sendInterval;
	}
	protected static class TrackTask extends TimerTask {
		private WeakReference<Metrics> ref;
		private String metric;
		public TrackTask(Metrics met, String metric){
			this.metric = metric;
			// The weak reference lets a dropped Metrics be collected. A cleared reference or null
			// tracker throws NullPointerException, which is caught, so that view is skipped.
			ref = new WeakReference<Metrics>(met);
		}
		@Override
		public void run() {
			try{
				ref.get().tracker.trackPageView(metric);
				ref.get().tracker.dispatch();
			} catch (NullPointerException e){
			}
		}
	}
	

}
