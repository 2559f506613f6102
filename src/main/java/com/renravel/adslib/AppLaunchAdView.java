/*
 * A concrete AppLaunchImage ad with default ad and preview sizes of 320x150. init makes the
 * background transparent, marks the view hidden, reads the section's BaseUrl from AdManager and
 * starts the config load inherited from AdView. Image success and failure, and also a config text
 * failure, are forwarded to an optional ImageDisplayListener.
 */
package com.renravel.adslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AppLaunchAdView extends ImageAdView {

    private static final String TAG = "AppLaunchAdView";
    protected int adWidth = 320;
    protected int adHeight = 150;
    protected int previewDisplayWidth = 320;
    protected int previewDisplayHeight = 150;
    /**
     * Optional; every callback checks it for null before use.
     */
    public ImageDisplayListener listener;
    private boolean hidden = false;



    public AppLaunchAdView(Context context) {
        super(context);
    }

    public AppLaunchAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppLaunchAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setup() {
        super.setup();
        // Setting a click listener, even an empty one, makes the view clickable.
        this.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
            }
        });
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
        return AdManager.AdType.AppLaunchImage;
    }
    /**
     * Measures with the normal behavior, then sizes the view to the
     * actual ad dimensions, computing them first if not done yet.
     */
    @Override
    protected void onPreloadMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onNormalMeasure(widthMeasureSpec, heightMeasureSpec);
        // A scaleFactor of 0, the float default, means the measurements have not been computed
        // yet, so they are computed once here before actualWidth and actualHeight are used.
        if (this.scaleFactor == 0f) {
            getMeasurements();
        }
        this.setMeasuredDimension(this.actualWidth, this.actualHeight);
    }

    @Override
    protected void init() {
	      this.setBackgroundColor(Color.TRANSPARENT);
	      hidden=true;
        this.config = AdManager.getInstance().configForSection(this.getAdType());
        // The BaseUrl value becomes the config URL template, so its placeholders are filled in
        // AdView.setOpenXConfigURL.
        this.setOpenXConfigURL(this.config.get("BaseUrl").toString());
    }
    
    @Override
    public void onImageLoadSuccess(Bitmap bmp) {
        super.onImageLoadSuccess(bmp);
      if(this.listener!=null)
	this.listener.onImageDisplay();
    }
    
    @Override
    public void onImageLoadFail() {
        super.onImageLoadFail();
        Log.d(TAG, "onImageLoadFail");
      if(this.listener!=null)
	this.listener.onImageFail();
    }
    @Override
    public void onTextLoadFail() {
        // A config download failure is reported as an image failure, since the listener has no
        // separate text callback.
        Log.d(TAG, "onTextLoadFail");
      if(this.listener!=null)
	this.listener.onImageFail();
    }
    
    public interface ImageDisplayListener {
        public void onImageDisplay();
        public void onImageFail();
    }


}
