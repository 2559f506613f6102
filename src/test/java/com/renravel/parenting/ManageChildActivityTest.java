/*
 * Robolectric tests for ManageChildActivity, covering adding a child, adding an expected child,
 * editing and cancelling. Each test drives the screen's fields and dialogs, waits for its
 * background task with awaitTask, and then checks the stored children, their birthday alarms and
 * the count of listener calls. awaitTask, alarmsOf and Updates are package-visible and static, and
 * the children-list and home-screen tests use them too. The Updates listener is added in setUp and
 * removed in tearDown, because ManageChildActivity keeps listeners through static methods.
 */
package com.renravel.parenting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravel.parenting.data.Child;
import com.renravel.parenting.data.DataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageChildActivityTest {

	private Parenting app;
	private final Updates updates = new Updates();

	/** Stands where the home screen listens for changes to the children. */
	static class Updates implements ManageChildActivity.OnUpdateChildrenListener {
		/**
		 * The number of onUpdate calls. JUnit builds a new test instance for each test, so each
		 * test starts at zero.
		 */
		int count;

		public void onUpdate() {
			count++;
		}
	}

	@Before
	public void setUp() throws Exception {
		app = ParentingData.install();
		ManageChildActivity.addListener(updates);
	}

	@After
	public void tearDown() {
		ManageChildActivity.removeListener(updates);
	}

	/** Idles the main looper while the screen's background task runs, until its progress dialog goes. */
	static String awaitTask() throws InterruptedException {
		// The latest dialog must be the task's ProgressDialog, or this cast throws.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// At most 500 rounds, about five seconds. Each round idles the main looper so the task's
		// posted work, including the dismiss, runs. It then sleeps so the background thread can
		// progress.
		for (int i = 0; i < 500 && progress.isShowing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(progress.isShowing());
		// The message tells callers which task ran.
		return shadowOf(progress).getMessage().toString();
	}

	/**
	 * Collects the alarms whose PendingIntent request code equals the child id cast to int. This
	 * assumes the alarms were scheduled with that id as their request code.
	 */
	static List<ShadowAlarmManager.ScheduledAlarm> alarmsOf(Child child) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getRequestCode() == (int) child.getId()) {
				found.add(alarm);
			}
		}
		return found;
	}

	private void pickDate(ManageChildActivity screen, Calendar date) {
		screen.findViewById(R.id.addBirthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar's months and updateDate's months both start at zero, so the values pass
		// straight through.
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks save, waits for the saving task, and returns the latest alert, which is the
	 * add-another prompt.
	 */
	private AlertDialog save(ManageChildActivity screen) throws InterruptedException {
		screen.findViewById(R.id.addChildSave).performClick();
		assertEquals(app.getString(R.string.saving), awaitTask());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void addChildWithBirthdayNameAndPhotoSavesItsAlarmAndOffersAnother() throws Exception {
		ManageChildActivity screen = Robolectric.buildActivity(ManageChildActivity.class).setup().get();
		// Save stays disabled until a birthday is picked.
		assertFalse(screen.findViewById(R.id.addChildSave).isEnabled());

		Calendar birthday = Calendar.getInstance();
		// Three years back plus 20 days ahead gives a birthday whose next anniversary is 20 days
		// from now, so an alarm is due.
		birthday.add(Calendar.DAY_OF_YEAR, 20);
		birthday.add(Calendar.YEAR, -3);
		pickDate(screen, birthday);
		assertTrue(screen.findViewById(R.id.addChildSave).isEnabled());
		assertEquals(Parenting.ARTICLE_DATE_FORMAT.format(birthday.getTime()),
				((TextView) screen.findViewById(R.id.addBirthday)).getText().toString());
		((EditText) screen.findViewById(R.id.addName)).setText("Ada");

		// The picker hands back its crop of the chosen picture in the "data" extra.
		screen.findViewById(R.id.addPhoto).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The chooser wraps the actual pick intent in EXTRA_INTENT.
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		assertEquals(161, pick.getIntExtra("outputY", 0));
		// A solid blue 250 by 161 picture, the height the pick intent asks for. It is written out
		// as PNG and decoded back to serve as the "data" extra.
		Bitmap picture = Bitmap.createBitmap(250, 161, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		File file = new File(app.getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(screen).receiveResult(chooser, android.app.Activity.RESULT_OK,
				new Intent().putExtra("data", BitmapFactory.decodeFile(file.getPath())));
		// Once a photo is picked, the button label ends in " (Image)".
		assertEquals(app.getString(R.string.add_child_photo) + " (Image)", ((TextView) screen.findViewById(R.id.addPhoto)).getText().toString());
		Bitmap preview = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.addChildImagePreview)).getDrawable()).getBitmap();
		assertEquals(Color.BLUE, preview.getPixel(5, 5));

		AlertDialog saved = save(screen);
		assertEquals("Ada has been added. Would you like to add another child?", shadowOf(saved).getMessage().toString());
		// the screen behind the dialog still draws
		screen.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertEquals(1, updates.count);
		Child ada = DataHelper.getInstance(app).selectAllChildren().get(0);
		assertEquals("Ada", ada.getName());
		assertFalse(ada.isPregnancy());
		Calendar stored = Calendar.getInstance();
		stored.setTime(ada.getBirthday());
		// The stored birthday is set to 9 in the morning.
		assertEquals(9, stored.get(Calendar.HOUR_OF_DAY));
		assertEquals(Color.BLUE, ada.getPhoto(app).getPixel(100, 100));
		// The stored photo keeps the picked width of 250.
		assertEquals(250, ada.getPhoto(app).getWidth());

		List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsOf(ada);
		assertEquals(1, alarms.size());
		Calendar next = Calendar.getInstance();
		// The alarm is due on this year's anniversary at 09:00:00. For example, a birthday picked
		// as 20 days ahead, three years back, gives an alarm 20 days ahead at nine. set() leaves
		// the current milliseconds in place, so both times are compared in whole seconds.
		next.set(birthday.get(Calendar.YEAR) + 3, birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH), 9, 0, 0);
		assertEquals(next.getTimeInMillis() / 1000, alarms.get(0).triggerAtTime / 1000);
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
		assertEquals("com.renravel.parenting.receivers.AlarmReceiver",
				shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());

		// OK opens a fresh add screen in place of this one.
		saved.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent another = shadowOf(screen).getNextStartedActivity();
		assertEquals(ManageChildActivity.class.getName(), another.getComponent().getClassName());
		assertNull(another.getExtras());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void dueDateAheadIsSavedAsPregnancyWithoutAnAlarmAndNoThanksLeaves() throws Exception {
		ManageChildActivity screen = Robolectric.buildActivity(ManageChildActivity.class).setup().get();
		Calendar due = Calendar.getInstance();
		// A date 60 days ahead is taken as a due date, not a birthday.
		due.add(Calendar.DAY_OF_YEAR, 60);
		pickDate(screen, due);

		AlertDialog saved = save(screen);
		assertEquals("Your child has been added. Would you like to add another child?", shadowOf(saved).getMessage().toString());
		Child bean = DataHelper.getInstance(app).selectAllChildren().get(0);
		assertTrue(bean.isPregnancy());
		// No name and no photo were given, so both stay null.
		assertNull(bean.getName());
		assertNull(bean.getPhoto());
		assertTrue(alarmsOf(bean).isEmpty());

		// On this prompt the positive button leaves without opening another add screen.
		saved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void editOpensFilledInAndSaveUpdatesTheChildAndItsAlarm() throws Exception {
		Calendar born = Calendar.getInstance();
		born.add(Calendar.DAY_OF_YEAR, -40);
		// The hour is set to 9, the hour a saved birthday is given.
		born.set(Calendar.HOUR_OF_DAY, 9);
		Child ada = new Child();
		ada.setName("Ada");
		ada.setBirthday(born.getTime());
		ada.setId(DataHelper.getInstance(app).insertChild(ada));
		// The extra is the child as read back from the database, with its id.
		Intent intent = new Intent(app, ManageChildActivity.class).putExtra(Parenting.INTENT_RQST_CHILD,
				DataHelper.getInstance(app).selectAllChildren().get(0));

		ManageChildActivity screen = Robolectric.buildActivity(ManageChildActivity.class, intent).setup().get();
		assertTrue(screen.findViewById(R.id.addChildSave).isEnabled());
		assertEquals(Parenting.ARTICLE_DATE_FORMAT.format(born.getTime()), ((TextView) screen.findViewById(R.id.addBirthday)).getText().toString());
		EditText name = (EditText) screen.findViewById(R.id.addName);
		assertEquals("Ada", name.getText().toString());
		// The picker opens on the stored birthday.
		screen.findViewById(R.id.addBirthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker opens on the stored day of the month.
		assertEquals(born.get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
		// Closed without choosing a date, so the birthday stays as stored.
		picker.dismiss();

		name.setText("Ada Grace");
		AlertDialog saved = save(screen);
		assertEquals("Ada Grace has been saved. Would you like to add another child?", shadowOf(saved).getMessage().toString());
		ArrayList<Child> children = DataHelper.getInstance(app).selectAllChildren();
		assertEquals(1, children.size());
		assertEquals("Ada Grace", children.get(0).getName());
		assertEquals(1, updates.count);
		// Saving again leaves one alarm for the id, and its saved intent carries the new name.
		assertEquals(1, alarmsOf(ada).size());
		assertEquals("Ada Grace", ((Child) shadowOf(alarmsOf(ada).get(0).operation).getSavedIntent()
				.getSerializableExtra(Parenting.INTENT_RQST_CHILD)).getName());
	}

	@Test
	public void cancelLeavesWithoutSavingAndTellsTheListeners() throws Exception {
		ManageChildActivity screen = Robolectric.buildActivity(ManageChildActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.addName)).setText("Ada");
		screen.findViewById(R.id.addChildCancel).performClick();
		// Cancel also runs a task, shown as cancelling, and it notifies the listeners once.
		assertEquals(app.getString(R.string.cancelling), awaitTask());
		assertTrue(screen.isFinishing());
		assertEquals(1, updates.count);
		// Nothing was saved, so no child is stored.
		assertTrue(DataHelper.getInstance(app).selectAllChildren().isEmpty());
	}
}
