/*
 * A full-screen activity that plays a video whose URL comes in the EXTRA_VIDEO_URL intent extra.
 * The URL is first passed through HttpRedirectResolver with the ad manager's user agent. A
 * resolved Uri is played in the VideoView, and a null result shows a blocking error dialog. The
 * spinner hides once playback is prepared. Completion, back and the error dialog each call
 * saveWasBackgrounded and then finish.
 */
package com.renravel.adslib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoActivity extends AdActivity 
{
	private static final String TAG = "VideoView";	
		
	public static final String EXTRA_VIDEO_URL = "extraVideoUrl";
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Remove notification bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// requestWindowFeature must be called before setContentView, so the window is configured
		// first.
		setContentView(R.layout.video);
		
		// Video specific code
		VideoView video = (VideoView)findViewById(R.id.videoPlayer);
		
		MediaController mediaCtrl = new MediaController(this);
		// Anchoring the controller to the video places its playback controls over the player.
		mediaCtrl.setAnchorView(video);
		video.setMediaController(mediaCtrl);
		
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp)
			{
				VideoActivity.this.onVideoPrepared();
			}
		});
		
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				VideoActivity.this.onVideoComplete();
			}
		});
		
		HttpRedirectResolver resolver = new HttpRedirectResolver(AdManager.getInstance().getUserAgent());
		
		resolver.setOnRedirectListener(new HttpRedirectResolver.OnRedirectListener()
		{
			public void onRedirect(Uri uri)
			{					
				// A null Uri means the redirect chain could not be resolved.
				if(uri != null)
				{
					// The view is looked up again because the outer local is not final and so
					// cannot be used inside this anonymous class.
					VideoView video = (VideoView)findViewById(R.id.videoPlayer);
					
					video.setVideoURI(uri);						
					video.start();
				}
				else
				{
					// The error dialog's OK closes the activity.
					VideoActivity.this.createUnrecoverableErrorDialog("Could not play video", "Video Error").show();						
				}
			}
		});
		
		// Resolution runs asynchronously, and playback begins only inside onRedirect.
		resolver.execute(Uri.parse(getIntent().getStringExtra(EXTRA_VIDEO_URL)));
		
	}
	
	public void onBackPressed()
	{
		VideoView v = (VideoView)findViewById(R.id.videoPlayer);
        
        v.setVisibility(View.INVISIBLE);
		
		// Every exit path records the backgrounded state before finishing.
		saveWasBackgrounded();
		
		finish();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent e)
	{			
		// Android API levels up to 4 do not dispatch onBackPressed. Back is therefore consumed on
		// key down and handled on key up instead.
		if(Build.VERSION.SDK_INT <= 4
				&&
			keyCode == KeyEvent.KEYCODE_BACK)
		{		
			return true;
		}
		
		return super.onKeyDown(keyCode, e);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent e)
	{
		if(Build.VERSION.SDK_INT <= 4
				&&
			keyCode == KeyEvent.KEYCODE_BACK)
		{			
			onBackPressed();
			
			return true;
		}
		
		return super.onKeyUp(keyCode, e);
	}
	
	/**
	 * Hides the loading spinner layout once the player is ready.
	 */
	public void onVideoPrepared()
	{	
		((ViewGroup)findViewById(R.id.videoSpinnerLayout)).setVisibility(View.GONE);
	}
	
	public void onVideoComplete()
	{
		saveWasBackgrounded();
		
		finish();
	}
	
	protected Dialog createUnrecoverableErrorDialog(String message, String title)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
		
		// Non-cancelable, so back does not dismiss the dialog. If it is cancelled anyway, the
		// cancel listener still saves the state and finishes, just like OK does.
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				VideoActivity.this.saveWasBackgrounded();
				VideoActivity.this.finish();
			}
		});
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			
			public void onClick(DialogInterface dialog, int which)
			{
				VideoActivity.this.saveWasBackgrounded();
				VideoActivity.this.finish();
			}
		});
		
		return builder.create();
	}
}
