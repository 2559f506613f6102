/*
 * Home screen ad view sized 320 by 50 that starts in its preload behavior and takes its config URL
 * from the HomeScreen section's BaseUrl.
 */
package com.renravel.adslib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Image ad on the home screen, for AdManager.AdType.HomeScreen (ImageAdvertising.HomeScreen). It
 * stays collapsed when that section is not configured or has no ad.
 */
public class HomescreenAdView extends ImageAdView {

    private static final String TAG = "HomescreenAdView";
    /**
     * These sizes reach the ad only through getAdWidth and getAdHeight below.
     */
    protected int adWidth = 320;
    protected int adHeight = 50;

    public HomescreenAdView(Context context) {
        super(context);
    }

    public HomescreenAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomescreenAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected int getAdWidth() {
        return adWidth;
    }

    protected int getAdHeight() {
        return adHeight;
    }

    @Override
    protected AdManager.AdType getAdType() {
        return AdManager.AdType.HomeScreen;
    }

    @Override
    protected void init() {
        setBackgroundColor(Color.TRANSPARENT);
        currentBehavior = preloadBehavior;
        config = AdManager.getInstance().configForSection(getAdType());
        // configForSection can return null here. The BaseUrl lookup is then skipped and no config
        // URL is set, so the preload behavior stays in place.
        if (config != null) {
            setOpenXConfigURL(config.get("BaseUrl").toString());
        }
    }
}
