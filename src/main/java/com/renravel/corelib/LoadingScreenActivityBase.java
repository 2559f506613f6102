/*
 * Base launch-screen activity that waits for several signals before replacing itself with the main
 * activity. A counter starts at 1 and each addPrecondition raises it. Each startMainActivity call,
 * from the database update finishing or failing or from the launch-ad timer, lowers it until a
 * call finds it at zero or below and launches. Subclasses must supply the main activity class, a
 * WebView for the ad user agent and the launch ad view before onStart, or it throws.
 */
package com.renravel.corelib;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.WebView;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.AppLaunchAdView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingScreenActivityBase
  extends RenravelActivityBase
  implements AppLaunchAdView.ImageDisplayListener
{
  private static final String TAG = "LoadingScreenActivityBase";
  private Timer adTimer;
  private AppLaunchAdView launchAd;
  private Class<?> mainActivityClass;
  private boolean userAgentSet;
  protected int preconditions;

  public LoadingScreenActivityBase()
  {
    this.userAgentSet = false;

    // Example: with no added preconditions, the first startMainActivity call drops this to 0 and
    // the second launches, so both the database update and the ad timer must report.
    this.preconditions = 1;
  }

  protected void setMainActivityClass(Class<?> mainActivityClass)
  {
    this.mainActivityClass = mainActivityClass;
  }

  protected void setUserAgentWebView(WebView view)
  {
    AdManager.getInstance().setUserAgent(view);
    this.userAgentSet = true;
  }

  protected void configureLaunchAd(AppLaunchAdView view)
  {
    // The view reports back through onImageDisplay or onImageFail, and each of these starts the ad
    // timer.
    view.listener = this;
    this.launchAd = view;
  }

  protected void addPrecondition()
  {
    this.preconditions += 1;
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Clears the record of shown interstitials, so every section can show one again after this
    // launch.
    AdDisplayLogic.getInstance().reset();
  }

  public void onStart()
  {
    super.onStart();
    if (this.mainActivityClass == null)
    {
      throw new RuntimeException("mainActivityClass not set on LoadingScreenActivityBase!");
    }
    if (!this.userAgentSet)
    {
      throw new RuntimeException("user agent never set! Use setUserAgentWebView(WebView view) to set it.");
    }

    if (this.launchAd == null)
    {
      throw new RuntimeException("Launch ad not configured! Use configureLaunchAd(AppLaunchAdView view)");
    }
  }

  public void onDestroy()
  {
    super.onDestroy();
    if (this.launchAd != null)
    {
      // Detaching the listener and cancelling the timer keep late ad callbacks from reaching a
      // destroyed activity.
      this.launchAd.listener = null;
      this.launchAd = null;
    }
    if (this.adTimer != null)
    {
      this.adTimer.cancel();
      this.adTimer = null;
    }
  }

  protected void onDatabaseUpdateComplete()
  {
    startMainActivity();
  }

  protected void onDatabaseUpdateFail()
  {
    startMainActivity();
  }

  public void onImageDisplay()
  {
    Log.d(TAG, "onImageDisplay");
    startAdTimer(true);
  }

  public void onImageFail()
  {
    Log.d(TAG, "onImageFail");
    startAdTimer(false);
  }

  protected synchronized void startMainActivity()
  {
    if (this.preconditions <= 0)
    {
      if (!hasWindowFocus())
      {
        // retry once the window regains focus
        Window w = getWindow();
        // The replacement window callback still hands key and touch events on to the activity.
        w.setCallback(new WindowFocusOverride()
        {
          // This runs on any focus change, gained or lost. If focus is still absent, the callback
          // is installed again.
          public void onWindowFocusChanged(boolean hasFocus)
          {
            LoadingScreenActivityBase.this.startMainActivity();
          }

          public boolean dispatchKeyEvent(KeyEvent event)
          {
            return LoadingScreenActivityBase.this.dispatchKeyEvent(event);
          }

          public boolean dispatchTouchEvent(MotionEvent event)
          {
            return LoadingScreenActivityBase.this.dispatchTouchEvent(event);
          }
        });
      }
      else
      {
        Intent intent = new Intent(
          getApplication(), this.mainActivityClass);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // finish() takes the loading screen off the back stack.
        finish();
      }
    }
    else
    {
      this.preconditions -= 1;
    }
  }

  private void startAdTimer(boolean display)
  {
    int time = 0;
    if (display)
    {
      HashMap map = ConfigManager.getInstance().hashmapForKey("AndroidAdvertising");
      if (map == null)
      {
        map = ConfigManager.getInstance().hashmapForKey("Advertising");
      }
      Integer minimumDisplayLength = (Integer)((HashMap)map.get("AppLaunchArea")).get("minimumDisplayLength");
      time = minimumDisplayLength.intValue() * 1000;
    }
    this.adTimer = new Timer();
    this.adTimer.schedule(new TimerTask()
    {
      public void run()
      {
        // The timer runs on its own thread, so the launch is posted through handler. With no
        // handler, this signal is dropped.
        if (LoadingScreenActivityBase.this.handler != null)
          LoadingScreenActivityBase.this.handler.post(new Runnable()
          {
            public void run()
            {
              LoadingScreenActivityBase.this.startMainActivity();
            }
          });
      }
    }
    , time);
  }
}
