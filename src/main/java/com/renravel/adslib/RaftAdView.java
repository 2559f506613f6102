/*
 * A banner ad view that starts in a preload state showing a placeholder image, then fetches a JSON
 * config from a templated URL. When the config parses, it hands off to the base class's image
 * loading. When the fetch or the parse fails, it builds its own WebView and shows an offline image
 * from the app's assets. getMeasurements scales a fixed 300x50 area by scaleFactor and centers it,
 * and both the placeholder and the WebView are laid out in that rectangle. The placeholder is
 * created by loadOpenXConfig, which onPreloadLayout relies on, and it is removed when toLoaded
 * runs.
 */
package com.renravel.adslib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class RaftAdView extends BannerAdView {
	private static final String TAG = "RaftAdView";
	/**
	 * Drawable resource id for the placeholder. It is public, static and mutable so the app can
	 * set it before any view calls loadOpenXConfig.
	 */
	public static int NO_AD_DRAWABLE = 0; // Editable, by you
	
	/**
	 * Scaled WebView size and the offsets that center it, filled by getMeasurements and shared by
	 * both layout paths.
	 */
	protected int actualWebviewWidth;
	protected int actualWebviewHeight;
	protected int webviewMarginLeft;
	protected int webviewMarginTop;
	// Offline Ad Parameters
	protected int adWidth = 320;
	protected int adHeight = 70;
	protected int previewHeight = 70;
	protected int previewWidth = 320;
	/**
	 * Unscaled WebView size; with a scaleFactor of 2 it becomes 600x100.
	 */
	protected int webviewWidth = 300;
	protected int webviewHeight = 50;
	protected ImageView noAdView;
	
	public RaftAdView(Context context) {
		super(context);
	}
	public RaftAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public RaftAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public void setSectionName(String name) {
		sectionName = name;
	}
	public String getSectionName() {
		return sectionName;
	}
	@Override
	public AdManager.AdType getAdType() {
		return AdManager.AdType.ListBanner;
	}
	@Override
	public void setup() {
		
		super.setup();
	
		// Routes preload measure, layout and draw back to this view through the behavior's ref.
		// onLayout casts to RaftAdView because onPreloadLayout is declared only here.
		preloadBehavior = new DrawingBehavior(this) {
			@Override
			public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				((BannerAdView)(ref.get())).onPreloadMeasure(widthMeasureSpec, heightMeasureSpec);
			}
	
			@Override
			public void onLayout(boolean changed, int l, int t, int r, int b) {
				((RaftAdView)(ref.get())).onPreloadLayout(changed,l,t,r,b);
			}
	
			@Override
			public void onDraw(Canvas canvas) {
				((BannerAdView)(ref.get())).onPreloadDraw(canvas);
			}
		};
	}
	@Override
	public void init() {
		setBackgroundColor(Color.TRANSPARENT);

		// Starting in the preload state keeps the placeholder layout in use until toLoaded
		// switches behavior.
		currentBehavior = preloadBehavior;
	
		config = AdManager.getInstance().configForSection(getAdType());
		
		// HashMap.get returns null for a missing "BaseUrl" key, so this line then throws.
		setOpenXConfigURL(config.get("BaseUrl").toString());
	}
	@Override
	protected void getMeasurements() {
		super.getMeasurements();
		actualWebviewWidth = (int) (scaleFactor * webviewWidth); 
		actualWebviewHeight = (int) (scaleFactor * webviewHeight);
		// Example: a scaleFactor of 1.5 gives 450x75, and with actualWidth 480 and actualHeight
		// 105 both margins are 15.
		webviewMarginLeft = (actualWidth - actualWebviewWidth)/2;
		webviewMarginTop = (actualHeight - actualWebviewHeight)/2;
	}
	@Override
	protected int getAdHeight() {
		return adHeight;
	}
	@Override
	public void setOpenXConfigURL(String url) {
		openXURL = url;
	}
	public void loadOpenXConfig() {
		try {
			// __RANDOM__ gets a random string and __SECTIONNAME__ the URL-encoded section name.
			// This view is passed as the receiver of the text fetch. A malformed URL is dropped
			// silently, so no fetch starts.
			String url = openXURL.replace("__RANDOM__", AdView.getRandomString());
			url = url.replace("__SECTIONNAME__", URLEncoder.encode(sectionName));
			Log.d(TAG, "loadOpenXConfig - Loading ad config from URL:" + url);
			AdMediaCache.getInstance().asyncTextfileForURL(new URL(url), this);
		} catch (MalformedURLException e) {
		}
		// The placeholder is added whether or not the URL was valid.
		noAdView = new ImageView(getContext());
		noAdView.setImageResource(NO_AD_DRAWABLE);
		addView(noAdView);
	}
	@Override
	protected void loadAdImage() {
		super.loadAdImage();
		
		// The base loadAdImage may leave webview null, so it is checked first.
		if(webview != null) {
			webview.setHorizontalScrollBarEnabled(false);
		}
	}
	@Override
	public void onTextLoadSuccess(String text) {
		try {
			// The fetched text is parsed as JSON.
			openXConfig = new JSONObject(text);
			// A missing "Click_Action" throws just like bad JSON, and both cases fall back to the
			// offline image.
			clickThruType = AdManager.getClickThruTypeForKey(openXConfig.getString("Click_Action"));
			loadAdImage();
		} catch(Exception e) {
			Log.d(TAG, "Raft Exception onTextLoadSuccess", e);
			showOfflineAdImage();
		}
		
	}
	@Override
	public void onTextLoadFail() {
		showOfflineAdImage();
	}
	@Override
	public void onImageLoadFail() {
		showOfflineAdImage();
	}
	private void showOfflineAdImage() {
		try {
			// The WebView is built only once, so repeated failures reuse it. Measurements come
			// first so scaleFactor is known; setInitialScale takes a percentage, so 1.5 becomes
			// 150.
			if(webview == null) {
				getMeasurements();
				webview = new WebView(getContext());
				webview.setInitialScale((int)(scaleFactor*100));
				webview.setBackgroundColor(Color.TRANSPARENT);
				webview.getSettings().setJavaScriptEnabled(true);
				webview.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Returning true stops the WebView from following any link in the offline
						// page.
						return true;
					}
					@Override
					public void onPageFinished(WebView view, final String url) {
						try {
							// A finished page switches the view to the loaded state, which also
							// removes the placeholder.
							toLoaded();
						}catch(NullPointerException e){}
				    }					
				});
			}
			try {
				// The offline image name is read from the Banner section config, not the
				// ListBanner one used in init.
				HashMap<?,?> config = AdManager.getInstance().configForSection(AdManager.AdType.Banner);
				if(!config.containsKey("OfflineAdImage")) {
					Log.d(TAG, "Raft OfflineAdImage null");
				} else {
					String imageFileName = config.get("OfflineAdImage").toString();
					String offlineAdHTML = "<html><head><style type='text/css'>* {margin:0;padding:0;}</style></head><body>" +
										"<img src='%1$s' /></body></html>";
					offlineAdHTML = String.format(offlineAdHTML, imageFileName);
					webview.loadDataWithBaseURL("file:///android_asset/", offlineAdHTML, "text/html", "utf-8", null);
				}
			} catch(Exception e) {
				Log.d(TAG, "Raft Exception decoding HTML", e);
			}
		} catch (Exception e2) {
			Log.d(TAG, "Raft Exception generic", e2);
		}
	}
	@Override
	protected void onLoadedLayout(boolean changed, int l, int t, int r, int b) {	
		webview.layout(webviewMarginLeft, webviewMarginTop, actualWebviewWidth + webviewMarginLeft, actualWebviewHeight + webviewMarginTop);
		Log.d(TAG, "height:" + String.valueOf(getHeight()) + ", adHeight:" + String.valueOf(adHeight));
	}
	@Override
	protected void onPreloadMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onNormalMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// A scaleFactor of 0 means measurements have not been computed yet.
		if(scaleFactor == 0) {
			getMeasurements();
		}
		setMeasuredDimension(actualWidth, actualHeight);
	}
	protected void onPreloadLayout(boolean changed, int l, int t, int r, int b) {
		noAdView.layout(webviewMarginLeft,
				webviewMarginTop,
				actualWebviewWidth + webviewMarginLeft,
				actualWebviewHeight + webviewMarginTop);	
	}
	@Override
	protected void toLoaded() {
		super.toLoaded();
		// The reference is cleared, so a repeat call skips the removal.
		if(noAdView != null) {
			removeView(noAdView);
			noAdView = null;
		}
	}
}
