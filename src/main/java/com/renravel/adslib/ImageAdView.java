/*
 * Shows a remote image ad that is fetched, scaled from density-independent sizes to pixels, drawn
 * and made clickable. setup builds four DrawingBehavior objects, each forwarding measure, layout
 * and draw to one group of handler methods, and swapping currentBehavior moves the view between
 * states. The states run from preview, to zero-height preload in loadAdImage, to loaded once
 * onImageLoadSuccess delivers the bitmap, to gotMeasurements after the first loaded measure scales
 * it. getMeasurements turns the getAdWidth-style getters, which subclasses override, into pixel
 * sizes, and scaleFactor staying 0 marks that it has not yet run. Clicks go through
 * ImageClickListener to onAdClick, which opens a screen chosen by clickThruType.
 */
package com.renravel.adslib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.net.URL;

import org.json.JSONArray;

/**
 * Superclass for all Image based Ad Views
 * 
 */
public abstract class ImageAdView extends AdView
{
    private static final String TAG = "ImageAdView";

    protected boolean hidden = false;
    protected int adWidth = 0;
    protected int adHeight = 0;
    protected int previewHeight = 0;
    protected int previewWidth = 0;
    protected int previewDisplayHeight;
    protected int previewDisplayWidth;
    private int baseWidth = 320;
    /**
     * Screen density once getMeasurements has run; 0 means the pixel sizes have not been computed
     * yet, and the measure handlers test for exactly that.
     */
    protected float scaleFactor = 0f;

    protected DrawingBehavior gotMeasurementsBehavior;
    protected DrawingBehavior previewBehavior;
    protected DrawingBehavior preloadBehavior;
    protected DrawingBehavior loadedBehavior;

    public ImageAdView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public ImageAdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ImageAdView(Context context)
    {
        super(context);
    }

    /**
     * Each anonymous behavior reaches the view through ref, cast back to ImageAdView, so subclass
     * overrides of the handlers it calls still apply. The view starts in the preview state with a
     * click listener attached.
     */
    protected void setup()
    {
        super.setup();
        previewBehavior = new DrawingBehavior(this)
        {

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                ( (ImageAdView)ref.get() ).onInitMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public void onLayout(boolean changed, int l, int t, int r, int b)
            {
                ( (ImageAdView)ref.get() ).onNormalLayout(changed, l, t, r, b);
            }

            @Override
            public void onDraw(Canvas c)
            {
                ( (ImageAdView)ref.get() ).onInitDraw(c);
            }
            
        };

        preloadBehavior = new DrawingBehavior(this)
        {

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                ( (ImageAdView)ref.get() ).onPreloadMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public void onLayout(boolean changed, int l, int t, int r, int b)
            {
                ( (ImageAdView)ref.get() ).onNormalLayout(changed, l, t, r, b);
            }

            @Override
            public void onDraw(Canvas c)
            {
                ( (ImageAdView)ref.get() ).onPreloadDraw(c);
            }
            
        };
        
        loadedBehavior = new DrawingBehavior(this)
        {

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                ( (ImageAdView)ref.get() ).onLoadedMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public void onLayout(boolean changed, int l, int t, int r, int b)
            {
                ( (ImageAdView)ref.get() ).onNormalLayout(changed, l, t, r, b);
            }

            @Override
            public void onDraw(Canvas c)
            {
                ( (ImageAdView)ref.get() ).onLoadedDraw(c);
            }
            
        };
        
        // Entered from onLoadedMeasure after the bitmap is scaled; it reports the same size
        // without scaling again, but draws like the loaded state.
        gotMeasurementsBehavior = new DrawingBehavior(this)
        {

            @Override
            public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                ( (ImageAdView)ref.get() ).onGotMeasurementsMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            public void onLayout(boolean changed, int l, int t, int r, int b)
            {
                ( (ImageAdView)ref.get() ).onNormalLayout(changed, l, t, r, b);
            }

            @Override
            public void onDraw(Canvas c)
            {
                ( (ImageAdView)ref.get() ).onLoadedDraw(c);
            }
            
        };
        
        currentBehavior = previewBehavior;
        
        this.setOnClickListener( new ImageClickListener(this) );
    }
    
    /**
     * Sizes in density-independent units; these return 0 here, so a subclass that does not
     * override them measures to zero pixels.
     */
    protected int getAdWidth()
    {
        return 0;
    }
    
    protected int getAdHeight()
    {
        return 0;
    }
    
    protected int getPreviewWidth()
    {
        return 0;
    }
    
    protected int getPreviewHeight()
    {
        return 0;
    }
    
    protected void onDestroy()
    {
        super.onDestroy();
        loadedBehavior = null;
        previewBehavior = null;
        preloadBehavior = null;
        gotMeasurementsBehavior = null;
    }
    
    /**
     * Preview state: onNormalMeasure runs, sizes are computed on first use, and the result is
     * overridden by the scaled preview size, e.g. a subclass returning 320 by 50 dp at density 2
     * measures 640 by 100 pixels.
     */
    protected void onInitMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onNormalMeasure(widthMeasureSpec, heightMeasureSpec);
        if(scaleFactor == 0f)
        {
            getMeasurements();
        }
        setMeasuredDimension( previewWidth, previewHeight );
    }
    
    /**
     * Keeps the full ad width but a height of 0, so the view takes no vertical space while the
     * image downloads.
     */
    protected void onPreloadMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onNormalMeasure(widthMeasureSpec, heightMeasureSpec);
        if(scaleFactor == 0f)
        {
            getMeasurements();
        }
        setMeasuredDimension( actualWidth, 0 );    
    }

    /**
     * The bitmap is replaced by a copy scaled to actualWidth by actualHeight, and switching to
     * gotMeasurementsBehavior keeps later measure passes from scaling it again. onNormalMeasure
     * only runs here when the sizes are still missing.
     */
    protected void onLoadedMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if(scaleFactor == 0f)
        {
            super.onNormalMeasure(widthMeasureSpec, heightMeasureSpec);
            getMeasurements();
        }
        adBitmap = Bitmap.createScaledBitmap( adBitmap, actualWidth, actualHeight, true );
        currentBehavior = gotMeasurementsBehavior;
        setMeasuredDimension( actualWidth, actualHeight );
    }
    
    protected void onGotMeasurementsMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension( actualWidth, actualHeight );
    }

    protected void onInitDraw(Canvas c)
    {
        
    }
    
    protected void onPreloadDraw(Canvas c)
    {
        
    }

    /**
     * Draws nothing until a bitmap is set; the bitmap is drawn at its own size from the top-left
     * corner.
     */
    protected void onLoadedDraw(Canvas c)
    {
        if( adBitmap != null )
        {
            c.drawBitmap( adBitmap, 0, 0, null );
        }
    }

    /**
     * Holds the view through a WeakReference, so the listener alone does not keep the view
     * reachable.
     */
    protected static class ImageClickListener implements View.OnClickListener
    {

        private WeakReference<ImageAdView> ref;
        
        public ImageClickListener(ImageAdView view)
        {
            ref = new WeakReference<ImageAdView>(view);
        }
        
        public void onClick(View view)
        {
            ref.get().onAdClick();
        }
        
    }

    /**
     * Converts dp sizes to pixels by the display density and truncates: at density 1.5, a 150 dp
     * height gives 225 pixels and a 50 dp preview height gives 75.
     */
    protected void getMeasurements()
    {
        scaleFactor = getContext().getResources().getDisplayMetrics().density;
        actualWidth = (int)( getAdWidth() * scaleFactor );
        actualHeight = (int)( getAdHeight() * scaleFactor );
        previewWidth = (int)( getPreviewWidth() * scaleFactor );
        previewHeight = (int)( getPreviewHeight() * scaleFactor );
    }
    
    /**
     * Switches to the zero-height preload state first, then, when the config's Ad flag is set,
     * asks AdMediaCache for Image_Url with this view as the callback. A false flag, or any
     * exception such as a malformed URL or a missing key, goes to onImageLoadFail.
     */
    protected void loadAdImage()
    {
        try
        {
            URL adImageURL;
            currentBehavior = preloadBehavior;
            if( openXConfig.getBoolean("Ad") )
            {
                String adURL = openXConfig.getString("Image_Url");
                adImageURL = new URL( adURL );
                AdMediaCache.getInstance().asyncImageForURL(adImageURL, this);
                // The view is relaid so the zero-height preload measure takes effect.
                requestLayout();
            }
            else
            {
                onImageLoadFail();
            }
        }
        catch(Exception e)
        {
            Log.d(TAG, "Load image exception!", e);
            onImageLoadFail();
        }
    }
    
    /**
     * Records the click, fills the __UDID__ and __FROMAPP__ placeholders in Click_Url, then picks
     * the screen by clickThruType. The first three branches cast the context to Activity, so they
     * need the view hosted in one; a failed cast, like any other error here, is only logged.
     */
    protected void onAdClick()
    {
        try
        {
            AdManager.getInstance().registerAdClick( clickThruType );
            String clickURL = openXConfig.getString("Click_Url");
            clickURL = clickURL.replace("__UDID__", AdManager.getInstance().getUdid());
            clickURL = clickURL.replace("__FROMAPP__", AdManager.getInstance().packageName);
            Intent intent;
            // BrandBlast and InternalWeb open the same web view activity and differ only in
            // Is_Navigable; Video passes the URL as the video to play.
            if( clickThruType == AdManager.ClickThruType.BrandBlast )
            {
                intent = new Intent(getContext(), BrandBlastWebViewActivity.class);
                intent.putExtra("Click_Url", clickURL);
                intent.putExtra("Is_Navigable", true);
                ( (Activity)this.getContext() ).startActivityForResult(intent, AdActivity.REQUEST_CODE_WAS_BACKGROUNDED);
            }
            else if( clickThruType == AdManager.ClickThruType.InternalWeb )
            {
                intent = new Intent(getContext(), BrandBlastWebViewActivity.class);
                intent.putExtra("Click_Url", clickURL);
                intent.putExtra("Is_Navigable", false);
                ( (Activity)this.getContext() ).startActivityForResult(intent, AdActivity.REQUEST_CODE_WAS_BACKGROUNDED);
            }
            else if( clickThruType == AdManager.ClickThruType.Video )
            {
                intent = new Intent(this.getContext(), VideoActivity.class);
                intent.putExtra("extraVideoUrl", clickURL);
                ( (Activity)this.getContext() ).startActivityForResult(intent, AdActivity.REQUEST_CODE_WAS_BACKGROUNDED);
            }
            else
            {
                // Any other type hands the URL to whatever apps handle ACTION_VIEW, through a
                // system chooser titled View Link.
                intent = new Intent( Intent.ACTION_VIEW, Uri.parse(clickURL) );
                this.getContext().startActivity(
                        Intent.createChooser(
                                intent, "View Link")
                        );
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Ad click exception!", e);
        }
    }
    
    /**
     * Hits Tracking_Url first, then each Third_Party_Tracking_Urls entry in order. Any exception,
     * such as a missing key, ends the method quietly, so a missing Tracking_Url also means no
     * third-party hits.
     */
    protected void hitTrackingURLs()
    {
        try
        {
            AdManagerAbstractor.manager.hitTrackingURL(openXConfig.getString("Tracking_Url"));
            JSONArray aUrls = openXConfig.getJSONArray("Third_Party_Tracking_Urls");
            int l = aUrls.length();
            for(int i = 0; i < l; i++)
            {
                AdManagerAbstractor.manager.hitTrackingURL(aUrls.get(i).toString());
            }
        }
        catch (Exception e) {}
    }

    /**
     * The bitmap is stored and the state switched before layout is requested, so the next measure
     * pass runs onLoadedMeasure, which scales the bitmap; tracking URLs are hit once per
     * successful load.
     */
    @Override
    public void onImageLoadSuccess(Bitmap bmp)
    {
        adBitmap = bmp;
        currentBehavior = loadedBehavior;
        hitTrackingURLs();
        this.requestLayout();
        this.invalidate();
    }
    
}
