/*
 * An abstract ViewGroup that ads extend. Measure, layout and draw are final and forward to
 * currentBehavior, a DrawingBehavior that calls back into the view through a weak reference;
 * subclasses change rendering by swapping that behavior, and setup installs normalBehavior, which
 * forwards to the onNormal* hooks. Loading starts with setOpenXConfigURL, which fills URL
 * placeholders and asks AdMediaCache for the config text with this view as listener.
 * onTextLoadSuccess then parses the JSON, reads the click action and calls loadAdImage.
 * AdMediaCache.setContext must already have been called, or the cache request throws.
 */
package com.renravel.adslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * This abstract subclass of android.view.ViewGroup
 * defines the common behaviors and functions of 
 * all ads displayed within a Banner View.
 * 
 * DO NOT use this class directly. Create a concrete 
 * subclass and implement your own ad. You should
 * only use a concrete subclass of AdView.
 * 
 *
 */
public abstract class AdView extends ViewGroup implements AdTextfileListener, AdImageListener {

    // Static Properties

    private static final String TAG = "AdView";
    /**
     * Placeholder tokens that are meant to be substituted into ad URLs.
     */
    protected static final String UDID_REPLACEMENT_STRING           = "__UDID__";
    protected static final String FROMAPP_REPLACEMENT_STRING        = "__FROMAPP__";
    protected static final String CLICK_URL_KEY                     = "Click_Url";

    public static int requestLayoutCalls = 0;
    public static String getRandomString() {
    	// Math.random is in [0,1), so the cast gives 10 up to 39,999,999. Because the media cache
    	// keys files by URL hash, a new value makes each request URL differ, so an earlier cached
    	// copy is normally not found.
    	return String.valueOf((int)(Math.random() * 39999990.0 + 10.0));
    }

    // Properties

    protected int actualWidth = 0;
    protected int actualHeight = 0;
    protected float animTime = 0.6f;
    protected float fps = 60f;
    protected float animFrame;
    protected Bitmap adBitmap;
    protected float scaleFactor;
    protected String openXURL;
    protected JSONObject openXConfig;
    protected HashMap config;
    protected String sectionName = "GenericAdView";
    protected int step;
    protected int screenWidth;
    protected int screenHeight;
    protected DrawingBehavior currentBehavior;
    protected DrawingBehavior normalBehavior;
    protected AdManager.ClickThruType clickThruType;

    // Constructors

    /**
     * The same constructors as android.view.View
     * but in general.context will be from the Activity
     * that will contain the ad.
     * 
     * Please use one of these with an AdView:
     * AdView(Context)
     * AdView(Context, AttributeSet)
     * AdView(Context, AttributeSet, int)
     */
    public AdView(Context context) {
        super(context);
        setup();
    }

/**
 * See the Constructor: AdView(Context, AttributeSet)
 * in android.view.View for more information
 */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttrs(attrs);
        setup();
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttrs(attrs);
        setup();
    }

    // Properties

    /**
     * Override getAdType and return the appropriate AdManager.AdType.
     */
    protected abstract AdManager.AdType getAdType();



    // Initialization

    /**
     * Never override the constructor. Override
     * this instead.
     */
    protected void setup() {
        this.setFocusable(true);
        // At 60 fps, this is about 0.0167 s per animation frame.
        this.animFrame = 1 / this.fps;
        // Opaque red (ARGB 0xff alpha, 0xff red), until a subclass sets another background, as
        // AppLaunchAdView does in init.
        this.setBackgroundColor(0xffff0000);
        // Registration with the manager is skipped if no manager exists yet when the view is
        // built.
        if (AdManagerAbstractor.manager != null) {
            AdManagerAbstractor.manager.registerAd(this);
        }
        // The behavior holds the view only weakly, so it does not keep the view alive; ref.get()
        // returns null once the view has been collected.
        this.normalBehavior = new DrawingBehavior(this) {
            @Override
            void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                ref.get().onNormalMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            void onLayout(boolean changed, int l, int t, int r, int b) {
                ref.get().onNormalLayout(changed, l, t, r, b);
            }

            @Override
            void onDraw(Canvas canvas) {
                ref.get().onNormalDraw(canvas);
            }
        };
        this.currentBehavior = this.normalBehavior;
    }



    protected void parseAttrs(AttributeSet attrs) {

    }



    protected void init() {
        throw new RuntimeException("Subclass of AdView didn't override init()");
    }



    public void setOpenXConfigURL(String configURL) {
        try {
            // __SECTIONNAME__ is replaced once and kept in openXURL, but __RANDOM__ is filled on a
            // fresh copy, so each call produces a different request URL.
            openXURL = configURL.replace("__SECTIONNAME__", URLEncoder.encode(this.sectionName));
            String requestURL = openXURL.replace("__RANDOM__", AdView.getRandomString());
            Log.d(TAG, "Loading ad config from URL:" + requestURL);
            // This view is the listener, so the result arrives in onTextLoadSuccess or
            // onTextLoadFail; a malformed URL is swallowed and no callback is made.
            AdMediaCache.getInstance().asyncTextfileForURL(new URL(requestURL), this);
        } catch (MalformedURLException e) {
        }
    }



    // Lifecycle

    protected void onDestroy() {
        adBitmap = null;
        config = null;
        openXConfig = null;
        currentBehavior = null;
        normalBehavior = null;
    }



    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        this.currentBehavior.onLayout(changed, l, t, r, b);
    }

    protected void onNormalLayout(boolean changed, int l, int t, int r, int b) {

    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.currentBehavior.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * screenWidth adds both side margins to the width from the spec: margins of 10 and 10 with a
     * size of 300 give 320. If the layout params are not MarginLayoutParams, the cast fails and
     * the previous values are kept.
     */
    protected void onNormalMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)this.getLayoutParams();
            this.screenWidth = params.leftMargin + MeasureSpec.getSize(widthMeasureSpec) + params.rightMargin;
            this.screenHeight = MeasureSpec.getSize(heightMeasureSpec);
        } catch (ClassCastException e) {
            
        }
    }



    @Override
    protected final void onDraw(Canvas canvas) {
        this.currentBehavior.onDraw(canvas);
    }

    protected void onNormalDraw(Canvas canvas) {
        super.onDraw(canvas);
    }



    // AdTextfileListener Required Callbacks

    public void onTextLoadSuccess(String text) {
        // Any failure, such as invalid JSON or a missing Click_Action key, still goes on to
        // loadAdImage; clickThruType then stays unchanged, and openXConfig is still set if the
        // JSON itself parsed.
        try {
            this.openXConfig = new JSONObject(text);
            this.clickThruType = AdManager.getClickThruTypeForKey( openXConfig.getString("Click_Action") );
            loadAdImage();
        } catch (Exception e) {
            loadAdImage();
        }
    }

    public void onTextLoadFail() {

    }

    // AdImageListener Callbacks

    public void onImageLoadSuccess(Bitmap bmp) {

    }

    public void onImageLoadFail() {

    }

    // Internal Image Loading and Animating Methods

    protected void loadAdImage() {

    }



    protected void animateAdOnScreen() {

    }


    // Helper Types

    protected static abstract class DrawingBehavior {
        protected WeakReference<AdView> ref;

        public DrawingBehavior(AdView view) {
            this.ref = new WeakReference<AdView>(view);
        }

        abstract void onMeasure(int widthMeasureSpec, int heightMeasureSpec);
        abstract void onLayout(boolean changed, int l, int t, int r, int b);
        abstract void onDraw(Canvas canvas);
    }
}
