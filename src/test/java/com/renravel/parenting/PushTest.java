/*
 * Robolectric tests of the app's push behaviour: install tags reaching the push API, a tapped
 * notification carried through the loading, home, stages and detail screens, push dialogs over a
 * running screen, and a refused install prompt. Each test starts the local StubServer, installs
 * the app data through ParentingData.install and then drives the main looper by hand. flushTasks
 * idles the looper and then waits for a marker on AsyncTask.SERIAL_EXECUTOR, so background uploads
 * queued earlier have finished before request counts are read. Server effects are checked through
 * StubServer.requests, whose entries are maps of fields such as method, path, authorization and
 * body. Counts are compared before and after an action, never as absolute numbers.
 */
package com.renravel.parenting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;

import com.renravel.parenting.utilities.AirMailHelper;
import com.renravel.caching.MediaCache;
import com.renravel.corelib.ConfigManager;
import com.urbanairship.push.AirMail;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * All three pushes below carry this same URL, so only their message text tells them apart.
	 */
	private static final String CRIB = "http://127.0.0.1:8089/recalls/crib-slats.html";
	private Parenting app;

	@Before
	public void setUp() throws Exception {
		// Launches download content and upload tags, so the stub server must be up before any test
		// drives the app.
		StubServer.start();
		app = ParentingData.install();
	}

	private static void idle() {
		// Under Robolectric's paused looper, posted work such as dialogs and activity starts runs
		// only when the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, at most ten seconds, until the AsyncTasks queued so far (tag uploads among them) have run. */
	static void flushTasks() throws InterruptedException {
		// Idling first lets work that is only posted to the main looper submit its AsyncTasks
		// before the marker is queued.
		idle();
		final CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in submission order, so this marker runs
		// only after every task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/** The loading screen with intent, in focus, run until it starts the home screen; its intent. */
	private static Intent launch(Intent intent) throws Exception {
		Robolectric.buildActivity(LoadingActivity.class, intent).setup().windowFocusChanged(true);
		Intent main = Start.awaitStarted(30000);
		// The loading screen must hand over to the home screen; any other successor fails here.
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return main;
	}

	private static List<Map<String, String>> uploads() {
		// Requests on the device-id path of the push API, in arrival order; tests index into this
		// list from a count taken before acting.
		return StubServer.requests("/api/apids/");
	}

	@Test
	public void onceRegisteredTheInstallTagsReachThePushApiWithTheAppKey() throws Exception {
		// Before any launch, the push tags hold just the product recalls section key.
		assertEquals(Arrays.asList(Parenting.SECTION_KEY_PRODUCT_RECALLS), AirMailHelper.getInstance().getPushTags());
		flushTasks();
		// Baseline taken after flushing, so uploads left over from setup are not counted against
		// the launch.
		int count = uploads().size();

		launch(Start.launcherIntent());
		flushTasks();

		// The client sends its credentials only after the server's challenge.
		assertEquals(count + 2, uploads().size());
		// Index count is the launch's first request and count + 1 is its retry.
		assertNull(uploads().get(count).get("authorization"));
		Map<String, String> put = uploads().get(count + 1);
		assertEquals("PUT", put.get("method"));
		assertTrue(put.get("path").matches("/api/apids/[^/]+/"));
		// HTTP Basic credentials are the Base64 of key, a colon and secret; NO_WRAP keeps a line
		// break out of the header value.
		assertEquals("Basic " + Base64.encodeToString("standin-app-key:standin-app-secret".getBytes(), Base64.NO_WRAP),
				put.get("authorization"));
		assertEquals("{\"tags\":[\"ProductRecalls\"]}", put.get("body"));
	}

	@Test
	public void aTapOnARecallNotificationSyncsAndOpensTheRecallThroughTheScreens() throws Exception {
		// The content download is fresh, so only the tap's forced sync fetches it again.
		URL db = new URL(ConfigManager.getInstance().hashmapForKey("ConfigDatabase").get("DatabaseURL").toString());
		// The cache name comes from MediaCache.getSafeFilename of the configured DatabaseURL, so
		// the copied gzip stands where the app looks for its last download.
		Files.copy(new File("target/content.db.gz").toPath(), new File(app.getCacheDir(), MediaCache.getSafeFilename(db)).toPath());
		// The URL is padded with spaces and mixed in case; further down it must still lead to
		// article 122 in the recalls section.
		AirMail.getInstance().tapNotification("Stroller recalled", " HTTP://127.0.0.1:8089/Recalls/STROLLER-hinge.html ");
		idle();
		Intent loading = shadowOf(app).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		// An activity started from the application context rather than an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((loading.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("Stroller recalled", loading.getStringExtra(Parenting.UA_MESSAGE));

		int downloads = StubServer.requests("/content/content.db.gz").size();
		Intent main = launch(loading);
		// Exactly one more download proves the tap forced a sync despite the fresh cache.
		assertEquals(downloads + 1, StubServer.requests("/content/content.db.gz").size());
		assertEquals("Stroller recalled", main.getStringExtra(Parenting.UA_MESSAGE));

		// The home screen, brought up with the message intent, goes on to the stages screen of
		// section 10.
		Start.bringUp(main);
		Intent stages = shadowOf(app).getNextStartedActivity();
		assertEquals(StagesActivity.class.getName(), stages.getComponent().getClassName());
		assertEquals(10, stages.getIntExtra(Parenting.INTENT_RQST_SECTION_ID, 0));
		assertEquals(loading.getStringExtra(Parenting.UA_EXTRA), stages.getStringExtra(Parenting.UA_EXTRA));

		// Setting up the stages screen with the push extra opens the detail screen at once.
		ActivityController<StagesActivity> recalls = Robolectric.buildActivity(StagesActivity.class, stages).setup();
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(122, detail.getIntExtra("EXTRA_ARTICLE_ID", 0));
		assertEquals(Parenting.SECTION_KEY_PRODUCT_RECALLS, detail.getStringExtra("sectionKey"));
		// back from the article, a rotation does not open it again
		recalls.recreate();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aPushWhileAScreenIsUpShowsItsMessageReadOpensItCloseDismisses() throws Exception {
		// A resumed screen is needed for a push to show as a dialog.
		ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();

		AirMail.getInstance().deliverPush("Crib recalled", CRIB);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Crib recalled", shadowOf(dialog).getMessage());
		// The positive button reads the message: the loading screen starts with the push URL as
		// its extra.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent loading = shadowOf(app).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		assertEquals(CRIB, loading.getStringExtra(Parenting.UA_EXTRA));

		AirMail.getInstance().deliverPush("Stroller recall", CRIB);
		idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button closes the dialog and starts nothing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Once the screen is paused, no dialog is shown.
		screen.pause();
		AirMail.getInstance().deliverPush("High chair recall", CRIB);
		idle();
		// The latest dialog is still the dismissed one, so none was created while paused.
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void afterTheUserRefusesTheServiceAppLaterLaunchesNoLongerRegister() throws Exception {
		// Simulates the user declining the push service's install prompt.
		AirMail.getInstance().refuseInstall();
		idle();

		// A later launch reads the settings again.
		AirMailHelper.getInstance().autoLoad(R.raw.ua);
		// The waiver survives a reload of the settings resource.
		assertTrue(AirMailHelper.getInstance().isInstallPromptWaived());
		flushTasks();
		int count = uploads().size();
		launch(Start.launcherIntent());
		flushTasks();
		// No new uploads after a launch, so the app did not register.
		assertEquals(count, uploads().size());
	}
}
