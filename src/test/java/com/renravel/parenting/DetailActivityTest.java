/*
 * Robolectric tests of the article detail screen: HTML built by formatters, paging by menu and
 * swipe, banner and interstitial ads, the handling of links, parsing detail rows, and the view
 * flip animator. setUp starts the StubServer, installs the parenting data and resets the ad and
 * metrics singletons, so ad choices and page-view timing start fresh in each test. tap() reaches a
 * detail screen the way a user would, through a section list; flipped() waits for a flip to end;
 * and views() counts page views in the analytics log.
 */
package com.renravel.parenting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.BannerAdView;
import com.renravel.adslib.InterstitialAdView;
import com.renravel.adslib.VideoActivity;
import com.renravel.corelib.Metrics;
import com.renravel.database.DataObjectException;
import com.renravel.parenting.utilities.AdDisplayLogic;
import com.renravel.woven.AbstractFormatter;
import com.renravel.woven.ContentItemDetail;
import com.renravel.woven.ContentItemDetailActivity;
import com.renravel.woven.ViewFlipperAnimator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

	private Parenting app;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = ParentingData.install();
		// Gives the ad manager a WebView's user agent before any ad request is made.
		AdManager.getInstance().setUserAgent(new WebView(app));
		// These singletons live across tests, so they are reset here to keep the once-per-section
		// interstitial and the metrics timing from carrying over.
		AdDisplayLogic.getInstance().reset();
		Metrics.destroy();
	}

	/** Opens the section's list, taps its row and builds the detail screen that the tap asks for. */
	private DetailActivity tap(String section, int row) {
		StagesActivity stages = StagesActivityTest.open(section, null);
		ListView list = (ListView) stages.findViewById(R.id.stagesList);
		// Position and id are both the row, and the detail intent the click starts is read back
		// from the stages screen.
		list.performItemClick(list.getChildAt(row), row, row);
		Intent intent = shadowOf(stages).getNextStartedActivity();
		return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
	}

	private static ShadowWebView page(DetailActivity detail) {
		return shadowOf((WebView) detail.findViewById(R.id.detailView));
	}

	/** The page shown once the flip away from old has ended, waiting at most five seconds. */
	private static WebView flipped(DetailActivity detail, WebView old) throws InterruptedException {
		// The id moves to the new WebView once a flip ends; if that never happens within 250
		// passes the old view is returned and the caller's assertNotSame fails.
		for (int i = 0; i < 250 && detail.findViewById(R.id.detailView) == old; i++) {
			tick();
		}
		return (WebView) detail.findViewById(R.id.detailView);
	}

	private static void tick() throws InterruptedException {
		// The sleep lets timer threads finish their work, and idle then runs whatever they posted
		// to the main looper.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int views(String path) {
		int views = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			// The match includes the "page view " prefix, so "/Detail" would not match a view of
			// "/ContentView/FirstYear/Detail".
			views += item.msg.endsWith("page view " + path) ? 1 : 0;
		}
		return views;
	}

	@Test
	public void articlesRenderThroughTheirFormatters() throws Exception {
		ShadowWebView.LoadDataWithBaseURL recent = page(tap("EarlyYears", 0)).getLastLoadDataWithBaseURL();
		// Loaded with the asset base URL, so the page's article.js script resolves from the app's
		// assets.
		assertEquals("file:///android_asset/", recent.baseUrl);
		assertTrue(recent.data.startsWith("<html><head>"));
		assertTrue(recent.data.contains("<script src=\"article.js\"></script>"));
		// The stored date is in seconds, so 1302000000 × 1000 gives the milliseconds that Date
		// expects.
		assertTrue(recent.data.contains("<div class=\"date\">" + Parenting.ARTICLE_DATE_FORMAT.format(new Date(1302000000L * 1000)) + "</div><p>A bath, a book"));
		assertTrue(recent.data.endsWith("</body></html>"));
		assertTrue(app.getAssets().open("article.js").available() > 0);

		ShadowWebView.LoadDataWithBaseURL reference = page(tap("Reference", 1)).getLastLoadDataWithBaseURL();
		assertTrue(reference.data.startsWith("<html><head>"));
		assertTrue(reference.data.contains("<script src=\"article.js\"></script></head><body><h2 style='text-align: center'>Vaccination schedule</h2><p>"));
		assertTrue(reference.data.endsWith("</body></html>"));
		// with no html fragment the excerpt follows the heading
		SQLiteDatabase refDb = SQLiteDatabase.openDatabase(ParentingData.referenceDb().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		refDb.execSQL("UPDATE content_item_details SET html_fragment = NULL WHERE id = 1502");
		refDb.close();
		assertTrue(page(tap("Reference", 1)).getLastLoadDataWithBaseURL().data.contains("Vaccination schedule</h2>Keep a record of each vaccine"));

		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getContentDBPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Once a jump_url is set, the screen loads that URL directly instead of formatted HTML.
		db.execSQL("UPDATE content_item_details SET jump_url = ? WHERE id = 103", new Object[] { "http://127.0.0.1:8089/blogs/counting.html" });
		assertEquals("http://127.0.0.1:8089/blogs/counting.html", page(tap("EarlyYears", 2)).getLastLoadedUrl());
		// an article whose detail is gone shows an error page
		db.execSQL("DELETE FROM content_item_details WHERE id = 102");
		db.close();
		// Built by hand with the article id and section key, because the detail row for 102 has
		// just been deleted.
		Intent gone = new Intent(app, DetailActivity.class).putExtra(DetailActivity.EXTRA_ARTICLE_ID, 102).putExtra("sectionKey", "EarlyYears");
		assertEquals("<html><head></head><body>Error finding content item 102</body></html>",
				page(Robolectric.buildActivity(DetailActivity.class, gone).setup().get()).getLastLoadData().data);
	}

	@Test
	public void flipsPageThroughTheListWithANewBannerAndTheInterstitialOncePerSection() throws Exception {
		// The first detail opened in a section shows an interstitial ad.
		DetailActivity detail = tap("FirstYear", 1);
		assertTrue(detail.findViewById(R.id.detailAd) instanceof InterstitialAdView);
		Menu menu = new RoboMenu(detail);
		detail.onPrepareOptionsMenu(menu);
		// Menu item 0 is missing on this article; it appears later, after two flips.
		assertEquals(null, menu.findItem(0));
		assertTrue(menu.findItem(1) != null && menu.findItem(5) != null);

		int banners = StubServer.requests("/ads/banner").size();
		WebView first = (WebView) detail.findViewById(R.id.detailView);
		// Item 1 flips forward to the next article, which also swaps the interstitial for a plain
		// banner.
		detail.onOptionsItemSelected(new RoboMenuItem(1));
		WebView shown = flipped(detail, first);
		assertNotSame(first, shown);
		assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("The first checkup"));
		View ad = detail.findViewById(R.id.detailAd);
		assertTrue(ad instanceof BannerAdView && !(ad instanceof InterstitialAdView));
		// Polls until the new banner's request reaches the server, then checks that its first
		// query parameter names the section.
		for (int i = 0; i < 250 && StubServer.requests("/ads/banner").size() == banners; i++) {
			tick();
		}
		assertEquals("section=FirstYear", StubServer.requests("/ads/banner").get(banners).get("query").split("&")[0]);

		// a swipe to the left goes on to the third article
		shown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
		shown.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 280, 101, 0));
		shown.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 200, 102, 0));
		shown.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 103, 0));
		WebView third = flipped(detail, shown);
		assertNotSame(shown, third);
		assertTrue(shadowOf(third).getLastLoadDataWithBaseURL().data.contains("Tummy time"));
		// After the second flip the menu offers item 0 as well as item 1.
		detail.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(0) != null && menu.findItem(1) != null);

		// Metrics sends the views two seconds apart: the screen's, then one for each flip
		for (int i = 0; i < 500 && views("/ContentView/FirstYear/Detail") < 3; i++) {
			tick();
		}
		assertEquals(3, views("/ContentView/FirstYear/Detail"));

		// A later article in the same section gets no interstitial, since it has already been
		// shown once.
		assertFalse(tap("FirstYear", 3).findViewById(R.id.detailAd) instanceof InterstitialAdView);
	}

	@Test
	public void sectionRowOpensItsOwnArticleAndPagesThroughTheSectionAfterASearchFromIt() throws Exception {
		ActivityController<StagesActivity> stages = Robolectric.buildActivity(StagesActivity.class,
				new Intent(app, StagesActivity.class).putExtra(Parenting.INTENT_RQST_SECTION_ID, 5)).setup();
		stages.get().findViewById(R.id.searchButton).performClick();
		// The stages screen is paused and stopped while the search screen covers it, then
		// restarted after back.
		stages.pause().stop();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				shadowOf(stages.get()).getNextStartedActivity()).setup().get();
		SearchActivityTest.searchFromKeyboard(search, "count");
		SearchActivityTest.awaitTitles(search);
		search.onBackPressed();
		stages.restart().start().resume();

		ListView list = (ListView) stages.get().findViewById(R.id.stagesList);
		list.performItemClick(list.getChildAt(1), 1, 1);
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
				shadowOf(stages.get()).getNextStartedActivity()).setup().get();
		WebView first = (WebView) detail.findViewById(R.id.detailView);
		// The row opens the section's own article, and flipping forward goes to the next article
		// of the section and not to a search result.
		assertTrue(shadowOf(first).getLastLoadDataWithBaseURL().data.contains("each child gets a turn"));
		detail.onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(shadowOf(flipped(detail, first)).getLastLoadDataWithBaseURL().data.contains("Counting out loud"));
	}

	@Test
	public void linksShareMailPlayVideoOrOpenOutsideAndTheMenuOpensSettings() throws Exception {
		DetailActivity detail = tap("ProductRecalls", 0);
		WebView view = (WebView) detail.findViewById(R.id.detailView);

		// The share link builds a chooser around a SEND intent whose subject is the title and
		// whose text is the title, a space and the article URL.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/?zzext=share");
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Crib recalled for loose slats", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Crib recalled for loose slats http://127.0.0.1:8089/recalls/crib-slats.html", send.getStringExtra(Intent.EXTRA_TEXT));

		// A mailto link becomes ACTION_SENDTO to that address, with the article title as the
		// subject.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:recalls@127.0.0.1");
		Intent mail = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:recalls@127.0.0.1", mail.getDataString());
		assertEquals("Crib recalled for loose slats", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:8089/ads/video/clip.mp4");
		Intent video = shadowOf(detail).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8089/ads/video/clip.mp4?fd=http", video.getStringExtra("extraVideoUrl"));
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "rtsp://127.0.0.1/live?q=1");
		assertEquals("rtsp://127.0.0.1/live?q=1&fd=http", shadowOf(detail).getNextStartedActivity().getStringExtra("extraVideoUrl"));

		// Any other http link is wrapped in a chooser around an ACTION_VIEW of the same URL.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:8089/recalls/crib-slats.html");
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://127.0.0.1:8089/recalls/crib-slats.html", open.getDataString());
		// a mobile video page goes out at its desktop address
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://m.youtube.com/watch?v=1&desktop_uri=http%3A%2F%2F127.0.0.1%3A8089%2Fv");
		open = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://127.0.0.1:8089/v", open.getDataString());

		// Menu item 5 opens SettingsActivity.
		detail.onOptionsItemSelected(new RoboMenuItem(5));
		assertEquals(SettingsActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void detailRowKeepsTheDefaultsOfColumnsItsQueryLeftOutAndAFormatRowWithoutDataIsADataError() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getContentDBPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The query selects only id and excerpt, so the object has to cope with columns the cursor
		// does not have.
		SQLiteCursor row = (SQLiteCursor) db.rawQuery("SELECT id, excerpt FROM content_item_details WHERE id = 102", null);
		row.moveToFirst();
		ContentItemDetail detail = new ContentItemDetail(row);
		row.close();
		// A format row whose format_data is NULL makes the formatter fail, and the
		// NullPointerException reaches the caller wrapped in a DataObjectException.
		SQLiteCursor format = (SQLiteCursor) db.rawQuery("SELECT 'article' AS name, 'BasicArticleFormatter' AS formatter_type, NULL AS format_data", null);
		format.moveToFirst();
		try {
			AbstractFormatter.createFormatterFromClassname("BasicArticleFormatter", format, null);
			fail();
		} catch (DataObjectException e) {
			assertTrue(e.getCause() instanceof NullPointerException);
		}
		format.close();
		db.close();
		// These fields are read after the cursor was closed, so the constructor must have copied
		// the values out; imageCaption and duration keep their defaults of "" and 0.
		assertEquals(102, detail.pk);
		assertEquals("", detail.imageCaption);
		assertEquals(0, detail.duration);
	}

	@Test
	public void aResolveInfoWhoseLabelCannotBeFoundIsNamedByItsApp() {
		ResolveInfo info = new ResolveInfo();
		// Only labelRes names the label, with no non-localized label set; the expected result is
		// the application's own label.
		info.labelRes = 0x7f0fffff;
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = app.getPackageName();
		info.activityInfo.applicationInfo = app.getApplicationInfo();
		PackageManager pm = app.getPackageManager();
		assertEquals(pm.getApplicationLabel(app.getApplicationInfo()).toString(), ContentItemDetailActivity.getLabelForResolveInfo(info, pm));
	}

	@Test
	public void aFlipStartedBeforeTheLastOneEndedStillEndsWithItsOwnView() throws Exception {
		ViewFlipper flipper = new ViewFlipper(app);
		View first = new View(app), second = new View(app), third = new View(app);
		// The id set on the first view later has to be found on the view that is shown last.
		first.setId(7);
		flipper.addView(first);
		// Puts the flipper in an activity's content view so the flips run on attached views.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(flipper);
		final ArrayList<View> done = new ArrayList<View>();
		ViewFlipperAnimator animator = new ViewFlipperAnimator(new ViewFlipperAnimator.OnFlipDoneListener() {
			public void onFlipDone(View newView) {
				done.add(newView);
			}
		});
		animator.flipView(flipper, second, first, true);
		// Each flip ends on its own timer thread; the second starts well inside the first's 310 ms,
		// yet late enough that the two timers fire in order.
		Thread.sleep(150);
		// The second flip starts while the first is still running, with second now being the view
		// that leaves.
		animator.flipView(flipper, third, second, true);
		for (int i = 0; i < 100 && done.size() < 2; i++) {
			tick();
		}
		// The listener got each flip's own new view, in start order, and in the end the flipper
		// holds only the third view, which carries the id 7.
		assertEquals(Arrays.asList(second, third), done);
		assertEquals(1, flipper.getChildCount());
		assertSame(third, flipper.getChildAt(0));
		assertEquals(7, third.getId());
	}
}
