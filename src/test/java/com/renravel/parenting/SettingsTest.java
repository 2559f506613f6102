/*
 * Robolectric tests of the settings and About screens: the intent each settings button starts,
 * recall notifications either registering with the push service or opening the installed service
 * app, the About page assembled from the formatting config, how its WebViewClient routes links,
 * and About started without its key. Each test starts the StubServer and installs the app data
 * first. press clicks a view and returns the next activity the application recorded as started, or
 * null if nothing was started. Expected values are read from ConfigManager sections (Support,
 * ParentingFormatting, About), so the assertions follow whatever the loaded config holds.
 */
package com.renravel.parenting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.CoreTestApp;
import com.renravel.corelib.Metrics;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Parenting app;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = ParentingData.install();
	}

	private Intent press(SettingsActivity settings, int id) {
		settings.findViewById(id).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void eachSettingsButtonOpensItsScreen() throws Exception {
		// Cleared before the screen is built; the assertion below expects exactly one matching log
		// line.
		Metrics.destroy();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The screen's section reaches the analytics stand-in as a page view.
		assertEquals(1, CoreTestApp.awaitLog("GoogleAnalyticsTracker", "page view /ContentView/Settings"));

		assertEquals(EditChildrenActivity.class.getName(), press(settings, R.id.settingsEditChildren).getComponent().getClassName());

		Intent mail = press(settings, R.id.settingsSendFeedback);
		HashMap<?, ?> support = ConfigManager.getInstance().hashmapForKey("Support");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// For a mailto URI the scheme-specific part is the address itself, here the configured
		// support address.
		assertEquals(support.get("SupportEmail"), mail.getData().getSchemeSpecificPart());
		assertEquals(support.get("SupportSubject"), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		Intent about = press(settings, R.id.settingsAboutRenravel);
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		assertEquals(Parenting.ABOUT_RENRAVEL, about.getStringExtra(AboutActivity.EXTRA_ABOUT_KEY));
		// Both About buttons open AboutActivity; only the key extra tells them apart.
		assertEquals(Parenting.ABOUT_PARTNER, press(settings, R.id.settingsAboutParenting).getStringExtra(AboutActivity.EXTRA_ABOUT_KEY));

		// Without the service's app, Recall notifications registers with the push service.
		PushTest.flushTasks();
		int uploads = StubServer.requests("/api/apids/").size();
		// Nothing is started here; with no service app installed, the button registers with the
		// push service instead.
		assertNull(press(settings, R.id.settingsRecallNotifs));
		PushTest.flushTasks();
		// Two new requests: the unauthenticated first try and the authorized retry, as in the push
		// tests.
		assertEquals(uploads + 2, StubServer.requests("/api/apids/").size());
	}

	@Test
	public void recallNotificationsOpensTheControlPanelOnceTheServiceAppIsInstalled() throws Exception {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.urbanairship.airmail";
		info.activityInfo.name = "com.urbanairship.airmail.MainListActivity";
		// Registers an activity for intents aimed at the service app's package, so the package
		// manager reports that app as installed.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent().setPackage("com.urbanairship.airmail"), info);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		assertEquals("com.urbanairship.airmail.MainListActivity", press(settings, R.id.settingsRecallNotifs).getComponent().getClassName());
	}

	/**
	 * A null key leaves the extra off entirely.
	 */
	private WebView about(String key) {
		Intent intent = new Intent(app, AboutActivity.class);
		if (key != null) {
			intent.putExtra(AboutActivity.EXTRA_ABOUT_KEY, key);
		}
		return (WebView) Robolectric.buildActivity(AboutActivity.class, intent).setup().get().findViewById(R.id.aboutWebView);
	}

	@Test
	public void aboutShowsTheItemInTheFormattingAndRoutesItsLinks() throws Exception {
		WebView view = about(Parenting.ABOUT_RENRAVEL);
		HashMap<?, ?> formatting = ConfigManager.getInstance().hashmapForKey("ParentingFormatting");
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/", page.baseUrl);
		// The page is the configured preamble, then the item's HTML, and it closes with the
		// configured postscript.
		assertTrue(page.data.startsWith(formatting.get("HTMLPreamble") + "<p>The Renravel Network publishes guides for families.</p>"));
		assertTrue(page.data.endsWith(formatting.get("HTMLPostscript").toString()));
		// the page links only where About goes: sharing the app and ordinary pages
		assertTrue(page.data.contains("<a href=\"share_this_app\">") && page.data.contains("<a href=\"http://127.0.0.1:8089/network\">"));
		assertFalse(page.data.contains("zzext"));

		// Returning true keeps the WebView from loading the link; the started intent carries the
		// send intent in EXTRA_INTENT, as a chooser does.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/share_this_app"));
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		HashMap<?, ?> config = ConfigManager.getInstance().hashmapForKey("About");
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(config.get("ShareThisAppSubject"), share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The shared text is the subject, a space, then the app URL.
		assertEquals(config.get("ShareThisAppSubject") + " " + config.get("ShareThisAppURL"), share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:8089/network");
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// An ordinary web link becomes an ACTION_VIEW intent for the same URL.
		assertEquals("http://127.0.0.1:8089/network", link.getDataString());

		// A link that no installed app handles is left alone.
		shadowOf(app).checkActivities(true);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:team@example.com"));
	}

	@Test
	public void aboutWithoutItsKeyRestartsThroughTheLoadingScreen() throws Exception {
		WebView view = about(null);
		// Without a key the screen sends the user back through the loading screen.
		assertEquals(LoadingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// No page is loaded into the WebView.
		assertNull(shadowOf(view).getLastLoadDataWithBaseURL());
	}
}
