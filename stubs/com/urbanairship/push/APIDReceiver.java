/*
 * Stand-in for the push service's APIDReceiver interface, which no registry serves.
 */
package com.urbanairship.push;

public interface APIDReceiver {

	void onReceive(String apid, boolean valid);

	void onAirMailInstallRefusal();
}
