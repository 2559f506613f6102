/*
 * Base screen for the parenting activities. On each resume it registers the AirMail helper when
 * installed, records a screen-view metric and installs a notification listener, which onPause
 * clears again. It also asks for a 32-bit window format, runs garbage collection on low memory or
 * a return from the background, and then checks for an update with LoadingActivity as the target.
 */
package com.renravel.parenting;

import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Window;

import com.renravel.corelib.Metrics;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.parenting.utilities.AirMailHelper;
import com.renravel.parenting.utilities.GenericUtilities;

public class BaseParentingActivity extends RenravelActivityBase {
	protected boolean mZGalleryOpen = false;

	private static final String TAG = "BaseParentingActivity";

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Needed for AirMail
		AirMailHelper helper = AirMailHelper.getInstance();
		helper.registerIfInstalled(this);

		// The ZGallery path is taken only when the gallery flag is set and this is a MainActivity;
		// every other case uses the sectionName set in the subclass's onCreate, e.g.
		// "/ContentView/Blogs".
		if (mZGalleryOpen && (this instanceof MainActivity)) {
			Metrics.getInstance().recordView("/ContentView/ZGallery");
		} else {
			Metrics.getInstance().recordView("/ContentView/" + this.sectionName);
		}

		Log.d(TAG, "Adding noticiation received listener");
		AirMailHelper.getInstance().setOnNotificationReceivedListener(GenericUtilities.createOnNotificationReceivedListener(this));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Needed for AirMail
		Log.d(TAG, "Removing notification received listener");
		// Clearing the listener here keeps a paused screen from getting notifications; the next
		// resumed screen installs its own.
		AirMailHelper.getInstance().setOnNotificationReceivedListener(null);
	}

	@Override
	public void onStartedFromBackground()
	{
		System.gc();

		checkForUpdateNeeded(LoadingActivity.class);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		Log.w(TAG, "Ran onLowMemory");
		System.gc();
	}

}
