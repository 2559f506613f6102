/*
 * Stand-in for the push service's client library (AirMail), which can't be had here: its servers
 * and its separate control-panel app are outside this program. It stores the receivers that the
 * app hands it.
 */
package com.urbanairship.push;

import android.app.Activity;
import android.content.Context;

public class AirMail {

	private static AirMail instance;
	private PushReceiver pushReceiver;
	private APIDReceiver apidReceiver;

	public static synchronized AirMail getInstance() {
		if (instance == null) {
			instance = new AirMail();
		}
		return instance;
	}

	public void acceptPush(Context context, PushReceiver receiver) {
		pushReceiver = receiver;
	}

	public void setAPIDReceiver(Context context, APIDReceiver receiver) {
		apidReceiver = receiver;
	}

	public void register(Activity activity) {
	}
}
