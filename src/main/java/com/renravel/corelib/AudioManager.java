package com.renravel.corelib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

public class AudioManager {

	private static final String PREFS_AUDIO_VOLUME = "prefsAudioVolume";
	private static final String TAG = "AudioManager";
	private MediaPlayer mPlayer;
	public static String LOADING_MESSAGE = "Loading. Please wait...";
	private ProgressDialog mLoadingDialog;
	private static AudioManager mInstance;
	private Uri mCurrentFile;
	private OnNotificationEvent mOnNotificationEvent;

	public static AudioManager getInstance() {
		if (mInstance == null) {
			mInstance = new AudioManager();
		}
		return mInstance;
	}
	
	public static float getVolume(Context context) {
		Log.d(TAG, "AudioManager: getVolume");
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The stored value is a step from 0 to 10 (default 5); MediaPlayer expects 0.0 to 1.0.
		int value = preferences.getInt(PREFS_AUDIO_VOLUME, 5);
		return new Float(value / 10f);
	}

	private AudioManager() {

	}

	public boolean isCurrentlyPlaying(Uri url) {
		if (isPlaying()) {
			// mCurrentFile is non-null here because isPlaying() returns false when it is null.
			return mCurrentFile.equals(url) ? true : false;
		} else {
			return false;
		}
	}

	public boolean isPlaying() {
		return mCurrentFile == null ? false : mPlayer == null ? false
				: mPlayer.isPlaying();
	}

	public void start(final Context context, final Uri url) {
		

		Log.d(TAG, "AudioManager: start");
		// Calling start with the file already set returns early, so the same Uri is never reloaded
		// while it is current, even if it is paused.
		if (mCurrentFile == null) {
			mCurrentFile = url;
		} else if (mCurrentFile.equals(url)) {
			return;
		} else {
			release(context);
			mCurrentFile = url;
		}

		startLoadingDialog(context);

		AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {

			private Context context;

			@Override
			protected Boolean doInBackground(Object... params) {
				this.context = (Context) params[0];
				// MediaPlayer.create prepares the player synchronously, which is why it runs off
				// the UI thread. If it returns null, the calls below throw and the task reports
				// failure.
				mPlayer = MediaPlayer.create(this.context, (Uri) params[1]);
				try {
					mPlayer.setOnPreparedListener(prepListener);
					//	Register an OnCompletionListener to be called when the end of a media source has been reached during playback.
					mPlayer.setOnCompletionListener(completeListener);
					mPlayer.setOnSeekCompleteListener(seekListener);
					float value = getVolume((Context) params[0]);
					mPlayer.setVolume(value, value);
					mPlayer.setLooping(false);
					mPlayer.start();
				} catch (Exception e) {
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (!result) {
					// mCurrentFile is cleared before release, so the notification inside release
					// is skipped and a later start with the same Uri is not treated as a
					// duplicate.
					mCurrentFile = null;
					release(this.context);
					Toast t = Toast.makeText(this.context,
							R.string.couldntPlayAudio, Toast.LENGTH_SHORT);
					t.show();
				} else if (mOnNotificationEvent != null) {
					mOnNotificationEvent.onPlayStart();
				}
				// The dialog may already have been dismissed by prepListener. It is dismissed here
				// again so that a failed load also closes it.
				mLoadingDialog.dismiss();
			}
		};
		task.execute(context, url);
	}

	/**
	 * Start loading dialog. Use LOADING_MESSAGE global static variable to set
	 * message
	 * 
	 * @param context
	 *            Context the dialog is shown in
	 */
	private void startLoadingDialog(final Context context) {
		Log.d(TAG, "AudioManager: startLoadingDialog");
		// The dialog is cancelable, and cancelling releases the player and clears the current file.
		mLoadingDialog = ProgressDialog.show(context, "", LOADING_MESSAGE,
				true);
		mLoadingDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mPlayer != null) {
							release(context);
						}
					}
				});
		mLoadingDialog.show();

	}

	/**
	 * Applies the volume stored in the preferences to the current media
	 * player
	 * 
	 * @param context
	 *            Context for retrieving preferences value
	 */
	public void updateVolumeFromPrefs(Context context) {
		Log.d(TAG, "AudioManager: updateVolumeFromPrefs");
		if (mPlayer != null) {
			float volume = getVolume(context);
			mPlayer.setVolume(volume, volume);
			Log.d(TAG, "Setting music volume to " + volume);
		}
	}

	/**
	 * Pause stops the mPlayer without destroying it
	 */
	public void pause(Context context) {
		Log.d(TAG, "AudioManager: pause");
		if (mCurrentFile != null && mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
			}
			executeOnNotificationEvent();
		}
	}

	public void stop(Context context) {
		Log.d(TAG, "AudioManager: stop");
		if (mPlayer != null) {
			// Paused at the start rather than stopped, so that toggleStart can start it again
			// without preparing it anew.
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				mPlayer.seekTo(0);
			}
			executeOnNotificationEvent();
		}
	}

	/**
	 * Release stops and destroys the mPlayer, removes the old audio file
	 * playing
	 */
	public void release(Context context) {
		Log.d(TAG, "AudioManager: release");
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.release();
			// mCurrentFile is cleared before executeOnNotificationEvent, so that call never fires
			// here.
			mPlayer = null;
			mCurrentFile = null;
			executeOnNotificationEvent();
		}
	}

	/**
	 * Toggles between pause/start. Starts up the media player
	 * 
	 * @param url
	 *            Audio file path
	 */
	public void toggleStart(Context context, Uri url) {
		Log.d(TAG, "AudioManager: toggleStart");
		if (mCurrentFile == null) {
			start(context, url);
		} else if (mPlayer == null) {
			start(context, url);
		} else {
			if (mPlayer.isPlaying()) {
				if (isCurrentlyPlaying(url)) {
					pause(context);
				} else {
					release(context);
					start(context, url);
				}
			} else {
				// The player is paused or stopped here. A different Uri forces a full reload,
				// while the same Uri resumes in place.
				if(!mCurrentFile.equals(url)) {
					//the file has changed
					release(context);
					start(context, url);
				} else {
					mPlayer.start();
					executeOnNotificationEvent();
				}
			}
		}

	}
	
	private OnPreparedListener prepListener = new OnPreparedListener() {
		  public void onPrepared(MediaPlayer mediaPlayer) {
			  Log.d(TAG, "AudioManager: OnPreparedListener$onPrepared");
			  if(mLoadingDialog != null) {
				  mLoadingDialog.dismiss();
			  }
		  }
	};
	
	private OnCompletionListener completeListener = new OnCompletionListener(){
		public void onCompletion(MediaPlayer mp){
			 Log.d(TAG, "AudioManager: OnCompletionListener$onCompletion");
			 if (mOnNotificationEvent != null) {
				 mOnNotificationEvent.onPlayStop();
			 }
		} 
	};
	
	/**
	 * Reports the player's current state, not the action that was requested. It stays silent when
	 * there is no listener, file or player.
	 */
	private void executeOnNotificationEvent(){
		Log.d(TAG, "AudioManager: executeOnNotificationEvent");
		if ( mOnNotificationEvent != null 
				&& mCurrentFile != null 
				&& mPlayer != null) {
			if ( mPlayer.isPlaying() ) {
				mOnNotificationEvent.onPlayStart();
			} else {
				mOnNotificationEvent.onPlayStop();
			}
		}
	}
		
	private OnSeekCompleteListener seekListener = new OnSeekCompleteListener(){
		public void onSeekComplete(MediaPlayer mp){
			 Log.d(TAG, "*** On seek complete!");
		}
	};
	
	public void setOnNotificationEventListener(OnNotificationEvent eventListener) {
		mOnNotificationEvent = eventListener;
	}
	
	public interface OnNotificationEvent {
		public void onPlayStart();

		public void onPlayStop();
	}
}
