/*
 * Robolectric tests for the launch path through LoadingActivity, run against the stub server with
 * the Start helpers. They check that a shown launch ad keeps its minimum display time while the
 * content database downloads before home starts. They check the offline error dialog, and a launch
 * whose config was edited to show no ad and not wait. They also check that back still closes the
 * screen while it waits for window focus. assertWentHome holds the shared end checks.
 */
package com.renravel.parenting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.RenravelStrings;
import com.renravel.corelib.WindowFocusOverride;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Checks that the started intent targets MainActivity with CLEAR_TOP set, masking the flags so
	 * that other bits do not matter. It then polls at most 100 rounds of Start.idle(10) for the
	 * loading screen to finish, and checks that the reference database file exists.
	 */
	private static void assertWentHome(ActivityController<LoadingActivity> loading, Intent home) throws Exception {
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// it finishes right after starting the home screen, on the thread that did so
		for (int i = 0; i < 100 && !loading.get().isFinishing(); i++) {
			Start.idle(10);
		}
		assertTrue(loading.get().isFinishing());
		assertTrue(ParentingData.referenceDb().exists());
	}

	/**
	 * Returns the query string of the most recent request to the path. List.get throws
	 * IndexOutOfBoundsException if there was none.
	 */
	private static String lastQuery(String path) {
		List<Map<String, String>> hits = StubServer.requests(path);
		return hits.get(hits.size() - 1).get("query");
	}

	@Test
	public void launchAdStaysItsMinimumTimeWhileTheContentSyncsThenHomeStarts() throws Exception {
		StubServer.start();
		// The download count is taken before launch, so the later check counts only this launch's
		// download.
		int downloads = StubServer.requests("/content/content.db.gz").size();
		ActivityController<LoadingActivity> loading = Start.launch();
		View ad = loading.get().findViewById(R.id.launchAd);
		// Polls at most 1000 rounds of Start.idle(10) until the ad has a height.
		for (int i = 0; i < 1000 && ad.getHeight() == 0; i++) {
			Start.idle(10);
		}
		assertTrue(ad.getHeight() > 0);
		// Taken only once the ad already has height, so it is a little after the ad appeared.
		long shown = System.currentTimeMillis();
		// a failure reported after the display, before the timer has run, does not cut its time short
		loading.get().onImageDisplay();
		loading.get().onImageFail();
		// Waits up to 30 seconds for the home screen to be started.
		Intent home = Start.awaitStarted(30000);
		// the config's AppLaunchArea minimumDisplayLength is 3 (seconds)
		assertTrue(System.currentTimeMillis() - shown >= 2500);
		assertWentHome(loading, home);
		// The launch ad request names the Loading section first.
		assertTrue(lastQuery("/ads/launch").startsWith("section=Loading&"));
		// Exactly one new content download was made.
		assertEquals(downloads + 1, StubServer.requests("/content/content.db.gz").size());
	}

	@Test
	public void withoutNetworkOrCacheTheLoadingScreenStaysUntilClosedThenWithoutLaunchAdHomeStartsWithoutWaiting() throws Exception {
		StubServer.start();
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the network can be restored for the second launch.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ActivityController<LoadingActivity> offline = Start.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With no network, the error dialog appears instead of the home screen.
		assertEquals(RenravelStrings.FTUI_ERROR_TITLE, shadowOf(dialog).getTitle());
		// the launch ad has had its three seconds, and no home screen follows
		assertNull(Start.awaitStarted(5000));
		// Confirming the error dialog finishes the loading screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.idle(10);
		assertTrue(offline.get().isFinishing());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Stops after create, so the config edit below is in place before start, postCreate,
		// resume and focus.
		ActivityController<LoadingActivity> loading = Start.build(LoadingActivity.class, Start.launcherIntent()).create();
		// the launch area has no ad to show, and a display time the test would not outlast
		HashMap launchArea = (HashMap) ConfigManager.getInstance().hashmapForKey("AndroidAdvertising").get("AppLaunchArea");
		launchArea.put("BaseUrl", "http://127.0.0.1:8089/ads/launch?section=None");
		launchArea.put("minimumDisplayLength", 60);
		loading.start().postCreate(null).resume().visible().windowFocusChanged(true);

		assertWentHome(loading, Start.awaitStarted(30000));
		// The ad request used the replaced base URL, whose query is exactly section=None.
		assertEquals("section=None", lastQuery("/ads/launch"));
	}

	@Test
	public void launchDueWithoutWindowFocusStillTakesBack() throws Exception {
		StubServer.start();
		// setup() runs the full lifecycle, but focus is not changed afterwards.
		ActivityController<LoadingActivity> loading = Start.build(LoadingActivity.class, Start.launcherIntent()).setup();
		Window window = loading.get().getWindow();
		// the content sync and the ad step are done; the launch waits for focus
		for (int i = 0; i < 1500 && !(window.getCallback() instanceof WindowFocusOverride); i++) {
			Start.idle(20);
		}
		assertTrue(window.getCallback() instanceof WindowFocusOverride);
		// Back down and up sent through that callback finish the activity even though the window
		// never got focus.
		window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(loading.get().isFinishing());
	}
}
