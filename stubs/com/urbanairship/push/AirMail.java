/*
 * Stand-in for the push service's client library (AirMail), which can't be had here: its servers
 * and its separate control-panel app are outside this program. It stores the receivers that the
 * app hands it and answers them as the service would, always on the main thread: register() gives
 * the app its push id, and deliverPush(), tapNotification() and refuseInstall() (for tests and
 * tries) stand for a push arriving, a tap on its notification and the user refusing the
 * service's app.
 */
package com.urbanairship.push;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class AirMail {

	private static AirMail instance;
	private PushReceiver pushReceiver;
	private APIDReceiver apidReceiver;
	private final String apid = UUID.randomUUID().toString();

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
		onMain(new Runnable() {
			public void run() {
				apidReceiver.onReceive(apid, true);
			}
		});
	}

	public void deliverPush(final String message, final String extra) {
		onMain(new Runnable() {
			public void run() {
				pushReceiver.onReceive(message, extra);
			}
		});
	}

	public void tapNotification(final String message, final String extra) {
		onMain(new Runnable() {
			public void run() {
				pushReceiver.onClick(message, extra);
			}
		});
	}

	public void refuseInstall() {
		onMain(new Runnable() {
			public void run() {
				apidReceiver.onAirMailInstallRefusal();
			}
		});
	}

	private static void onMain(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
