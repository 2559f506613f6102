package com.renravel.parenting.utilities;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.util.Log;

import com.renravel.parenting.LoadingActivity;
import com.renravel.parenting.R;
import com.renravel.parenting.data.Child;
import com.renravel.parenting.receivers.AlarmReceiver;

import java.util.Calendar;

public class BirthdayNotifyManager {
	private static final String TAG = "BirthdayNotifyManager";

	/**
	 * Sets the alarm to issue a broadcast at the given child's birthday time
	 * @param context
	 * @param c
	 */
	public static void registerBirthdayReciever(Context context, Child c) {
		// An unborn child is scheduled only when numDaysFromBirthday() is exactly 0; otherwise any
		// pending alarm is cancelled instead.
		if (c.isUnborn() && c.numDaysFromBirthday() != 0) {
			Log.d(TAG, "Setting alarm for: unborn child - removing then skipping");
			unRegisterBirthdayReciever(context, c);
		} else {
			Log.d(TAG, "Child's birthday: " + c.getBirthday().toLocaleString());
			
			Calendar cal = Calendar.getInstance();
			// Both branches run the same steps: the birthday moves forward by age plus one years
			// and is set to 9:00:00 on that day.
			if (c.numDaysFromBirthday() >= 0){
				//This child is older than today so add a year
				Log.d(TAG, "Child older than today");
				cal.setTime(c.getBirthday());
				// Also take into account setup children over a year old
				cal.add(Calendar.YEAR, c.getAgeInYears() + 1);
				cal.set(Calendar.HOUR_OF_DAY, 9); // 9AM day of birthday
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				c.setBirthday(cal.getTime());
			} else {
				//This child is younger than today so add a year
				Log.d(TAG, "Child younger than today");
				cal.setTime(c.getBirthday());
				// Also take into account setup children over a year old
				cal.add(Calendar.YEAR, c.getAgeInYears() + 1);
				cal.set(Calendar.HOUR_OF_DAY, 9); // 9AM day of birthday
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				c.setBirthday(cal.getTime());
			}
			
			Log.d(TAG, "Setting alarm for: " + c.getBirthday().toLocaleString());
			
			// The caller identity is cleared around the AlarmManager call and restored afterwards,
			// so the alarm is set under this process's own identity.
			long oldId = Binder.clearCallingIdentity();
			PendingIntent sender = buildPendingIntentForAlarmService(context, c);
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, c.getBirthday().getTime(), sender);
			Binder.restoreCallingIdentity(oldId);
		}
	}
	
	/**
	 * Uses the child's stored birthday as it stands, so the caller must already have moved it to
	 * the next date.
	 */
	public static void registerNextBirthdayReciever(Context context, Child c) {
		Log.d(TAG, "Setting alarm for: " + c.getBirthday().toLocaleString());
		
		long oldId = Binder.clearCallingIdentity();
		PendingIntent sender = buildPendingIntentForAlarmService(context, c);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, c.getBirthday().getTime(), sender);
		Binder.restoreCallingIdentity(oldId);
	}
	
	public static void unRegisterBirthdayReciever(Context context, Child c) {
		PendingIntent sender = buildPendingIntentForAlarmService(context, c);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
	
	private static PendingIntent buildPendingIntentForAlarmService(Context context, Child c) {
		// Broadcast intent aimed at the AlarmReceiver, carrying the child
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("INTENT_RQST_CHILD", c);
		
		// Set the Pending Intent to use the child ID so that multiple children can have
		// a separate alarm set.
		return PendingIntent.getBroadcast(context, (int)c.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static void cancelBirthdayNotification(Context context, Child c) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same int-cast child ID that initBirthdayNotification() passes to notify().
		notificationManager.cancel((int)c.getId());
	}
	
	/**
	 * Initializes the birthday notification.
	 */
	public static void initBirthdayNotification(Context context, Child c) {
		int icon = R.drawable.icon;
		
		String childName = "";
		// The name gets a leading space only when it is non-empty, so the format string works with
		// or without a name.
		if (c.getName() != null && !c.getName().equals("")) {
			childName = " " + c.getName();	
		}
		CharSequence tickerText = String.format(context.getString(R.string.happy_birthday), childName);
	    long when = System.currentTimeMillis();

		// Set up the intention
		Intent notificationIntent = new Intent(context, LoadingActivity.class);
		notificationIntent.putExtra("INTENT_RQST_CHILD", c);
		// The child ID is the request code, so each child's notification carries its own child, and
		// the child is updated in place when that notification is posted again.
		PendingIntent contentIntent = PendingIntent.getActivity(context, (int)c.getId(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
				.setContentTitle(context.getString(R.string.app_name_short)).setContentText(tickerText).setContentIntent(contentIntent).build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Set up the notification to be unique by child id
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Keyed by child ID, so a later birthday for the same child replaces the earlier
		// notification rather than adding a second one.
		notificationManager.notify((int)c.getId(), notification);	
	}
	
}
