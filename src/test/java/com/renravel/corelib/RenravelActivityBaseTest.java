/*
 * Robolectric tests of the activity base class's content sync and lifecycle, run against
 * CoreTestApp and a local StubServer. Most tests call app.init with the bundled parsed config
 * first and then build a CoreTestApp.Screen, whose completed and failed counters the tests read as
 * the outcome of update callbacks. sync() runs one full update on a new screen, and goOffline()
 * removes the active network for the rest of a test, so the same calls then take the cached or
 * offline path. Request counts from StubServer.requests are taken before acting and compared
 * after, rather than checked as absolute numbers.
 */
package com.renravel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.renravel.caching.MediaCache;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.ContentItemDAO;
import com.renravel.parenting.R;
import com.renravel.woven.ContentItem;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class RenravelActivityBaseTest {

	private static final String PKG = "com.renravel.parenting";
	private final CoreTestApp app = (CoreTestApp) RuntimeEnvironment.getApplication();

	/**
	 * Builds and sets up a new Screen, points it at the bundled config and waits in
	 * CoreTestApp.awaitUpdate; callers read completed and failed straight after, so they rely on
	 * that wait having let the update report.
	 */
	private CoreTestApp.Screen sync() throws Exception {
		CoreTestApp.Screen screen = Robolectric.buildActivity(CoreTestApp.Screen.class).setup().get();
		screen.init(R.raw.parsedconfig, PKG);
		CoreTestApp.awaitUpdate(screen);
		return screen;
	}

	/**
	 * With the shadow's active network info set to null, code that asks ConnectivityManager for
	 * the active network gets none until the test ends.
	 */
	private void goOffline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void syncDownloadsUnzipsAndMergesSettingsThenOfflineUsesTheCachedCopy() throws Exception {
		app.init(R.raw.parsedconfig, PKG);
		// Counted after app.init and before the sync, so the +1 below is the screen's own download
		// and nothing that init fetched.
		int downloads = StubServer.requests("/content/content.db.gz").size();
		CoreTestApp.Screen screen = sync();

		assertEquals(1, screen.completed);
		assertEquals(0, screen.failed);
		assertEquals(downloads + 1, StubServer.requests("/content/content.db.gz").size());
		// A value from the downloaded database's settings must now be readable through
		// ConfigManager, which shows the merge took place.
		assertEquals("Parenting feedback", ConfigManager.getInstance().hashmapForKey("Support").get("SupportSubject"));
		assertEquals("Parenting", ContentItemDAO.getInstance().findByPk(1, app.getDatabaseManager()).getTitle());

		goOffline();
		// The second sync has no network, yet it still completes by using the copy downloaded
		// above and shows a toast.
		CoreTestApp.Screen offline = sync();
		assertEquals(RenravelStrings.STUE_TOAST, ShadowToast.getTextOfLatestToast());
		assertEquals(1, offline.completed);
		assertEquals(0, offline.failed);
	}

	@Test
	public void corruptCachedDownloadFailsTheUpdateAndLeavesTheNextOneFreeToRun() throws Exception {
		app.init(R.raw.parsedconfig, PKG);
		CoreTestApp.Screen screen = Robolectric.buildActivity(CoreTestApp.Screen.class).setup().get();
		String url = "http://127.0.0.1:8089/content/content.db.gz";
		// The same safe file name that MediaCache derives from the URL, so the update finds this
		// file as its cached download.
		File gz = new File(app.getCacheDir(), MediaCache.getSafeFilename(new URL(url)));
		// A second manager on the app's content database path, driven directly here instead of
		// through a screen's init.
		ContentDatabaseManager db = new ContentDatabaseManager(app, app.getContentDBPath());
		for (int i = 1; i <= 2; i++) {
			// The bad bytes are written again on each pass, so the second update also meets a
			// corrupt copy whatever the first one left on disk.
			FileOutputStream out = new FileOutputStream(gz);
			out.write("not gzip".getBytes());
			out.close();
			db.updateWithURL(url, false, screen);
			// failed reads 1 and then 2: the first failure does not stop the second update from
			// running and reporting.
			assertEquals(i, screen.failed);
		}
	}

	@Test
	public void freshDownloadIsUpToDateForAMonthOrMissingSyncPeriodAndABadUrlOrSizeQueryBlocksNothing() throws Exception {
		app.init(R.raw.parsedconfig, PKG);
		CoreTestApp.Screen screen = sync();
		ContentDatabaseManager db = (ContentDatabaseManager) app.getDatabaseManager();
		HashMap config = ConfigManager.getInstance().hashmapForKey("ConfigDatabase");
		// 2592000 seconds is 30 days, and content downloaded moments ago is well inside it.
		config.put("SyncPeriod", 2592000);
		assertFalse(db.isOutOfDate());
		// With no SyncPeriod key at all, fresh content still counts as up to date.
		config.remove("SyncPeriod");
		assertFalse(db.isOutOfDate());

		// the size is read through the open connection, which stays usable
		db.openConnection();
		assertTrue(db.getMaximumSize() > 0);
		assertEquals(1, db.query("select 1").getCount());
		db.closeConnection();

		// A malformed URL is thrown to the caller as MalformedURLException rather than reported
		// through the screen's failed callback.
		try {
			db.updateWithURL("not a url", false, screen);
			fail();
		} catch (MalformedURLException e) {
		}
		db.updateWithURL("http://127.0.0.1:8089/content/content.db.gz", false, screen);
		// 2 means the sync above plus this call, so the earlier exception left nothing that blocks
		// a later update.
		assertEquals(2, screen.completed);
	}

	@Test
	public void offlineWithNothingCachedShowsDataUnavailableWhoseCloseFinishesTheScreen() throws Exception {
		// Going offline before init means no download has ever been cached and no network is
		// available.
		goOffline();
		app.init(R.raw.parsedconfig, PKG);
		CoreTestApp.Screen screen = Robolectric.buildActivity(CoreTestApp.Screen.class).setup().get();
		screen.init(R.raw.parsedconfig, PKG);
		// One tick lets the screen post its result, which here is the error dialog and not an
		// update callback.
		CoreTestApp.tick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RenravelStrings.FTUI_ERROR_TITLE, shadowOf(dialog).getTitle());
		assertEquals(RenravelStrings.FTUI_ERROR_MESSAGE, shadowOf(dialog).getMessage());
		assertEquals(0, screen.completed + screen.failed);
		assertFalse(screen.isFinishing());
		// The dialog's positive button is the only thing that finishes the screen, checked before
		// and after.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CoreTestApp.tick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void screenOpenedAfterProcessRestartGoesToLoadingScreenOtherwiseLoadsItsAds() throws Exception {
		// No app.init has run, so the screen is opened as if the process had restarted: it sets
		// restarted, finishes and starts Loading.
		CoreTestApp.Screen screen = Robolectric.buildActivity(CoreTestApp.Screen.class).setup().get();
		assertTrue(screen.restarted);
		assertTrue(screen.isFinishing());
		assertEquals(CoreTestApp.Loading.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		app.init(R.raw.parsedconfig, PKG);
		assertFalse(Robolectric.buildActivity(CoreTestApp.Screen.class).setup().get().restarted);
		// Exactly one AdView log line carries the ad config URL for the Settings section, which
		// shows the initialised screen loads its ads.
		assertEquals(1, CoreTestApp.awaitLog("AdView", "Loading ad config from URL:http://127.0.0.1:8089/ads/home?section=Settings&r="));
	}

	@Test
	public void returnFromBackgroundWithContentOlderThanSyncPeriodGoesToLoadingScreen() throws Exception {
		app.init(R.raw.parsedconfig, PKG);
		ActivityController<CoreTestApp.Screen> controller = Robolectric.buildActivity(CoreTestApp.Screen.class).setup();
		CoreTestApp.Screen screen = controller.get();
		// Before any sync no download is known: that counts as out of date.
		controller.pause().stop().restart().resume();
		assertEquals(CoreTestApp.Loading.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// After a real sync the download is fresh, so a new screen returning from the background
		// starts no other activity.
		screen = sync();
		ActivityController<CoreTestApp.Screen> fresh = Robolectric.buildActivity(CoreTestApp.Screen.class).setup();
		fresh.pause().stop().restart().resume();
		assertNull(shadowOf(fresh.get()).getNextStartedActivity());

		File gz = new File(app.getCacheDir(), MediaCache.getSafeFilename(new URL("http://127.0.0.1:8089/content/content.db.gz")));
		// Backdates the cached download by just over an hour; the result handler below then treats
		// the content as out of date.
		assertTrue(gz.setLastModified(System.currentTimeMillis() - 3601 * 1000L));
		// An ad screen started for result reports that the app went to the background meanwhile.
		fresh.get().onActivityResult(10, -1, new Intent().putExtra("wasBackgrounded", true));
		Intent loading = shadowOf(fresh.get()).getNextStartedActivity();
		assertEquals(CoreTestApp.Loading.class.getName(), loading.getComponent().getClassName());
		// The Loading intent carries FLAG_ACTIVITY_CLEAR_TOP, and the screen that started it
		// finishes itself.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, loading.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(fresh.get().isFinishing());
	}

	@Test
	public void sharingRecordsAPageViewOfTheScreenSectionWithTheAnalyticsStandIn() throws Exception {
		app.init(R.raw.parsedconfig, PKG);
		CoreTestApp.Screen screen = sync();
		ContentItem root = ContentItemDAO.getInstance().findByPk(1, app.getDatabaseManager());

		// Sharing row 1 opens a chooser that wraps an ACTION_SEND whose text is the item's title.
		new SharingUtil(screen, screen.sectionName).onShare(root, null);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Parenting", send.getStringExtra(Intent.EXTRA_TEXT));
		// Exactly one tracker log line records a page view of /Share/ followed by the screen's
		// section name.
		assertEquals(1, CoreTestApp.awaitLog("GoogleAnalyticsTracker", "STANDIN-0000 page view /Share/Settings"));
	}

	@Test
	public void audioPlaysAtTheStoredVolumeResumesAfterStopAndStartsAgainAfterReleaseOrCancel() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		Uri uri = Uri.parse("file:///sdcard/lullaby.mp3");
		// Registers the file as a 60000 ms clip with no preparation delay, so the shadow player
		// can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
		final ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
		// The listener keeps the newest player's shadow in a one-element array, since the
		// anonymous class can only capture final locals; EMULATE makes calls in the wrong state
		// act as they would on a real player.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
				created[0] = shadow;
			}
		});
		AudioManager audio = AudioManager.getInstance();
		audio.start(screen, uri);
		// Polls for up to 100 ticks until playback has started.
		for (int i = 0; i < 100 && !audio.isPlaying(); i++) {
			CoreTestApp.tick();
		}
		// the stored step 5 of 10 is half volume
		assertEquals(0.5f, created[0].getLeftVolume(), 0);
		audio.stop(screen);
		// toggleStart plays again at once after stop, with no ticking, so stop kept the prepared
		// player.
		audio.toggleStart(screen, uri);
		assertTrue(audio.isPlaying());

		// stop and updateVolumeFromPrefs after release must not throw, since the test carries on.
		audio.release(screen);
		audio.stop(screen);
		audio.updateVolumeFromPrefs(screen);
		// the loading dialog is cancelled once the player has started, then the same audio is asked for again
		created[0] = null;
		audio.start(screen, uri);
		// Waits with sleep rather than tick, so the main looper is not idled before the new player
		// reaches STARTED.
		for (int i = 0; i < 100 && (created[0] == null || created[0].getState() != ShadowMediaPlayer.State.STARTED); i++) {
			Thread.sleep(50);
		}
		// Cancels the loading dialog and idles the looper, after which nothing is playing.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(audio.isPlaying());
		// Asking again for the same audio starts it once more.
		audio.toggleStart(screen, uri);
		for (int i = 0; i < 100 && !audio.isPlaying(); i++) {
			CoreTestApp.tick();
		}
		assertTrue(audio.isPlaying());
		audio.release(screen);
	}
}
