/*
 * Runs the ad library under Robolectric against a local stub server. Each test gets a fresh
 * activity whose RelativeLayout holds the ad views. AdManager gets the config built by config(),
 * and initCurrentAds with a section name starts the load. waitFor alternates sleeps, which let the
 * loading threads run, with idling the main looper until a condition holds. The class is also the
 * launch ad's ImageDisplayListener and records its callbacks in told. Results are checked through
 * view heights, pixels sampled from the drawn views, the intents that were started, and the
 * requests the stub server logged.
 */
package com.renravel.adslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWifiInfo;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest implements AppLaunchAdView.ImageDisplayListener {

	/**
	 * Base URL of the stub server started in setUp; each ad area's endpoint is a path under it.
	 */
	static final String ADS = "http://127.0.0.1:8089/ads/";
	static final String QUERY = "?section=__SECTIONNAME__&r=__RANDOM__";

	Application app;
	Activity activity;
	RelativeLayout parent;
	/**
	 * Listener callbacks in arrival order, as "display" or "fail".
	 */
	List<String> told = new ArrayList<String>();

	public void onImageDisplay() {
		told.add("display");
	}

	public void onImageFail() {
		told.add("fail");
	}

	@Before
	public void setUp() throws Exception {
		// Order matters: both singletons get the application context before the config. Current
		// ads are reset so nothing from an earlier test stays. The user agent comes from a real
		// WebView, and the tracking and video tests compare server hits against it.
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		AdMediaCache.setContext(app);
		AdManager.setContext(app);
		AdManager.setConfig(config(ADS, 60));
		AdManager.getInstance().resetCurrentAds();
		AdManager.getInstance().setUserAgent(new WebView(app));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		parent = new RelativeLayout(activity);
		activity.setContentView(parent);
	}

	/** The ad sections of the bundled config, at server base. */
	static HashMap config(String base, int minimumDisplayLength) {
		// Builds AppLaunchArea, ImageAdvertising with a nested HomeScreen entry, and Detail as
		// sections. ConversionTracking is a bare URL. Each base URL ends in QUERY.
		HashMap config = new HashMap();
		config.put("AppLaunchArea", section(base + "launch" + QUERY, minimumDisplayLength));
		HashMap image = section(base + "interstitial" + QUERY, minimumDisplayLength);
		HashMap home = new HashMap();
		home.put("openXUrl", base + "home" + QUERY);
		image.put("HomeScreen", home);
		config.put("ImageAdvertising", image);
		config.put("Detail", section(base + "banner" + QUERY, null));
		config.put("ConversionTracking", base + "conversion");
		return config;
	}

	static HashMap section(String url, Integer minimumDisplayLength) {
		HashMap section = new HashMap();
		section.put("BaseUrl", url);
		// Leaving the value null omits the key, as Detail does.
		if (minimumDisplayLength != null) {
			section.put("minimumDisplayLength", minimumDisplayLength);
		}
		return section;
	}

	/**
	 * Up to 500 rounds of a 20 ms sleep plus 20 ms of main-looper time. The final assert fails the
	 * test if the condition never held.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		assertTrue(done.call());
	}

	/**
	 * The view must already have a nonzero laid-out size. The mask drops alpha, so the result is
	 * plain 0xRRGGBB.
	 */
	static int pixel(View v, int x, int y) {
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm.getPixel(x, y) & 0xffffff;
	}

	int dp(int size) {
		// Truncates: at density 1.5, dp(50) = 75.
		return (int) (size * activity.getResources().getDisplayMetrics().density);
	}

	<T extends AdView> T add(T ad) {
		// Every ad view takes this id; swapAndLoad and the no-fill test find the slot's current
		// view by it.
		ad.setId(R.id.detailAd);
		parent.addView(ad);
		return ad;
	}

	BannerAdView loadBanner(String section) throws Exception {
		// Reset and clearing the parent make each call load a new banner. It waits until the
		// banner has laid out with a height.
		AdManager.getInstance().resetCurrentAds();
		parent.removeAllViews();
		final BannerAdView ad = add(new BannerAdView(activity));
		AdManager.getInstance().initCurrentAds(section);
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return ad.getHeight() > 0; }
		});
		return ad;
	}

	InterstitialAdView swapAndLoad(String section) {
		// The interstitial is looked up by the shared id right after the swap and returned before
		// its load ends; callers wait for it themselves.
		AdManager.getInstance().swapInterstitialForBanner(parent, add(new BannerAdView(activity)));
		AdManager.getInstance().initCurrentAds(section);
		return (InterstitialAdView) parent.findViewById(R.id.detailAd);
	}

	static Callable<Boolean> collapsed(final InterstitialAdView ad) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Collapsed means the close button is gone, the height is closedHeight and the top
				// margin is back at 0.
				return ad.getChildCount() == 0 && ad.getHeight() == ad.closedHeight
						&& ((ViewGroup.MarginLayoutParams) ad.getLayoutParams()).topMargin == 0;
			}
		};
	}

	@Test
	public void mediaCacheStartupSweepKeepsTheWeekOldNomediaMarker() throws Exception {
		// Clearing the private singleton makes the next getInstance build a new cache and run its
		// startup work again.
		Field instance = AdMediaCache.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AdMediaCache.getInstance();
		File nomedia = new File(app.getCacheDir(), "com.renravel.corelib.bannerads/.nomedia");
		// 8 days back is 691,200,000 ms. The second new instance must still leave the marker in
		// place.
		assertTrue(nomedia.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
		instance.set(null, null);
		AdMediaCache.getInstance();
		assertTrue(nomedia.exists());
	}

	@Test
	public void launchAdShowsCreativeAndTellsListener() throws Exception {
		final AppLaunchAdView ad = add(new AppLaunchAdView(activity));
		// Set before initCurrentAds so the first callback lands in told.
		ad.listener = this;
		AdManager.getInstance().initCurrentAds("Loading");
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return !told.isEmpty() && ad.getHeight() > 0; }
		});
		assertEquals("[display]", told.toString());
		assertEquals(dp(150), ad.getHeight());
		assertEquals(0x1e88e5, pixel(ad, 10, 10));
	}

	@Test
	public void launchAdFailsWithoutFillOrServer() throws Exception {
		add(new AppLaunchAdView(activity)).listener = this;
		// A section with no fill must give one fail. Then a base at port 1, which the test expects
		// to be unreachable, must give a second.
		AdManager.getInstance().initCurrentAds("Nowhere");
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return told.size() == 1; }
		});
		AdManager.getInstance().resetCurrentAds();
		AdManager.setConfig(config("http://127.0.0.1:1/ads/", 60));
		add(new AppLaunchAdView(activity)).listener = this;
		AdManager.getInstance().initCurrentAds("Loading");
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return told.size() == 2; }
		});
		assertEquals("[fail, fail]", told.toString());
	}

	@Test
	public void homeAdShowsOnlyWhenItsSectionIsConfigured() throws Exception {
		HashMap config = config(ADS, 60);
		((HashMap) config.get("ImageAdvertising")).remove("HomeScreen");
		AdManager.setConfig(config);
		HomescreenAdView unconfigured = add(new HomescreenAdView(activity));
		AdManager.getInstance().initCurrentAds("Home");
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(0, unconfigured.getHeight());

		AdManager.getInstance().resetCurrentAds();
		AdManager.setConfig(config(ADS, 60));
		final HomescreenAdView ad = add(new HomescreenAdView(activity));
		AdManager.getInstance().initCurrentAds("Home");
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return ad.getHeight() > 0; }
		});
		assertEquals(dp(50), ad.getHeight());
		assertEquals(0x43a047, pixel(ad, 10, 10));
	}

	@Test
	public void interstitialSlidesInWithCloseButtonAndCollapsesOnTap() throws Exception {
		final InterstitialAdView ad = swapAndLoad("Pregnancy");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// While open, the close button is the only child and the negative top margin of
				// closeHeight pulls the view up by it; the height is the 150 dp creative plus
				// closeHeight.
				return ad.getChildCount() == 1 && ((ViewGroup.MarginLayoutParams) ad.getLayoutParams()).topMargin == -ad.closeHeight;
			}
		});
		assertEquals(dp(150) + ad.closeHeight, ad.getHeight());
		// Sampled below the close strip, so the creative is measured and not the button.
		assertEquals(0xfb8c00, pixel(ad, 10, ad.closeHeight + 10));
		View close = ad.getChildAt(0);
		// A DOWN then UP at the same point is the tap that closes it.
		close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor(collapsed(ad));
		// After closing, the same creative shows at the 50 dp banner height.
		assertEquals(dp(50), ad.getHeight());
		assertEquals(0xfb8c00, pixel(ad, 10, 10));
	}

	@Test
	public void interstitialCollapsesAfterMinimumDisplayLength() throws Exception {
		// A minimumDisplayLength of 1 lets the interstitial collapse on its own without a tap.
		AdManager.setConfig(config(ADS, 1));
		final InterstitialAdView ad = swapAndLoad("FirstYear");
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return ad.getChildCount() == 1; }
		});
		waitFor(collapsed(ad));
	}

	@Test
	public void interstitialWithoutFillPutsBackBannerWithItsOwnAd() throws Exception {
		swapAndLoad("EarlyYears");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View ad = parent.findViewById(R.id.detailAd);
				// The exact class is compared, so only a plain BannerAdView with its own loaded ad
				// passes.
				return ad.getClass() == BannerAdView.class && ad.getHeight() > 0;
			}
		});
		View banner = parent.findViewById(R.id.detailAd);
		assertEquals(dp(50), banner.getHeight());
		assertEquals(0x8e24aa, pixel(banner, 10, 10));
	}

	@Test
	public void clickOpensWhatItsClickActionNames() throws Exception {
		// Set so the app= parameter of the expected URLs matches.
		AdManager.getInstance().packageName = "com.renravel.parenting";
		String fill = "&udid=" + AdManager.getInstance().getUdid() + "&app=com.renravel.parenting";
		// Each row is section, activity class, and the expected Is_Navigable value, or null for
		// the video case.
		String[][] cases = { { "Pregnancy", "BrandBlastWebViewActivity", "true" },
				{ "FirstYear", "BrandBlastWebViewActivity", "false" }, { "SecondYear", "VideoActivity", null } };
		for (String[] c : cases) {
			loadBanner(c[0]).performClick();
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(10, started.requestCode);
			assertEquals("com.renravel.adslib." + c[1], started.intent.getComponent().getClassName());
			if (c[2] != null) {
				assertEquals(ADS + "click?section=" + c[0] + fill, started.intent.getStringExtra("Click_Url"));
				// The default is the opposite of the expected value, so a missing extra fails.
				assertEquals(Boolean.parseBoolean(c[2]), started.intent.getBooleanExtra("Is_Navigable", !Boolean.parseBoolean(c[2])));
			} else {
				assertEquals(ADS + "video?section=" + c[0] + fill, started.intent.getStringExtra(VideoActivity.EXTRA_VIDEO_URL));
			}
		}
		// EarlyYears instead opens its click URL through a chooser wrapping ACTION_VIEW.
		loadBanner("EarlyYears").performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(ADS + "click?section=EarlyYears" + fill, view.getDataString());
	}

	@Test
	public void brandBlastPageKeepsLinksInsideOnlyWhenNavigable() {
		String url = ADS + "click?section=Pregnancy";
		String next = url + "&page=2";
		for (boolean navigable : new boolean[] { true, false }) {
			Intent intent = new Intent(app, BrandBlastWebViewActivity.class).putExtra("Click_Url", url).putExtra("Is_Navigable", navigable);
			BrandBlastWebViewActivity page = Robolectric.buildActivity(BrandBlastWebViewActivity.class, intent).setup().get();
			WebView web = (WebView) page.findViewById(R.id.brandblastwebview);
			assertEquals(url, shadowOf(web).getLastLoadedUrl());
			assertEquals(View.VISIBLE, page.findViewById(R.id.loading_layout).getVisibility());
			shadowOf(web).getWebViewClient().onPageFinished(web, url);
			assertEquals(View.GONE, page.findViewById(R.id.loading_layout).getVisibility());
			// The client keeps the next link in the WebView only when navigable. Otherwise it
			// returns true and starts an activity for that URL, which the next line reads.
			assertEquals(!navigable, shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
			Intent out = shadowOf(page).getNextStartedActivity();
			assertEquals(navigable ? null : next, out == null ? null : out.getDataString());
			// Back must finish the page with RESULT_OK in both cases.
			page.onBackPressed();
			assertTrue(page.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		}
	}

	@Test
	public void videoPlaysResolvedUriOrShowsErrorDialog() throws Exception {
		Intent intent = new Intent(app, VideoActivity.class).putExtra(VideoActivity.EXTRA_VIDEO_URL, ADS + "video?section=SecondYear");
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		final ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoPlayer));
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return player.getVideoURIString() != null; }
		});
		assertEquals(ADS + "video/clip.mp4", player.getVideoURIString());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		List<Map<String, String>> hits = StubServer.requests("/ads/video");
		// The video request must carry the same user agent as AdManager.
		assertEquals(AdManager.getInstance().getUserAgent(), hits.get(hits.size() - 1).get("userAgent"));
		// Calling the prepared listener by hand must hide the spinner.
		player.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, video.findViewById(R.id.videoSpinnerLayout).getVisibility());

		// A URL the server does not serve must end in an error dialog; its positive button
		// finishes the screen with RESULT_OK.
		intent = new Intent(app, VideoActivity.class).putExtra(VideoActivity.EXTRA_VIDEO_URL, ADS + "missing");
		VideoActivity broken = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() { return ShadowAlertDialog.getLatestAlertDialog() != null; }
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(broken.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(broken).getResultCode());
	}

	@Test
	public void impressionTrackingPostsWithWebViewUserAgent() throws Exception {
		loadBanner("SchoolYears");
		final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Rebuilt on every poll because the server log also holds hits from other tests;
				// only this banner's are kept.
				hits.clear();
				hits.addAll(StubServer.requests("/ads/track"));
				hits.addAll(StubServer.requests("/ads/thirdparty"));
				// Walks backwards so removing an entry does not skip the next one.
				for (int i = hits.size() - 1; i >= 0; i--) {
					if (!hits.get(i).get("query").startsWith("area=banner&section=SchoolYears")) {
						hits.remove(i);
					}
				}
				return hits.size() == 3;
			}
		});
		// Track hits are listed before third-party hits, so index 2 is the last of the three.
		assertEquals("area=banner&section=SchoolYears&n=2", hits.get(2).get("query"));
		for (Map<String, String> hit : hits) {
			assertEquals("POST", hit.get("method"));
			assertEquals(AdManager.getInstance().getUserAgent(), hit.get("userAgent"));
		}
	}

	@Test
	public void firstRunConversionReachesConversionUrl() throws Exception {
		// Counts earlier hits first, since the server log accumulates across tests.
		int before = StubServer.requests("/ads/conversion").size();
		AdManager.getInstance().recordFirstRunWithConversionServer(app, "com.renravel.parenting");
		List<Map<String, String>> hits = StubServer.requests("/ads/conversion");
		assertEquals(before + 1, hits.size());
		assertEquals("POST", hits.get(before).get("method"));
		// The platform parameter is manufacturer, model and fingerprint joined by spaces and
		// URL-encoded.
		String platform = URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.FINGERPRINT, "UTF-8");
		assertEquals("app_code=com.renravel.parenting&deviceid=" + AdManager.getInstance().getUdid() + "&platform=" + platform,
				hits.get(before).get("query"));

		// no telephony ids and no Wi-Fi MAC: the ping still goes, with an empty device id
		WifiInfo noMac = ShadowWifiInfo.newInstance();
		shadowOf(noMac).setMacAddress(null);
		// Reads AdManager's own static context so the shadowed WifiManager is the one it queries.
		Field held = AdManager.class.getDeclaredField("context");
		held.setAccessible(true);
		shadowOf((WifiManager) ((Context) held.get(null)).getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noMac);
		AdManager.getInstance().recordFirstRunWithConversionServer(app, "com.renravel.parenting");
		assertEquals("app_code=com.renravel.parenting&deviceid=&platform=" + platform,
				StubServer.requests("/ads/conversion").get(before + 1).get("query"));
	}
}
