/*
 * Banner ad view whose drawing is handed to swappable behavior objects. init() makes the
 * background transparent, puts the view in preloadBehavior and fetches the Banner section's config
 * from AdManager, taking the config URL from its BaseUrl entry, so that entry is expected to
 * exist. setup() builds loadedBehavior, and toLoaded() swaps it in once the ad is ready. After
 * that, measuring, layout and drawing go to the onLoaded* hooks.
 */
package com.renravel.adslib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Image ad shown as a 320x50 banner, for AdManager.AdType.Banner. It stays collapsed until its
 * image has loaded.
 */
public class BannerAdView extends ImageAdView {

    private static final String TAG = "BannerAdView";
    /**
     * The ad and preview sizes are read through the getters below, so a subclass can change them
     * by overriding a getter or by reassigning the field.
     */
    protected int adWidth = 320;
    protected int adHeight = 50;
    protected int previewDisplayWidth = 320;
    protected int previewDisplayHeight = 50;
    /**
     * Left to subclasses that show their ad in a web page; setup() runs before field
     * initializers, so this has none.
     */
    protected WebView webview;

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setup() {
        super.setup();
        // Each callback fetches the view from ref and forwards to its matching onLoaded* hook, so
        // a subclass changes the loaded look by overriding those hooks, not this behavior.
        loadedBehavior = new DrawingBehavior(this) {

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                ((BannerAdView) ref.get()).onLoadedMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public void onLayout(boolean changed, int l, int t, int r, int b) {
                ((BannerAdView) ref.get()).onLoadedLayout(changed, l, t, r, b);
            }

            @Override
            public void onDraw(Canvas c) {
                ((BannerAdView) ref.get()).onLoadedDraw(c);
            }
        };
    }

    protected int getAdWidth() {
        return adWidth;
    }

    protected int getAdHeight() {
        return adHeight;
    }

    protected int getPreviewWidth() {
        return previewDisplayWidth;
    }

    protected int getPreviewHeight() {
        return previewDisplayHeight;
    }

    @Override
    protected AdManager.AdType getAdType() {
        return AdManager.AdType.Banner;
    }

    @Override
    protected void init() {
        setBackgroundColor(Color.TRANSPARENT);
        currentBehavior = preloadBehavior;
        config = AdManager.getInstance().configForSection(getAdType());
        setOpenXConfigURL(config.get("BaseUrl").toString());
    }

    protected void onLoadedLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * Shows the loaded state and lays the view out again.
     */
    protected void toLoaded() {
        currentBehavior = loadedBehavior;
        // requestLayout is what lets the new behavior's onMeasure give the view its loaded size;
        // invalidate then redraws it through onLoadedDraw.
        requestLayout();
        invalidate();
    }
}
