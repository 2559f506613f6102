/*
 * Stand-in for the push service's PushReceiver interface, which no registry serves.
 */
package com.urbanairship.push;

public interface PushReceiver {

	void onReceive(String message, String extra);

	void onClick(String message, String extra);
}
