/*
 * Robolectric tests for MainActivity, the home screen. They cover the first-run dialog, carousel
 * navigation and its remembered position, the search button and settings menu, the had-my-baby
 * dialog, the home ad, the gallery drawer, and the rebuild after a child is removed. setUp starts
 * the stub server that answers ad requests and installs the app. It also gives AdManager a user
 * agent from a WebView and clears the carousel's static image cache. Finally it marks the first
 * run as done, so the dialog appears only where a test asks for it. Native graphics mode gives
 * real bitmap pixels for the card colour checks.
 */
package com.renravel.parenting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ListView;

import com.renravel.adslib.AdManager;
import com.renravel.parenting.adapters.CarouselAdapter;
import com.renravel.parenting.data.Child;
import com.renravel.parenting.data.DataHelper;
import com.renravel.parenting.utilities.FirstRunDialog;
import com.renravel.zgallery.ZGallery;

import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {

	private Parenting app;
	private DataHelper data;

	@Before
	public void setUp() throws Exception {
		// Later checks read the recorded requests, such as /ads/home, from this server.
		StubServer.start();
		app = ParentingData.install();
		data = DataHelper.getInstance(app);
		AdManager.getInstance().setUserAgent(new WebView(app));
		// The map is set through a static method, so it is reset before each test rather than
		// carried over from an earlier test's activity.
		CarouselAdapter.setImageCacheMap(null);
		firstRun(false);
	}

	private void firstRun(boolean first) {
		// commit() writes synchronously, so the flag is stored before the activity is built and
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PrefFirstTimeRun", first).commit();
	}

	private boolean isFirstRun() {
		// A missing key counts as a first run.
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PrefFirstTimeRun", true);
	}

	private MainActivity home() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/**
	 * Idles first so that posted clicks have started their activity. Returns the short class name,
	 * relative to the package and so with a leading dot, or null if nothing was started.
	 */
	private static String next(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getShortClassName();
	}

	/**
	 * An expected child: the birthday is 60 days ahead, the pregnancy flag is set and a content
	 * photo URI is attached.
	 */
	private Child unborn() {
		Child child = new Child();
		child.setBirthday(new Date(System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000));
		child.setPregnancy(true);
		child.setPhoto(Uri.parse("content://photo"));
		child.setId(data.insertChild(child));
		return child;
	}

	/**
	 * Builds a fresh card view for the position and reads pixel (230, 90) of its bitmap
	 * background. The card must have a BitmapDrawable background at least 231 by 91 pixels. The
	 * mask drops alpha, so 0xff880e4f becomes 0x880e4f.
	 */
	private static int cardColour(MainActivity main, int position) {
		Gallery carousel = (Gallery) main.findViewById(R.id.mainNavGallery);
		View card = carousel.getAdapter().getView(position, null, carousel);
		return ((BitmapDrawable) card.getBackground()).getBitmap().getPixel(230, 90) & 0xffffff;
	}

	@Test
	public void firstRunDialogShowsOnceAndEitherAnswerClearsIt() {
		firstRun(true);
		MainActivity main = home();
		FirstRunDialog dialog = (FirstRunDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// While the dialog shows, the carousel has no adapter, the search button is invisible and
		// the ad is gone.
		assertNull(((Gallery) main.findViewById(R.id.mainNavGallery)).getAdapter());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.searchButton).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.imageAd).getVisibility());

		// No thanks closes the dialog, builds the nine-card carousel, shows search and the ad, and
		// clears the flag.
		dialog.findViewById(R.id.dlgFirstTimeNoThanks).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(9, ((Gallery) main.findViewById(R.id.mainNavGallery)).getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.searchButton).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageAd).getVisibility());
		assertFalse(isFirstRun());
		// A second start after the flag is cleared adds no new shown dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		home();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		firstRun(true);
		main = home();
		// Customize also clears the flag, and it opens the child screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.dlgFirstTimeCustomize).performClick();
		assertEquals(".ManageChildActivity", next(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.imageAd).getVisibility());
		assertFalse(isFirstRun());

		// back leaves the app, and the question stays for the next start
		firstRun(true);
		main = home();
		ShadowDialog.getLatestDialog().onBackPressed();
		assertTrue(main.isFinishing());
		assertTrue(isFirstRun());
	}

	@Test
	public void carouselCardOpensItsSectionAndItsPositionIsKept() {
		MainActivity main = home();
		Gallery carousel = (Gallery) main.findViewById(R.id.mainNavGallery);
		CarouselAdapter cards = (CarouselAdapter) carousel.getAdapter();
		// Joins each card's key with a trailing space, which the expected string also ends with.
		String keys = "";
		for (int i = 0; i < cards.getCount(); i++) {
			keys += cards.getItem(i).getAppUniqueKey() + " ";
		}
		assertEquals("ProductRecalls Reference Pregnancy FirstYear SecondYear EarlyYears SchoolYears Blogs Twitter ", keys);
		// The carousel starts on position 5, EarlyYears.
		assertEquals(5, carousel.getSelectedItemPosition());

		// Card 0, ProductRecalls, opens StagesActivity for section 10 with featured article 121.
		carousel.performItemClick(null, 0, 0);
		Intent stages = shadowOf(main).getNextStartedActivity();
		assertEquals(StagesActivity.class.getName(), stages.getComponent().getClassName());
		assertEquals(10, stages.getIntExtra("INTENT_RQST_SECTION_ID", 0));
		assertEquals(121, stages.getIntExtra("INTENT_RQST_FEATURED_ID", 0));
		carousel.performItemClick(null, 6, 6);
		stages = shadowOf(main).getNextStartedActivity();
		assertEquals(6, stages.getIntExtra("INTENT_RQST_SECTION_ID", 0));
		int featured = stages.getIntExtra("INTENT_RQST_FEATURED_ID", 0);
		// For SchoolYears the featured article is picked at random from 111 to 113.
		assertTrue(featured >= 111 && featured <= 113);
		carousel.performItemClick(null, 7, 7);
		assertEquals(".BlogsActivity", next(main));
		carousel.performItemClick(null, 8, 8);
		assertEquals(".TwitterActivity", next(main));

		// without a network Twitter gives the network dialog instead
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clears the active network so the Twitter card finds no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		carousel.performItemClick(null, 8, 8);
		assertNull(next(main));
		assertEquals(app.getString(R.string.network_unavailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// A new home screen opens on position 8, the last card clicked, even though that click was
		// refused for lack of a network.
		assertEquals(8, ((Gallery) home().findViewById(R.id.mainNavGallery)).getSelectedItemPosition());
	}

	@Test
	public void searchButtonAndSettingsMenuOpenTheirScreens() {
		MainActivity main = home();
		main.findViewById(R.id.searchButton).performClick();
		assertEquals(".SearchActivity", next(main));
		// A RoboMenu stands in for the options menu that onCreateOptionsMenu fills.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(app.getString(R.string.settings), menu.findItem(R.id.settings).getTitle());
		// onOptionsItemSelected returns true when the item is handled, and starts the settings
		// screen.
		assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.settings)));
		assertEquals(".SettingsActivity", next(main));
	}

	@Test
	public void hadMyBabyDialogEntersTheUnbornChild() {
		Child child = unborn();
		MainActivity main = home();
		main.findViewById(R.id.mainHadBaby).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.i_had_my_baby), shadowOf(dialog).getMessage());
		// On this dialog the positive button starts nothing.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull(next(main));

		main.findViewById(R.id.mainHadBaby).performClick();
		// The negative button opens ManageChildActivity with the unborn child, matched by id.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent manage = shadowOf(main).getNextStartedActivity();
		assertEquals(ManageChildActivity.class.getName(), manage.getComponent().getClassName());
		assertEquals(child.getId(), ((Child) manage.getSerializableExtra("INTENT_RQST_CHILD")).getId());
	}

	@Test
	public void homeAdShowsAndTheGalleryDrawerOpensOverTheScreen() throws Exception {
		MainActivity main = home();
		View ad = main.findViewById(R.id.imageAd);
		// Polls at most 250 rounds of Start.idle(20) until the ad has been laid out with a height.
		for (int i = 0; i < 250 && ad.getHeight() == 0; i++) {
			Start.idle(20);
		}
		assertEquals(50, ad.getHeight());
		// The most recent home ad request carries section=Home as its first query parameter.
		assertTrue(StubServer.requests("/ads/home").get(StubServer.requests("/ads/home").size() - 1).get("query").startsWith("section=Home&"));

		ZGallery drawer = (ZGallery) main.findViewById(R.id.zgallery);
		ViewGroup screen = (ViewGroup) drawer.getParent();
		// The drawer is the last child of its parent, so it draws over the rest of the screen.
		assertEquals(drawer, screen.getChildAt(screen.getChildCount() - 1));
		// Closed, the drawer is 53 pixels tall.
		assertEquals(53, drawer.getHeight());
		long now = SystemClock.uptimeMillis();
		int[] at = new int[2];
		drawer.getLocationOnScreen(at);
		// Taps at x 160, 20 pixels below the drawer's top on screen.
		drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, at[1] + 20, 0));
		drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 160, at[1] + 20, 0));
		// Gives the opening 1.5 seconds to run, after which the drawer is as tall as its parent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(screen.getHeight(), drawer.getHeight());
	}

	@Test
	public void removingAChildOnItsScreenRebuildsTheHomeScreen() throws Exception {
		unborn();
		MainActivity main = home();
		Object before = ((Gallery) main.findViewById(R.id.mainNavGallery)).getAdapter();
		assertEquals(View.VISIBLE, main.findViewById(R.id.mainHadBaby).getVisibility());
		// While an expected child exists, the Pregnancy card at position 2 samples 0x880e4f. Once
		// the child is removed it samples 0xc2185b.
		assertEquals(0x880e4f, cardColour(main, 2));

		EditChildrenActivity children = Robolectric.buildActivity(EditChildrenActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) children.findViewById(R.id.editChildrenList);
		// The unborn child is the only child, so it is row 0.
		list.getChildAt(0).findViewById(R.id.removeChild).performClick();
		children.findViewById(R.id.editChildrenRemove).performClick();
		// the removal tells the home screen from its background thread
		ManageChildActivityTest.awaitTask();
		shadowOf(Looper.getMainLooper()).idle();
		// A new adapter instance shows that the carousel was rebuilt rather than kept.
		assertNotSame(before, ((Gallery) main.findViewById(R.id.mainNavGallery)).getAdapter());
		assertEquals(View.GONE, main.findViewById(R.id.mainHadBaby).getVisibility());
		assertEquals(0xc2185b, cardColour(main, 2));
	}
}
