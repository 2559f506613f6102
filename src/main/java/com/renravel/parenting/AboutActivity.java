package com.renravel.parenting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.SharingUtil;
import com.renravel.parenting.data.DataHelper;
import com.renravel.woven.ContentItem;

import java.util.HashMap;

/**
 * Shows the about page from a ContentItem in a WebView, with link taps routed to sharing or an
 * outside viewer.
 */
public class AboutActivity extends BaseParentingActivity
{
	public static final String EXTRA_ABOUT_KEY = "EXTRA_ABOUT_KEY";
	private static final String TAG = "AboutActivity";

	private SharingUtil mSharingUtil;
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// Returns before any field is set, so mSharingUtil stays null when this path is taken.
		if (checkForUpdateFromDeath()) {
			return;
		}

		mContext = this;

		WebView webView = (WebView)findViewById(R.id.aboutWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new AboutWebViewClient());
		webView.setBackgroundColor(Color.TRANSPARENT);

		// Get ContentItem for about info
		ContentItem item = getAboutContentItem();
		// With no item a LoadingActivity has already been started; sectionName and mSharingUtil
		// are left unset.
		if (item == null) {
			return;
		}

		// Load in the webview
		loadWebView(webView, item);

		sectionName = "About/" + item.getAppUniqueKey();
		mSharingUtil = new SharingUtil(this, sectionName);
	}

	@SuppressWarnings("unchecked")
	private void loadWebView(WebView webView, ContentItem item)
	{
		// Preamble and postscript are optional; either may be absent and is then skipped, but the
		// config map itself must exist.
		HashMap<String, Object> configMap = (HashMap<String,Object>)ConfigManager.getInstance().hashmapForKey("ParentingFormatting");
		Object head = configMap.get("HTMLPreamble");
		Object tail = configMap.get("HTMLPostscript");

		StringBuilder htmlBuilder = new StringBuilder();
		if (head != null) {
			htmlBuilder.append(head);
		}
		String html = DataHelper.getInstance(this).getDetailByContentItem(item).htmlFragment;
		htmlBuilder.append(html);
		if (tail != null) {
			htmlBuilder.append(tail);
		}
		html = htmlBuilder.toString();

		// Get the filesystem path
		String file_base = "file:///android_asset/";
		// The asset base URL lets relative references in the fragment resolve against bundled
		// assets.
		webView.loadDataWithBaseURL(file_base, html, "text/html", "utf-8", null);
	}


	/**
	 * Grab the appropriate ContentItem for the "about" information
	 * @return The ContentItem with about info, or null if the intent has no about key
	 */
	private ContentItem getAboutContentItem()
	{
		// Get ContentItem for aboutID from the intent
		Bundle extras = getIntent().getExtras();
		// A missing extra means the activity can't know what to show, so the app restarts through
		// the loading screen.
		if ((extras == null) || !extras.containsKey(EXTRA_ABOUT_KEY)) {
			// There is an error. Restart
			final Intent intent = new Intent(this, LoadingActivity.class);
			startActivity(intent);
			return null;
		}

		String aboutId = extras.getString(EXTRA_ABOUT_KEY);
		return DataHelper.getInstance(this).getContentItemBySection(aboutId);
	}


	private class AboutWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			onLinkClick(url);

			// the link is always handled here instead of in the web view
			return true;
		}

		@SuppressWarnings("unchecked")
		private void onLinkClick(String url) 
		{
			Log.d(TAG, "Url generic: " + url);

			// A "share_this_app" link relies on mSharingUtil, which onCreate sets only after the
			// page loads; both config values must be present or toString throws.
			if (url.contains("share_this_app")) {
				HashMap<String, Object> configMap = (HashMap<String,Object>)ConfigManager.getInstance().hashmapForKey("About");
				mSharingUtil.onShare(configMap.get("ShareThisAppSubject").toString(), configMap.get("ShareThisAppURL").toString());
			} else {
				// Every other link is handed to whatever app handles ACTION_VIEW for its URI; a link
				// that no app handles is left alone.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "No app handles " + url, e);
				}
			}
		}
	}
}
