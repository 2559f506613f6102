package com.renravel.parenting.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renravel.parenting.data.Child;
import com.renravel.parenting.utilities.BirthdayNotifyManager;

import java.util.Calendar;

/**
 * Receives a child's birthday alarm: posts the birthday notification and sets the alarm for the
 * next birthday.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent must carry the child under INTENT_RQST_CHILD.
		Child child = (Child) intent.getSerializableExtra("INTENT_RQST_CHILD");
		// The notification sees the birthday that fired. Only after that is the birthday moved a
		// year on for the next alarm.
		BirthdayNotifyManager.initBirthdayNotification(context, child);

		Calendar cal = Calendar.getInstance();
		cal.setTime(child.getBirthday());
		cal.add(Calendar.YEAR, 1);
		child.setBirthday(cal.getTime());
		BirthdayNotifyManager.registerNextBirthdayReciever(context, child);
	}
}
