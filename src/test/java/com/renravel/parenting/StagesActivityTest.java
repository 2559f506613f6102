/*
 * Robolectric tests of the section list screen: rows with title, date and thumbnail, thumbnails
 * fetched from the stub server, row backgrounds rounded by their place in a group, opening an
 * article and the section search, reference sections grouped by week with a featured article first
 * and an author line drawn from its HTML, failure without a section, and a customized list that
 * opens at a child's month. open looks up the section's primary key by section key through
 * DataHelper and adds the featured id only when one is given. text reads a row's title from a
 * TextView, or from a field named text when the title view is another kind.
 */
package com.renravel.parenting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renravel.parenting.adapters.StagesListAdapter;
import com.renravel.parenting.data.Child;
import com.renravel.parenting.data.DataHelper;
import com.renravel.parenting.data.SectionTitleContentItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StagesActivityTest {

	private Parenting app;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = ParentingData.install();
	}

	static StagesActivity open(String section, Integer featured) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StagesActivity.class);
		// The section key maps to its primary key; EarlyYears gives 5, the id the search button
		// passes on below.
		intent.putExtra(Parenting.INTENT_RQST_SECTION_ID, DataHelper.getInstance(RuntimeEnvironment.getApplication())
				.getContentItemBySection(section).getPrimaryKey());
		if (featured != null) {
			intent.putExtra(Parenting.INTENT_RQST_FEATURED_ID, featured.intValue());
		}
		return Robolectric.buildActivity(StagesActivity.class, intent).setup().get();
	}

	static String text(View row) {
		View title = row.findViewById(R.id.title);
		// Rows whose title view is not a TextView are read through that view's text field.
		return title instanceof TextView ? ((TextView) title).getText().toString()
				: (String) ReflectionHelpers.getField(title, "text");
	}

	private static int background(View row) {
		// The drawable resource the row's background was created from.
		return shadowOf(row.getBackground()).getCreatedFromResId();
	}

	@Test
	public void syncedSectionListsTitleDateAndThumbnailThenOpensAnArticle() throws Exception {
		StagesActivity stages = open("EarlyYears", null);
		ListView list = (ListView) stages.findViewById(R.id.stagesList);
		assertEquals("Early Years", ((TextView) stages.findViewById(R.id.overlayTitle)).getText().toString());
		// Three articles once the footer rows are left out.
		assertEquals(3, list.getAdapter().getCount() - list.getFooterViewsCount());

		View first = list.getChildAt(0);
		assertEquals("Bedtime routines for preschoolers", text(first));
		// Stored seconds times 1000 give Date its milliseconds.
		assertEquals(Parenting.ARTICLE_DATE_FORMAT.format(new Date(1302000000L * 1000)),
				((TextView) first.findViewById(R.id.date)).getText().toString());
		ImageView thumb = (ImageView) first.findViewById(R.id.thumb);
		// Thumbnails load in the background: up to 200 polls of 25 ms, about five seconds, until a
		// bitmap appears.
		for (int i = 0; i < 200 && !(thumb.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The 48-pixel-wide bitmap and the recorded request show the image came from the stub
		// server.
		assertEquals(48, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		assertTrue(StubServer.requests("/images/bedtime.png").size() > 0);
		// The third article has no image, so its thumbnail view is gone.
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.thumb).getVisibility());
		// one group without a heading: rounded top, middle, rounded bottom
		assertEquals(R.drawable.bg_rounded_top, background(first));
		assertEquals(R.drawable.bg_rounded_none, background(list.getChildAt(1)));
		assertEquals(R.drawable.bg_rounded_bottom, background(list.getChildAt(2)));

		// Position 1 is the second article, id 102.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent detail = shadowOf(stages).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(102, detail.getIntExtra(DetailActivity.EXTRA_ARTICLE_ID, 0));
		assertEquals("EarlyYears", detail.getStringExtra("sectionKey"));

		stages.findViewById(R.id.searchButton).performClick();
		Intent search = shadowOf(stages).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(5, search.getIntExtra(Parenting.INTENT_RQST_SECTION_ID, 0));
	}

	@Test
	public void referenceSectionGroupsByWeekWithTheFeaturedArticleFirst() throws Exception {
		StagesActivity stages = open("Pregnancy", 1005);
		ListView list = (ListView) stages.findViewById(R.id.stagesList);
		// The featured heading comes first and the featured article sits alone under it.
		assertEquals("Featured Article", text(list.getChildAt(0)));
		View featured = list.getChildAt(1);
		assertEquals("The mid-pregnancy scan", text(featured));
		// The author line has the form "By" plus first and last name.
		assertTrue(((TextView) featured.findViewById(R.id.author)).getText().toString().matches("By [A-Z][a-z]+ [A-Z][a-z]+"));
		// Alone in its group, the featured row is rounded on all sides.
		assertEquals(R.drawable.bg_rounded_all, background(featured));
		// After the featured group, each week heading leads its articles.
		assertEquals("Week 4", text(list.getChildAt(2)));
		assertEquals("Confirming your pregnancy", text(list.getChildAt(3)));

		list.performItemClick(list.getChildAt(3), 3, 3);
		Intent detail = shadowOf(stages).getNextStartedActivity();
		// Position 3, the first article under Week 4, is article 1001.
		assertEquals(1001, detail.getIntExtra(DetailActivity.EXTRA_ARTICLE_ID, 0));
		assertEquals("Pregnancy", detail.getStringExtra("sectionKey"));

		// other sections stay one list, under an Articles heading after the featured one
		list = (ListView) open("Reference", 1503).findViewById(R.id.stagesList);
		assertEquals("Featured Article", text(list.getChildAt(0)));
		assertEquals("Car seat basics", text(list.getChildAt(1)));
		assertEquals("Articles", text(list.getChildAt(2)));
		assertEquals("Fever guide", text(list.getChildAt(3)));
		// a heading redrawn on scrolling back up leaves the last row under its own heading
		list.getAdapter().getView(0, null, list);
		// Rows 3 to 6 sit under the Articles heading at 2, so row 6 is the group's last and keeps
		// bg_rounded_bottom.
		assertEquals(R.drawable.bg_rounded_bottom, background(list.getAdapter().getView(6, null, list)));

		// of two italic paragraphs, the last one names the author
		SQLiteDatabase refDb = SQLiteDatabase.openDatabase(ParentingData.referenceDb().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		refDb.execSQL("UPDATE content_item_details SET html_fragment = '<p><i>Scan at 20 weeks</i></p><p>It checks growth.</p><p><i>Lena Brooks</i></p>' WHERE id = 1005");
		// Closed before the screen is opened again, which reads the rewritten row.
		refDb.close();
		featured = ((ListView) open("Pregnancy", 1005).findViewById(R.id.stagesList)).getChildAt(1);
		assertEquals("By Lena Brooks", ((TextView) featured.findViewById(R.id.author)).getText().toString());
	}

	@Test(expected = RuntimeException.class)
	public void startingWithoutASectionFails() {
		// No section id extra, so the screen's setup throws.
		Robolectric.buildActivity(StagesActivity.class).setup();
	}

	@Test
	public void customizedListOpensAtTheChildsMonthUnlessCustomizingIsOff() throws Exception {
		Child child = new Child();
		// 100 days is 8,640,000,000 ms; the L suffix keeps the product in long, since it passes
		// int's limit of about 2.1 billion.
		child.setBirthday(new Date(System.currentTimeMillis() - 100L * 24 * 60 * 60 * 1000));
		DataHelper.getInstance(app).insertChild(child);

		ListView list = (ListView) open("FirstYear", null).findViewById(R.id.stagesList);
		// The ListView wraps its adapter in a HeaderViewListAdapter to add footers, so it is
		// unwrapped to reach the marked position.
		int marked = ((StagesListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getViewPosition();
		SectionTitleContentItem title = (SectionTitleContentItem) list.getItemAtPosition(marked);
		assertTrue(marked > 0);
		// The marked row is the heading named after the child's age in months.
		assertEquals("Month " + child.getAgeInMonths(), title.getTitle());
		// The list opens scrolled to that heading.
		assertEquals(marked, list.getFirstVisiblePosition());

		Parenting.setCustomizeArticles(app, false);
		list = (ListView) open("FirstYear", null).findViewById(R.id.stagesList);
		// With customizing off, the list opens at the top.
		assertEquals(0, list.getFirstVisiblePosition());
	}
}
