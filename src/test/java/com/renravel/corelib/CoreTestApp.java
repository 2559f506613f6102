package com.renravel.corelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.AdMediaCache;
import com.renravel.adslib.HomescreenAdView;
import com.renravel.caching.MediaCache;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * The application base under test, as Parenting uses it: one per test, so the library singletons
 * left by an earlier test (and their old cache dirs) are dropped first. reviewDelay replaces the
 * bundled Review.Delay when set; noDatabaseSection leaves each loaded config without ConfigDatabase.
 */
public class CoreTestApp extends RenravelApplicationBase {

	static Integer reviewDelay;
	static boolean noDatabaseSection;

	public CoreTestApp() {
		// Set before the base class or any screen reads it.
		RenravelActivityBase.LOADING_CLASS = Loading.class;
		try {
			StubServer.start();
			// Nulling each singleton makes this test's app build fresh ones on its own cache dirs.
			for (Class c : new Class[] { MediaCache.class, AdMediaCache.class, ConfigManager.class, Metrics.class }) {
				Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Clears the ad config an earlier test set.
		AdManager.setConfig(null);
	}

	/**
	 * Robolectric names a new screen by the application's package name, which the base gives only
	 * after init; the system, restarting a screen, takes it from the package instead.
	 */
	@Override
	public String getPackageName() {
		return getInited() ? super.getPackageName() : getBaseContext().getPackageName();
	}

	@Override
	protected void onInterimDatabaseUpdateComplete() {
		// Merged after the interim update, so this Review.Delay wins over the bundled one.
		if (reviewDelay != null) {
			HashMap review = new HashMap();
			review.put("Delay", reviewDelay);
			HashMap config = new HashMap();
			config.put("Review", review);
			ConfigManager.getInstance().configureWithHashMap(config, true);
		}
		if (noDatabaseSection) {
			ConfigManager.getInstance().configureWithHashMap(new HashMap());
		}
	}

	/** Runs what the main looper holds, then gives the other threads 50 ms. */
	static void tick() throws InterruptedException {
		// Runs what is queued on the main looper, then gives background threads 50 ms.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Thread.sleep(50);
	}

	/** Runs the main looper until the screen's update has ended, for at most ten seconds. */
	static void awaitUpdate(Screen screen) throws InterruptedException {
		// 200 ticks of at least 50 ms each. The loop stops at the first completion or failure.
		for (int i = 0; i < 200 && screen.completed + screen.failed == 0; i++) {
			tick();
		}
	}

	/** Waits, at most five seconds, until tag has logged a message that contains text; counts them. */
	public static int awaitLog(String tag, String text) throws InterruptedException {
		int found = 0;
		for (int i = 0; i < 100 && found == 0; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				// Every matching message is counted, but only in the pass that first finds any,
				// since the loop then ends.
				found += item.msg.contains(text) ? 1 : 0;
			}
			if (found == 0) {
				tick();
			}
		}
		return found;
	}

	/** A screen of the app with an ad: counts the update outcomes and checks for a restart like the real ones. */
	public static class Screen extends RenravelActivityBase {
		int completed, failed;
		boolean restarted;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Checked right after the base onCreate, before the screen builds its content.
			restarted = checkForUpdateFromDeath();
			sectionName = adSectionName = "Settings";
			setContentView(new HomescreenAdView(this));
		}

		@Override
		protected void onStartedFromBackground() {
			// The update check uses LOADING_CLASS, which the constructor set to Loading.
			checkForUpdateNeeded(LOADING_CLASS);
		}

		@Override
		protected void onDatabaseUpdateComplete() {
			completed++;
		}

		@Override
		protected void onDatabaseUpdateFail() {
			failed++;
		}
	}

	public static class Loading extends Activity {
	}
}
