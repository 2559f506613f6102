package com.renravel.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.renravel.adslib.AdActivity;
import com.renravel.adslib.AdManager;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.DatabaseFTUIException;
import com.renravel.database.DatabaseManager;
import com.renravel.database.DatabaseUpdateException;
import com.renravel.database.DatabaseUpdateListener;

/**
 * Base of every screen: starts the application and its content sync from the loading screen,
 * loads the ads of its layout for adSectionName, sends a screen restarted after process death to
 * the loading screen, and shows the review prompt.
 */
public class RenravelActivityBase extends AdActivity implements DatabaseUpdateListener {

	private static final String TAG = "RenravelActivityBase";
	/**
	 * showDialog id for which onCreateDialog builds the review prompt.
	 */
	static final int DIALOG_REVIEW = 1;

	/**
	 * Must be set before checkForUpdateFromDeath can hand a screen over to the loading screen.
	 */
	public static Class LOADING_CLASS;

	protected String sectionName;
	protected String adSectionName;
	protected Handler handler = new Handler();
	protected float databaseUpdateProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ads built by this screen's layout register with the manager, which must exist first.
		AdManager.getInstance().resetCurrentAds();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// A screen that is already finishing loads no ads. No screen loads ads before the ad
		// config exists.
		if (!isFinishing() && AdManager.getConfig() != null) {
			AdManager.getInstance().initCurrentAds(adSectionName);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The application sees this screen as the one in front while it is resumed.
		RenravelApplicationBase.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// With no screen in front the review prompt waits for a later launch.
		if (RenravelApplicationBase.getCurrentActivity() == this) {
			RenravelApplicationBase.setCurrentActivity(null);
		}
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Starts the application with its bundled config, then syncs the content.
	 */
	protected void init(int rawConfigId, String packageName) {
		RenravelApplicationBase app = (RenravelApplicationBase) getApplication();
		app.init(rawConfigId, packageName);
		try {
			app.updateCoreDatabase(false, this);
		} catch (DatabaseUpdateException e) {
			// When the update fails, the user is told and the content is loaded from the cache
			// instead.
			Toast.makeText(this, RenravelStrings.STUE_TOAST, Toast.LENGTH_LONG).show();
			app.updateCoreDatabaseFromCache(this);
		} catch (DatabaseFTUIException e) {
			// On a DatabaseFTUIException the dialog cannot be cancelled, and its only button
			// closes this screen.
			new AlertDialog.Builder(this).setTitle(RenravelStrings.FTUI_ERROR_TITLE)
					.setMessage(RenravelStrings.FTUI_ERROR_MESSAGE).setCancelable(false)
					.setPositiveButton(RenravelStrings.NETWORK_UNAVAILABLE_CLOSE, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		} catch (Exception e) {
			// Any other failure goes to the same hook as a failure reported by the listener.
			onDatabaseUpdateFail();
		}
	}

	/**
	 * True when the process was restarted straight into this screen; it then hands over to the
	 * loading screen and finishes.
	 */
	protected boolean checkForUpdateFromDeath() {
		if (((RenravelApplicationBase) getApplication()).getInited()) {
			return false;
		}
		// LOADING_CLASS must be set by now.
		startActivity(new Intent(this, LOADING_CLASS));
		finish();
		return true;
	}

	/**
	 * Goes to the loading screen when the content is older than its sync period.
	 */
	protected void checkForUpdateNeeded(Class loadingClass) {
		DatabaseManager database = ((RenravelApplicationBase) getApplication()).getDatabaseManager();
		// Only a ContentDatabaseManager can be out of date. Other managers never lead to the
		// loading screen here.
		if (database instanceof ContentDatabaseManager && ((ContentDatabaseManager) database).isOutOfDate()) {
			Intent intent = new Intent(this, loadingClass);
			// An existing loading screen in the task is brought back with the screens above it
			// closed, rather than stacked a second time.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Counts only results of requests made with REQUEST_CODE_WAS_BACKGROUNDED whose flag is
		// set. A result with no data is ignored.
		if (requestCode == REQUEST_CODE_WAS_BACKGROUNDED && data != null
				&& data.getBooleanExtra(EXTRA_WAS_BACKGROUNDED, false)) {
			onStartedFromBackground();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != DIALOG_REVIEW) {
			return super.onCreateDialog(id);
		}
		return new AlertDialog.Builder(this).setMessage(RenravelStrings.REVIEW_MESSAGE)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens this app's own store page, found by package name.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
					}
				}).setNegativeButton(android.R.string.no, null).create();
	}

	/**
	 * Empty hooks for subclasses. The DatabaseUpdateListener callbacks below forward to them.
	 */
	protected void onDatabaseUpdateComplete() {
	}

	protected void onDatabaseUpdateFail() {
	}

	protected void onDatabaseUpdateProgress() {
	}

	public void onStartUpdate() {
	}

	public void onUpdateComplete(ContentDatabaseManager dbManager) {
		onDatabaseUpdateComplete();
	}

	public void onUpdateProgress(float progress) {
		// Kept for onDatabaseUpdateProgress to read.
		databaseUpdateProgress = progress;
		onDatabaseUpdateProgress();
	}

	public void onUpdateFail(Exception e) {
		onDatabaseUpdateFail();
	}
}
