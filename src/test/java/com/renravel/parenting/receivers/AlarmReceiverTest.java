/*
 * Fires each child's birthday alarm through Robolectric's alarm shadow. It then checks the
 * notification that appears, the alarm set for the following year, and the launch intent that runs
 * when the notification is tapped. Children are saved with birthdays a number of days back and
 * registered with BirthdayNotifyManager, and the helpers find each child's alarm and notification
 * by the child's id cast to int. Setting the fixed hour of 9 gives every birthday the same time of
 * day.
 */
package com.renravel.parenting.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renravel.parenting.LoadingActivity;
import com.renravel.parenting.Parenting;
import com.renravel.parenting.ParentingData;
import com.renravel.parenting.R;
import com.renravel.parenting.data.Child;
import com.renravel.parenting.data.DataHelper;
import com.renravel.parenting.utilities.BirthdayNotifyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

	private Parenting app;

	private Child saved(String name, int daysAgo) {
		Calendar born = Calendar.getInstance();
		born.add(Calendar.DAY_OF_YEAR, -daysAgo);
		born.set(Calendar.HOUR_OF_DAY, 9);
		Child child = new Child();
		child.setName(name);
		child.setBirthday(born.getTime());
		child.setId(DataHelper.getInstance(app).insertChild(child));
		// Registering schedules the alarm with a pending intent whose request code is the child's
		// id, which ring() searches for.
		BirthdayNotifyManager.registerBirthdayReciever(app, child);
		return child;
	}

	private Notification ring(ShadowAlarmManager alarms, Child child) {
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		// Picks the child's alarm by its request code; if more than one matches, the last one is
		// taken.
		for (ShadowAlarmManager.ScheduledAlarm each : alarms.getScheduledAlarms()) {
			if (shadowOf(each.operation).getRequestCode() == (int) child.getId()) {
				alarm = each;
			}
		}
		alarms.fireAlarm(alarm);
		// Idling the main looper lets the receiver post its notification and schedule the next
		// alarm before the checks run.
		shadowOf(Looper.getMainLooper()).idle();

		// Next year's alarm for the same child.
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(alarm.triggerAtTime);
		// Next year's alarm has to fall exactly one calendar year after the alarm that just fired.
		next.add(Calendar.YEAR, 1);
		boolean found = false;
		for (ShadowAlarmManager.ScheduledAlarm each : alarms.getScheduledAlarms()) {
			found |= shadowOf(each.operation).getRequestCode() == (int) child.getId() && each.triggerAtTime == next.getTimeInMillis();
		}
		assertTrue(found);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) child.getId());
	}

	/**
	 * Sends the notification's content intent as a tap would, then reads which activity was
	 * started and which child it carries.
	 */
	private Child tap(Notification notification) throws Exception {
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), started.getComponent().getClassName());
		return (Child) started.getSerializableExtra(Parenting.INTENT_RQST_CHILD);
	}

	@Test
	public void birthdayAlarmPostsTheNotificationSetsNextYearAndEachTapCarriesItsChild() throws Exception {
		app = ParentingData.install();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Child ada = saved("Ada", 300);
		// A child with no name gets the greeting without a name, "Happy Birthday!".
		Child unnamed = saved(null, 100);

		Notification toAda = ring(alarms, ada);
		assertEquals("Happy Birthday Ada!", toAda.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Happy Birthday Ada!", toAda.tickerText.toString());
		assertEquals(app.getString(R.string.app_name_short), toAda.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(R.drawable.icon, toAda.getSmallIcon().getResId());
		assertTrue((toAda.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		Notification toUnnamed = ring(alarms, unnamed);
		assertEquals("Happy Birthday!", toUnnamed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The taps come in the opposite order to the alarms, so each notification has to keep its
		// own child in its intent.
		assertEquals(unnamed.getId(), tap(toUnnamed).getId());
		assertEquals("Ada", tap(toAda).getName());
	}
}
