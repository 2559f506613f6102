/*
 * Checks DataHelper against the fixture data that ParentingData.install() puts in place before
 * each test, with the app it returns as context. The helpers insert children whose birthdays lie a
 * given number of days from now, and map an app section key to its item in the reference database.
 * The stage lists that come back are runs of one title row followed by its article rows, and the
 * tests walk them in that shape. The tests also cover which article is featured, how ages are
 * worked out, which child is first unborn, storing children, and search.
 */
package com.renravel.parenting.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.renravel.parenting.Parenting;
import com.renravel.parenting.ParentingData;
import com.renravel.woven.ContentItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

	/**
	 * One day in milliseconds (86,400,000). The 24L makes the whole product a long, and so is any
	 * multiple taken from it.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private Parenting app;
	private DataHelper data;

	@Before
	public void setUp() throws Exception {
		app = ParentingData.install();
		data = DataHelper.getInstance(app);
	}

	/**
	 * The birthday is now plus daysFromNow days, so a negative value is a past birth and a
	 * positive one a due date. The id that insertChild returns is set on the object so it can be
	 * compared with the rows read back later.
	 */
	private Child child(String name, long daysFromNow, boolean pregnancy) {
		Child child = new Child();
		child.setName(name);
		child.setBirthday(new Date(System.currentTimeMillis() + daysFromNow * DAY));
		child.setPregnancy(pregnancy);
		child.setId(data.insertChild(child));
		return child;
	}

	/**
	 * Turns an app section key into the matching reference section in two steps: first the app's
	 * content item for the key, then the reference item that belongs to it.
	 */
	private ContentItem referenceSection(String key) {
		return data.getReferenceContentItemBySection(data.getContentItemBySection(key));
	}

	/** The title of the bucket marked for the child, after checking each title counts its rows. */
	private String checkGroupsAndFindMarked(ArrayList<ContentItem> list, String format) {
		String marked = null;
		// A title is followed by exactly getResultCount() reference rows, so i jumps by count + 1
		// to reach the next title. For example, a title with one row at index 0 puts the next
		// title at index 2. If several titles are marked, the last one wins; if none is, the
		// result is null.
		for (int i = 0; i < list.size(); ) {
			SectionTitleContentItem title = (SectionTitleContentItem) list.get(i);
			// The format becomes a regex, so "Week %d" only accepts titles such as "Week 4".
			assertTrue(title.getTitle().matches(format.replace("%d", "\\d+")));
			if (title.isCustomizedPosition()) {
				marked = title.getTitle();
			}
			for (int j = 1; j <= title.getResultCount(); j++) {
				assertTrue(list.get(i + j) instanceof ReferenceContentItem);
			}
			i += title.getResultCount() + 1;
		}
		return marked;
	}

	@Test
	public void stageListsGroupByWeekOrMonthAndMarkTheChildsBucket() {
		// One child is due twelve weeks from now and the other was born 100 days ago, so each
		// stage list has a bucket to mark.
		Child unborn = child("Bean", 12 * 7, true);
		Child baby = child("Ada", -100, false);

		ArrayList<ContentItem> weeks = data.getReferenceContentItemsByParent(referenceSection("Pregnancy"), null);
		assertEquals("Week 4", weeks.get(0).getTitle());
		assertEquals(13 + 13, weeks.size());
		// The marked bucket is the week of pregnancy the unborn child is in now.
		assertEquals(String.format("Week %d", unborn.getPregnancyAgeInWeeks()), checkGroupsAndFindMarked(weeks, "Week %d"));

		ArrayList<ContentItem> months = data.getReferenceContentItemsByParent(referenceSection("FirstYear"), null);
		assertEquals(12 + 12, months.size());
		assertEquals(String.format("Month %d", baby.getAgeInMonths()), checkGroupsAndFindMarked(months, "Month %d"));
		// SecondYear carries on the month count from FirstYear and starts at "Month 13".
		assertEquals("Month 13", data.getReferenceContentItemsByParent(referenceSection("SecondYear"), null).get(0).getTitle());

		// The featured article heads the list; a flat section then heads its rows "Articles".
		ContentItem featured = weeks.get(1);
		// When a featured item is passed in, the list opens with a "Featured Article" title and
		// that item, and only then comes the "Articles" group.
		ArrayList<ContentItem> withFeatured = data.getReferenceContentItemsByParent(referenceSection("Reference"), featured);
		assertEquals("Featured Article", withFeatured.get(0).getTitle());
		assertEquals(featured, withFeatured.get(1));
		assertEquals("Articles", withFeatured.get(2).getTitle());
		assertEquals(4, ((SectionTitleContentItem) withFeatured.get(2)).getResultCount());
	}

	@Test
	public void featuredArticleComesFromTheMonthTheListMarksForTheChildWhenCustomizing() {
		child("Ada", -102, false);
		child("Bo", -170, false);
		ContentItem firstYear = data.getContentItemBySection("FirstYear");
		String marked = checkGroupsAndFindMarked(data.getReferenceContentItemsByParent(referenceSection("FirstYear"), null), "Month %d");
		// The month number is read back out of the marked title, for example "Month 4" gives 4.
		int month = Integer.parseInt(marked.substring("Month ".length()));
		int days = Integer.parseInt(data.getRandomArticleForSection(firstYear).getExtraData().trim());
		// Month m covers the days from (m - 1) * 31 to m * 31, both ends included. Month 4, for
		// example, takes articles whose extra_data is between 93 and 124 days.
		assertTrue(days >= (month - 1) * 31 && days <= month * 31);

		// A synced section features one of its own articles; recalls feature their first one.
		assertEquals(5, data.getRandomArticleForSection(data.getContentItemBySection("EarlyYears")).getParentFk());
		assertEquals("Crib recalled for loose slats", data.getFirstArticleForSection(data.getContentItemBySection("ProductRecalls")).getTitle());
		// A section with nothing to feature returns null instead of an article.
		assertNull(data.getRandomArticleForSection(data.getContentItemBySection("Twitter")));
		// an item with nothing synced under it and no reference item has no article to feature
		assertNull(data.getRandomArticleForSection(data.getContentItemBySection("about_partner")));
	}

	@Test
	public void boundaryArticleIsInOneMonthAndAnEmptyMonthFeaturesFromTheWholeStage() {
		// The reference database is opened read-write on disk so two articles can be given new day
		// values: 62 lies exactly on the edge between months 2 and 3.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ParentingData.referenceDb().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE content_items SET extra_data = '62' WHERE id = 1103");
		db.execSQL("UPDATE content_items SET extra_data = '150' WHERE id = 1104");
		db.close();
		// The list is one entry shorter than the 12 + 12 seen before, so the edge article lands in
		// only one month.
		assertEquals(11 + 12, data.getReferenceContentItemsByParent(referenceSection("FirstYear"), null).size());

		child("Ada", -100, false);
		// The child is 100 days old, and the month that covers that age now has no articles, so
		// the pick has to come from the stage as a whole.
		assertEquals(3, data.getRandomArticleForSection(data.getContentItemBySection("FirstYear")).getParentFk());
	}

	@Test
	public void ageInMonthsIsTheMonthOfLifeTheChildIsIn() {
		// Age counts the month of life, starting at 1. A birthday exactly one month ago is month
		// 2; one year ago plus one day is still month 12.
		assertEquals(2, born(Calendar.MONTH, -1, 0).getAgeInMonths());
		assertEquals(12, born(Calendar.YEAR, -1, 1).getAgeInMonths());
	}

	/**
	 * Only builds the child with a birthday from calendar arithmetic; nothing is stored, so no id
	 * is set.
	 */
	private static Child born(int field, int amount, int days) {
		Calendar birthday = Calendar.getInstance();
		birthday.add(field, amount);
		birthday.add(Calendar.DAY_OF_MONTH, days);
		Child child = new Child();
		child.setBirthday(birthday.getTime());
		return child;
	}

	@Test
	public void firstUnbornChildIsTheEarliestDueDate() {
		assertNull(data.selectFirstUnbornChild());
		child("Born", -400, false);
		child("Later", 90, true);
		child("Sooner", 30, false);
		// "Sooner" wins even though its pregnancy flag is false: the earliest future birthday
		// decides, and a past birthday never counts.
		assertEquals("Sooner", data.selectFirstUnbornChild().getName());
	}

	@Test
	public void childrenAreInsertedUpdatedAndDeleted() {
		Child ada = child("Ada", -30, false);
		Child bean = child("Bean", 60, true);
		// Ids grow in the order children are inserted.
		assertTrue(bean.getId() > ada.getId());

		ada.setName(null);
		ada.setPhoto(Uri.parse("file:///photo"));
		// an afternoon birth time keeps its hour
		Calendar afternoon = Calendar.getInstance();
		afternoon.set(2020, Calendar.MAY, 1, 15, 30, 0);
		afternoon.set(Calendar.MILLISECOND, 0);
		ada.setBirthday(afternoon.getTime());
		data.updateChild(ada);
		ArrayList<Child> all = data.selectAllChildren();
		assertEquals(2, all.size());
		bean.setName("Beanie");
		// bean is renamed only after the select, and the set lookup still finds it among the
		// stored rows.
		assertTrue(new HashSet<Child>(all).contains(bean));
		// A null name, the exact afternoon time and the photo URI all come back unchanged from the
		// database.
		assertNull(all.get(0).getName());
		assertEquals(afternoon.getTime(), all.get(0).getBirthday());
		assertEquals("file:///photo", all.get(0).getPhoto().toString());
		assertTrue(all.get(1).isPregnancy());

		data.deleteChild(ada);
		assertEquals(bean, data.selectAllChildren().get(0));
		data.deleteAllChildren();
		assertTrue(data.selectAllChildren().isEmpty());
	}

	/**
	 * Each item is written as "key title|", so an expected string lists the results in order.
	 */
	private String titles(ArrayList<ContentItem> items) {
		StringBuilder text = new StringBuilder();
		for (ContentItem item : items) {
			text.append(item.getPrimaryKey()).append(' ').append(item.getTitle()).append('|');
		}
		return text.toString();
	}

	@Test
	public void searchFindsArticlesWithAndWithoutASection() {
		// The % signs are SQL LIKE wildcards around the term.
		assertEquals("101 Bedtime routines for preschoolers|152 Sleep training, gently|",
				titles(data.getContentItemsBySearchTermUnified("%sleep%", null)));
		assertEquals("101 Bedtime routines for preschoolers|",
				titles(data.getContentItemsBySearchTermUnified("%sleep%", data.getContentItemBySection("EarlyYears"))));
		assertEquals("152 Sleep training, gently|",
				titles(data.getContentItemsBySearchTermUnified("%sleep%", data.getContentItemBySection("ParentingPost"))));

		assertEquals("1009 Sleep in late pregnancy|1104 Sleep through the night|",
				titles(data.getReferenceContentItemsBySearchTermUnified("%sleep%", null)));
		// The term is in capitals and still matches, so the match ignores case.
		assertEquals("1104 Sleep through the night|",
				titles(data.getReferenceContentItemsBySearchTermUnified("%SLEEP%", data.getContentItemBySection("FirstYear"))));
		// Search results come back flat, with no title rows between them.
		assertFalse(data.getReferenceContentItemsBySearchTermUnified("%sleep%", null).get(0) instanceof SectionTitleContentItem);

		// the root item has no detail page and is no result; articles that name it still are
		assertEquals("152 Sleep training, gently|151 Why toddlers say no|", titles(data.getContentItemsBySearchTermUnified("%parenting%", null)));
		assertEquals("", titles(data.getReferenceContentItemsBySearchTermUnified("%parenting%", null)));
	}
}
