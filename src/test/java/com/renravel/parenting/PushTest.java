package com.renravel.parenting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.renravel.parenting.utilities.AirMailHelper;
import com.urbanairship.push.APIDReceiver;
import com.urbanairship.push.AirMail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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

	private static final String CRIB = "http://127.0.0.1:8089/recalls/crib-slats.html";
	private Parenting app;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = ParentingData.install();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, at most ten seconds, for an upload with credentials after the first count; returns it. */
	private static Map<String, String> awaitAuthorizedUpload(int count) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			List<Map<String, String>> puts = StubServer.requests("/api/apids/");
			for (Map<String, String> put : puts.subList(count, puts.size())) {
				if (put.get("authorization") != null) {
					return put;
				}
			}
			idle();
			Thread.sleep(50);
		}
		throw new AssertionError("no tag upload with credentials");
	}

	@Test
	public void onceRegisteredTheInstallTagsReachThePushApiWithTheAppKey() throws Exception {
		assertEquals(Arrays.asList(Parenting.SECTION_KEY_PRODUCT_RECALLS), AirMailHelper.getInstance().getPushTags());
		int count = StubServer.requests("/api/apids/").size();

		Robolectric.buildActivity(LoadingActivity.class).create();
		Map<String, String> put = awaitAuthorizedUpload(count);

		// The client sends its credentials only after the server's challenge.
		assertNull(StubServer.requests("/api/apids/").get(count).get("authorization"));
		assertEquals("PUT", put.get("method"));
		assertTrue(put.get("path").matches("/api/apids/[^/]+/"));
		assertEquals("Basic " + Base64.encodeToString("standin-app-key:standin-app-secret".getBytes(), Base64.NO_WRAP),
				put.get("authorization"));
		assertEquals("{\"tags\":[\"ProductRecalls\"]}", put.get("body"));
	}

	@Test
	public void aTapOnARecallNotificationOpensTheRecallThroughTheLoadingScreen() throws Exception {
		AirMail.getInstance().tapNotification("Crib recalled", " HTTP://127.0.0.1:8089/Recalls/Crib-Slats.html ");
		idle();
		Intent loading = shadowOf(app).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		assertTrue((loading.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("Crib recalled", loading.getStringExtra(Parenting.UA_MESSAGE));
		assertEquals(" HTTP://127.0.0.1:8089/Recalls/Crib-Slats.html ", loading.getStringExtra(Parenting.UA_EXTRA));
	}

	@Test
	public void aPushWhileAScreenIsUpShowsItsMessageReadOpensItCloseDismisses() throws Exception {
		ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();

		AirMail.getInstance().deliverPush("Crib recalled", CRIB);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Crib recalled", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent loading = shadowOf(app).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		assertEquals(CRIB, loading.getStringExtra(Parenting.UA_EXTRA));

		AirMail.getInstance().deliverPush("Stroller recall", CRIB);
		idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Once the screen is paused, no dialog is shown.
		screen.pause();
		AirMail.getInstance().deliverPush("High chair recall", CRIB);
		idle();
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void afterTheUserRefusesTheServiceAppLaterLaunchesNoLongerRegister() throws Exception {
		AirMail.getInstance().refuseInstall();
		idle();

		// A later launch reads the settings again.
		AirMailHelper.getInstance().autoLoad(R.raw.ua);
		assertTrue(AirMailHelper.getInstance().isInstallPromptWaived());
		final List<String> registered = new ArrayList<String>();
		AirMail.getInstance().setAPIDReceiver(app, new APIDReceiver() {
			public void onReceive(String apid, boolean valid) {
				registered.add(apid);
			}

			public void onAirMailInstallRefusal() {
			}
		});
		Robolectric.buildActivity(LoadingActivity.class).create();
		idle();
		assertTrue(registered.isEmpty());
	}
}
