/*
 * Web view screen for an ad click: it loads the Click_Url extra with JavaScript on and hides the
 * loading overlay when a page finishes.
 */
package com.renravel.adslib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an ad's Click_Url in a web view. With Is_Navigable links open inside it; without, further
 * links go out to an outside viewer.
 */
public class BrandBlastWebViewActivity extends AdActivity {

	private static final String TAG = "BrandBlastWebViewActivity";
	public static final String EXTRA_CLICK_URL = "Click_Url";
	public static final String EXTRA_IS_NAVIGABLE = "Is_Navigable";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.brandblast);

		final boolean navigable = getIntent().getBooleanExtra(EXTRA_IS_NAVIGABLE, false);
		final String clickUrl = getIntent().getStringExtra(EXTRA_CLICK_URL);
		WebView webView = (WebView) findViewById(R.id.brandblastwebview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps the load inside the web view. A missing Is_Navigable extra
				// counts as false, so then only the click URL itself stays in, and a tapped link
				// to another page opens through ACTION_VIEW.
				if (navigable || url.equals(clickUrl)) {
					return false;
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				findViewById(R.id.loading_layout).setVisibility(View.GONE);
			}
		});
		webView.loadUrl(clickUrl);
	}

	@Override
	public void onBackPressed() {
		// Back leaves the screen at once rather than stepping back through the web view's history.
		saveWasBackgrounded();
		finish();
	}
}
