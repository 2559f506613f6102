/*
 * Robolectric tests for the children-editing list screen. Each test seeds children through
 * DataHelper, registering a birthday alarm for each one, then opens the screen and works its rows.
 * The tests cover the edit and add clicks, the mark, cancel and remove flow, and the
 * customize-articles check box in the footer row. Removal runs as a background task, which
 * ManageChildActivityTest.awaitTask waits out. The shared Updates counter is registered with
 * EditChildrenActivity for the length of each test and counts change notifications.
 */
package com.renravel.parenting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.renravel.parenting.data.Child;
import com.renravel.parenting.data.DataHelper;
import com.renravel.parenting.utilities.BirthdayNotifyManager;
import com.renravel.woven.ContentItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EditChildrenActivityTest {

	/**
	 * Kept as a long so that daysAgo * DAY is computed in long. As an int product, 400 days would
	 * be 34,560,000,000 ms and overflow.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private Parenting app;
	private DataHelper data;
	/**
	 * A new counter is made for each test instance, so each test starts from zero.
	 */
	private final ManageChildActivityTest.Updates updates = new ManageChildActivityTest.Updates();

	@Before
	public void setUp() throws Exception {
		app = ParentingData.install();
		data = DataHelper.getInstance(app);
		// The listener is registered through a static method, so it outlives the screen. tearDown
		// must remove it, or it would keep counting in later tests.
		EditChildrenActivity.addListener(updates);
	}

	@After
	public void tearDown() {
		EditChildrenActivity.removeListener(updates);
	}

	/**
	 * Inserts a child whose birthday is daysAgo days before now and stores the id returned by
	 * insertChild. It then registers a birthday receiver for the last child in selectAllChildren,
	 * which the tests take to be the one just inserted. A null name is allowed and is used for the
	 * unnamed row.
	 */
	private Child child(String name, long daysAgo) {
		Child child = new Child();
		child.setName(name);
		child.setBirthday(new Date(System.currentTimeMillis() - daysAgo * DAY));
		child.setId(data.insertChild(child));
		BirthdayNotifyManager.registerBirthdayReciever(app, data.selectAllChildren().get(data.selectAllChildren().size() - 1));
		return child;
	}

	/**
	 * setup() takes the activity through create, start, resume and visible. Idling the main looper
	 * then runs any work the screen posted, so the list rows exist before they are read.
	 */
	private ListView open() {
		EditChildrenActivity screen = Robolectric.buildActivity(EditChildrenActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) screen.findViewById(R.id.editChildrenList);
	}

	/**
	 * Reads the text of the TextView with that id inside one list row.
	 */
	private String text(ViewGroup row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listEditsAddsMarksRemovesAndCancels() throws Exception {
		Child ada = child("Ada", 400);
		Child unnamed = child(null, 30);
		ListView list = open();
		View controls = ((View) list.getParent()).findViewById(R.id.removeControls);
		// Two children plus two more rows give four: Ada, the unnamed child, the add row at index
		// 2 and the footer at index 3.
		assertEquals(4, list.getChildCount());
		assertEquals("Ada", text((ViewGroup) list.getChildAt(0), R.id.childName));
		// A child with no name shows its formatted birthday in the name field instead.
		assertEquals(Parenting.ARTICLE_DATE_FORMAT.format(unnamed.getBirthday()), text((ViewGroup) list.getChildAt(1), R.id.childName));
		// The remove controls stay hidden until at least one row's check box is marked.
		assertEquals(View.GONE, controls.getVisibility());

		// An item click on a child row starts the edit screen, with that child carried as a
		// serializable extra.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(ManageChildActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("Ada", ((Child) edit.getSerializableExtra(Parenting.INTENT_RQST_CHILD)).getName());
		// The add row reacts to its own click rather than to an item click, and starts the add
		// screen with no extras at all.
		list.getChildAt(2).performClick();
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals(ManageChildActivity.class.getName(), add.getComponent().getClassName());
		assertNull(add.getExtras());

		// Cancel unmarks.
		list.getChildAt(0).findViewById(R.id.removeChild).performClick();
		assertEquals(View.VISIBLE, controls.getVisibility());
		controls.findViewById(R.id.editChildrenCancel).performClick();
		// Lets any work posted by the cancel run before the controls and the check box are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, controls.getVisibility());
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.removeChild)).isChecked());

		// Marks the unnamed child at row 1, so that only it is removed.
		list.getChildAt(1).findViewById(R.id.removeChild).performClick();
		controls.findViewById(R.id.editChildrenRemove).performClick();
		// awaitTask returns the progress dialog's message, which shows that the remove task is the
		// one that ran.
		assertEquals(app.getString(R.string.removing), ManageChildActivityTest.awaitTask());
		// One removal gives exactly one notification.
		assertEquals(1, updates.count);
		assertEquals(1, data.selectAllChildren().size());
		assertEquals(ada, data.selectAllChildren().get(0));
		// Alarms are matched by request code equal to the child id. The removed child has none
		// left, while Ada keeps her one.
		assertTrue(ManageChildActivityTest.alarmsOf(unnamed).isEmpty());
		assertEquals(1, ManageChildActivityTest.alarmsOf(ada).size());
		assertEquals(View.GONE, controls.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		// After the rebuild the list holds Ada, the add row and the footer.
		assertEquals(3, list.getChildCount());
		assertEquals("Ada", text((ViewGroup) list.getChildAt(0), R.id.childName));
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.removeChild)).isChecked());
	}

	@Test
	public void customizeCheckBoxTurnsThePreferenceAndFeaturedArticlesFollowIt() throws Exception {
		Child baby = child("Ada", 170);
		ListView list = open();
		// With one child, the rows are the child, the add row and then the footer at index 2.
		ViewGroup footer = (ViewGroup) list.getChildAt(2);
		CheckBox box = (CheckBox) footer.findViewById(R.id.customizeArticlesCheckBox);
		assertEquals(app.getString(R.string.customize_articles), text(footer, R.id.customizeArticlesText));
		// The preference starts out checked, so articles are customized by default here.
		assertTrue(box.isChecked());
		// a tap on the row beside the check box opens nothing
		long now = SystemClock.uptimeMillis();
		// The touch lands one pixel inside the footer's right edge, at mid-height.
		float x = footer.getRight() - 1, y = (footer.getTop() + footer.getBottom()) / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idles a full second so that any delayed click or long-press handling has had its chance
		// before the assert.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(box.isChecked());

		// getExtraData holds an article's day count. A draw falls outside when it lies before
		// (months - 1) * 31 or after months * 31. For example, if getAgeInMonths gives 5, the
		// accepted window is 124 to 155 days.
		ContentItem firstYear = data.getContentItemBySection("FirstYear");
		int outside = 0;
		for (int i = 0; i < 40; i++) {
			int days = Integer.parseInt(data.getRandomArticleForSection(firstYear).getExtraData().trim());
			outside += days < (baby.getAgeInMonths() - 1) * 31 || days > baby.getAgeInMonths() * 31 ? 1 : 0;
		}
		// While customization is on, all 40 random draws lie inside the baby's window.
		assertEquals(0, outside);

		// outside is not reset here, but it was 0 before this point. So any count above zero comes
		// only from the 40 draws made with customization off.
		box.performClick();
		assertFalse(Parenting.isCustomizeArticles(app));
		for (int i = 0; i < 40; i++) {
			int days = Integer.parseInt(data.getRandomArticleForSection(firstYear).getExtraData().trim());
			outside += days < (baby.getAgeInMonths() - 1) * 31 || days > baby.getAgeInMonths() * 31 ? 1 : 0;
		}
		assertTrue(outside > 0);
		// Checks the box again so the preference is left on, and confirms that a click switches it
		// back.
		box.performClick();
		assertTrue(Parenting.isCustomizeArticles(app));

		// Two children: the label speaks of children.
		child("Bo", 20);
		// The reopened list has two children, so the add row moves to index 2 and the footer to
		// index 3.
		footer = (ViewGroup) open().getChildAt(3);
		assertEquals(app.getString(R.string.customize_articles_multiple), text(footer, R.id.customizeArticlesText));
		assertTrue(((CheckBox) footer.findViewById(R.id.customizeArticlesCheckBox)).isChecked());
	}
}
