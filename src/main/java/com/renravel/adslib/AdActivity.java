package com.renravel.adslib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Tracks whether onStart has run before, so a later onStart is read as a return from the
 * background.
 */
public class AdActivity extends Activity {
	
	public static final int REQUEST_CODE_WAS_BACKGROUNDED = 10;
	
	public static final String EXTRA_WAS_BACKGROUNDED = "wasBackgrounded";
	
	/**
	 * Iffy flag to help us figure out if we have returned from the background.
	 */
	protected boolean wasStartedFromBackground = false;
	
	/**
	 * Whether or not this activity was started from the background.
	 */
	protected boolean wasBackgrounded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The first onStart only arms the flag; every later onStart counts as coming back from the
		// background.
		if( !wasStartedFromBackground ) {
			wasStartedFromBackground = true;
		} else {
			onStartedFromBackground();
		}
	}
	
	/**
	 * Generic action to take if we return from the background.
	 */
	protected void onStartedFromBackground() {
		wasBackgrounded = true;
	}
	
	/**
	 * Save the backgrounded state.
	 */
	protected void saveWasBackgrounded() {
		// Reuses the launching intent as the result data, so its existing extras travel back
		// alongside the flag.
		Intent data = getIntent();
		data.putExtra(EXTRA_WAS_BACKGROUNDED, wasBackgrounded);
		setResult(RESULT_OK, data);
	}
	
}
