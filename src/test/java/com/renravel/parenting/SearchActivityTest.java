/*
 * Robolectric tests of the search screen: search across all articles or within one section, result
 * lists grouped under heading rows with rounded backgrounds, paging from a result into the detail
 * screen, the no-results dialog, and cancelling by BACK or by the screen going away. Searches run
 * off the main thread, so the tests start one through the button or the keyboard action and then
 * poll with awaitTitles. awaitTitles sleeps 10 ms and idles the main looper up to 500 times, about
 * five seconds, until the list has an adapter and the progress overlay is no longer visible. It
 * then returns the title of every non-footer item, heading rows included, which is why expected
 * lists mix headings such as "Recent Articles" with article titles.
 */
package com.renravel.parenting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renravel.woven.ContentItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Before
	public void setUp() throws Exception {
		ParentingData.install();
	}

	/**
	 * A null section leaves the extra off, which makes the screen search all articles.
	 */
	private static SearchActivity open(Integer sectionId) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (sectionId != null) {
			intent.putExtra(Parenting.INTENT_RQST_SECTION_ID, sectionId.intValue());
		}
		// setup runs create, start, postCreate, resume and visible, so the returned screen is
		// fully shown.
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	private static String text(SearchActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean keyboardShown(SearchActivity activity) {
		// Robolectric's shadow input method manager tracks soft-input visibility from show and
		// hide calls.
		return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	/** Types the term and starts the search from the IME's Search action. */
	static void searchFromKeyboard(SearchActivity activity, String term) {
		EditText input = (EditText) activity.findViewById(R.id.searchInput);
		input.setText(term);
		// onEditorAction fires the field's editor action listener as the keyboard's Search key
		// would.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/**
	 * Idles the main looper until SearchTask, on its own thread, has delivered the results and the
	 * progress overlay is hidden.
	 */
	static List<String> awaitTitles(SearchActivity activity) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(R.id.searchResultsList);
		View progress = activity.findViewById(R.id.searchProgressOverlay);
		// Stops once the adapter is set and the overlay has left VISIBLE, or after 500 rounds of
		// 10 ms.
		for (int i = 0; i < 500 && (list.getAdapter() == null || progress.getVisibility() == View.VISIBLE); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListAdapter adapter = list.getAdapter();
		List<String> titles = new ArrayList<String>();
		// Footer rows sit after all items, so subtracting their count leaves only the ContentItem
		// rows.
		for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			titles.add(((ContentItem) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void searchAllListsRecentThenReferenceMatches() throws Exception {
		SearchActivity activity = open(null);
		assertEquals("Search all articles", text(activity, R.id.overlayTitle));
		// The keyboard opens with the screen.
		assertTrue(keyboardShown(activity));

		((EditText) activity.findViewById(R.id.searchInput)).setText("crib");
		activity.findViewById(R.id.searchButton).performClick();
		View progress = activity.findViewById(R.id.searchProgressOverlay);
		ListView list = (ListView) activity.findViewById(R.id.searchResultsList);
		// Right after the click the search is still running: overlay shown, no adapter yet,
		// keyboard hidden.
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertNull(list.getAdapter());
		assertFalse(keyboardShown(activity));

		// subtitle and title, html fragment; excerpt in the reference database
		assertEquals(Arrays.asList("Recent Articles", "Crib recalled for loose slats", "Sleep training, gently",
				"Reference", "Moving to a toddler bed"), awaitTitles(activity));
		assertEquals(View.GONE, progress.getVisibility());
		// Once results arrive, the overlay title names the term.
		assertEquals("Articles relating to crib", text(activity, R.id.overlayTitle));

		// Each group's rows are rounded by their place under its title: top, bottom; one alone: all.
		shadowOf(Looper.getMainLooper()).idle();
		// Child 0 is the Recent heading, children 1 and 2 its two articles, child 3 the Reference
		// heading and child 4 its only article.
		assertEquals(R.drawable.bg_rounded_top, shadowOf(list.getChildAt(1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.bg_rounded_bottom, shadowOf(list.getChildAt(2).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.bg_rounded_all, shadowOf(list.getChildAt(4).getBackground()).getCreatedFromResId());
		// a heading redrawn on scrolling back up leaves the rows under later headings as they were
		list.getAdapter().getView(0, null, list);
		// Row 4 built afresh after heading 0 still gets bg_rounded_all.
		assertEquals(R.drawable.bg_rounded_all, shadowOf(list.getAdapter().getView(4, null, list).getBackground()).getCreatedFromResId());
		// The stored timestamp is in seconds, so it is multiplied by 1000 for Date's milliseconds.
		assertEquals(Parenting.ARTICLE_DATE_FORMAT.format(new Date(1303000000L * 1000)),
				((TextView) list.getChildAt(1).findViewById(R.id.date)).getText().toString());
	}

	@Test
	public void sectionSearchKeepsToTheSectionAndGroupsBlogs() throws Exception {
		SearchActivity activity = open(6);
		// Section 6 puts its name in the overlay title.
		assertEquals("Search School Years", text(activity, R.id.overlayTitle));
		searchFromKeyboard(activity, "time");
		assertEquals(Arrays.asList("Recent Articles", "Screen time rules", "Reference", "Homework habits"),
				awaitTitles(activity));
		// searched again, and typed on before the results came: one footer, the title names the searched term
		searchFromKeyboard(activity, "time");
		((EditText) activity.findViewById(R.id.searchInput)).setText("timetable");
		// Four titles: the two searches yield one result list, not a doubled one.
		assertEquals(4, awaitTitles(activity).size());
		assertEquals(1, ((ListView) activity.findViewById(R.id.searchResultsList)).getFooterViewsCount());
		assertEquals("Articles relating to time", text(activity, R.id.overlayTitle));

		SearchActivity blogs = open(8);
		// In the blog section, each blog's name heads its own group instead of Recent and
		// Reference.
		assertEquals("Search Blogs", text(blogs, R.id.overlayTitle));
		searchFromKeyboard(blogs, "kids");
		assertEquals(Arrays.asList("Show and Tell", "Our first camping trip",
				"Pop Culture", "Family movie night picks", "Songs kids love"), awaitTitles(blogs));
	}

	@Test
	public void resultTapOpensDetailPagingThroughResults() throws Exception {
		SearchActivity activity = open(null);
		searchFromKeyboard(activity, "crib");
		awaitTitles(activity);
		((ListView) activity.findViewById(R.id.searchResultsList)).performItemClick(null, 2, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(152, started.getIntExtra(DetailActivity.EXTRA_ARTICLE_ID, 0));
		// The term travels on so the detail screen can title itself after it.
		assertEquals("crib", started.getStringExtra(DetailActivity.EXTRA_SEARCH_TERM));

		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, started).setup().get();
		assertEquals("Articles relating to crib", ((TextView) detail.findViewById(R.id.overlayTitle)).getText().toString());
		assertTrue(page(detail).contains("Move your chair a little further from the crib"));
		// The next page is the reference result: title rows are not pages.
		detail.onSwipeLeft();
		// From "Sleep training, gently" the next page skips the Reference heading at position 3
		// and lands on the article at 4.
		assertTrue(page(detail).contains("Moving to a toddler bed"));
	}

	private static String page(DetailActivity detail) {
		ViewFlipper flipper = (ViewFlipper) detail.findViewById(R.id.detailFlipper);
		// The WebView now shown by the flipper, and the HTML last loaded into it.
		return shadowOf((WebView) flipper.getCurrentView()).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void noResultsOffersToSearchTheSectionAgain() throws Exception {
		SearchActivity activity = open(6);
		searchFromKeyboard(activity, "zebra");
		// An empty list with the overlay hidden means the search finished with nothing found.
		assertEquals(Arrays.asList(), awaitTitles(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.searchProgressOverlay).getVisibility());

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("No articles were found.", shadowOf(dialog).getMessage().toString());
		// The positive button restarts the search in the same section.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent again = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(6, again.getIntExtra(Parenting.INTENT_RQST_SECTION_ID, 0));
		// Exactly CLEAR_TOP and no other flag, so the restarted search replaces this screen in the
		// task.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, again.getFlags());
	}

	@Test
	public void backWhileSearchingCancelsItAndHidesTheKeyboard() throws Exception {
		SearchActivity activity = open(null);
		EditText input = (EditText) activity.findViewById(R.id.searchInput);
		searchFromKeyboard(activity, "crib");
		input.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is shown on purpose so the BACK handling below must also hide it.
		imm.showSoftInput(input, 0);

		// The layout takes BACK before the keyboard does; the activity acts on its release.
		View decor = activity.getWindow().getDecorView();
		// The key press is consumed but only its release finishes the screen.
		assertTrue(decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertFalse(keyboardShown(activity));

		ListView list = (ListView) activity.findViewById(R.id.searchResultsList);
		// About half a second of idling gives a live search time to deliver; an adapter still null
		// then means it was cancelled.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(list.getAdapter());
	}

	@Test
	public void aScreenGoneWhileSearchingGetsNoResultsOrDialog() throws Exception {
		ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		searchFromKeyboard(screen.get(), "zebra");
		// The screen is torn down while its search is still running.
		screen.pause().stop().destroy();
		for (int i = 0; i < 50; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(((ListView) screen.get().findViewById(R.id.searchResultsList)).getAdapter());
		// The same term gives the no-results dialog in a section search, yet a destroyed screen
		// shows none.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
