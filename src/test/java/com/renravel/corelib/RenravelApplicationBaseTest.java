/*
 * Robolectric tests of the application base class: loading the bundled config at startup, sending
 * the conversion ping, timing the review prompt, and a config that lacks its database settings.
 * Tests change the static switches reviewDelay and noDatabaseSection on CoreTestApp, and tearDown
 * puts them back after each test.
 */
package com.renravel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.renravel.adslib.AdManager;
import com.renravel.parenting.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class RenravelApplicationBaseTest {

	private final CoreTestApp app = (CoreTestApp) RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// These fields are static, so a value set by one test would otherwise carry into the tests
		// after it.
		CoreTestApp.reviewDelay = null;
		CoreTestApp.noDatabaseSection = false;
	}

	@Test
	public void startupLoadsBundledConfigAndSendsConversionOncePerInstall() throws Exception {
		// Baseline count, so the assertions below only measure pings sent by this test.
		int pings = StubServer.requests("/ads/conversion").size();
		// a task holds the background queue: a ping sent off the main thread waits behind it
		final CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			}
		});
		app.init(R.raw.parsedconfig, "com.renravel.parenting");
		// Read while the queue is still held, so it counts only what init sent before returning.
		int sentDuringInit = StubServer.requests("/ads/conversion").size();
		hold.countDown();
		// An equal count means init itself sent no conversion ping.
		assertEquals(pings, sentDuringInit);

		assertEquals("http://127.0.0.1:8089/content/content.db.gz",
				ConfigManager.getInstance().hashmapForKey("ConfigDatabase").get("DatabaseURL"));
		HashMap launch = (HashMap) AdManager.getConfig().get("AppLaunchArea");
		assertTrue(launch.get("BaseUrl").toString().startsWith("http://127.0.0.1:8089/ads/launch?section=__SECTIONNAME__"));
		// init has recorded that the first run is over.
		assertFalse(app.isFirstRun());
		// This call queues the conversion ping, and the loop polls for up to 100 ticks until the
		// server sees it.
		app.updateConfigurationFromDeath();
		for (int i = 0; i < 100 && StubServer.requests("/ads/conversion").size() == pings; i++) {
			CoreTestApp.tick();
		}
		List<Map<String, String>> sent = StubServer.requests("/ads/conversion");
		// Exactly one new ping: a POST whose query starts with the app code and then the device
		// id.
		assertEquals(pings + 1, sent.size());
		assertEquals("POST", sent.get(pings).get("method"));
		assertTrue(sent.get(pings).get("query").startsWith("app_code=com.renravel.parenting&deviceid="));
	}

	@Test
	public void reviewPromptShowsOnceTimespanAndDelayHavePassed() throws Exception {
		CoreTestApp.reviewDelay = 1;
		// 259200 seconds is 3 days, in milliseconds here.
		long timespan = 259200 * 1000L;
		// Stores a first run dated one second past that span, so init finds both the span and the
		// delay already elapsed.
		app.getSharedPreferences("RenravelApplicationBase", 0).edit().putBoolean("firstRun", false)
				.putLong("firstRunDate", System.currentTimeMillis() - timespan - 1000).commit();
		RenravelActivityBase screen = Robolectric.buildActivity(RenravelActivityBase.class).setup().get();
		app.init(R.raw.parsedconfig, "com.renravel.parenting");

		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			CoreTestApp.tick();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RenravelStrings.REVIEW_MESSAGE, shadowOf(dialog).getMessage());
		// The app records that the prompt was shown, and its positive button opens the store page
		// for the package.
		assertTrue(app.getReviewPromptShown());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CoreTestApp.tick();
		assertEquals("market://details?id=com.renravel.parenting",
				shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void aConfigWithoutItsDatabaseUrlOrSectionFailsTheUpdateAndLeavesNoDatabase() throws Exception {
		app.init(R.raw.parsedconfig, "com.renravel.parenting");
		CoreTestApp.Screen screen = Robolectric.buildActivity(CoreTestApp.Screen.class).setup().get();
		ConfigManager.getInstance().hashmapForKey("ConfigDatabase").remove("DatabaseURL");
		// With DatabaseURL removed, updateCoreDatabase returns null and reports one failure to the
		// screen.
		assertNull(app.updateCoreDatabase(false, screen));
		assertEquals(1, screen.failed);

		// after a restart, the reloaded config has no ConfigDatabase section at all
		CoreTestApp.noDatabaseSection = true;
		// With no ConfigDatabase section, getDatabaseManager gives null rather than a manager.
		assertNull(app.getDatabaseManager());
	}
}
