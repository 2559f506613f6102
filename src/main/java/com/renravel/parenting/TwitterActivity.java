/*
 * Shows a Twitter page whose address comes from the Parenting config map. The URL is not loaded
 * directly: HttpRedirectResolver first follows its redirects using the web view's user agent
 * string. The resolved address arrives in onRedirect, which loads it into the web view. The inner
 * client hides the loading overlay when a page finishes and sends link navigation to an outside
 * ACTION_VIEW activity.
 */
package com.renravel.parenting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.renravel.adslib.HttpRedirectResolver;
import com.renravel.corelib.ConfigManager;

import java.util.HashMap;

/**
 * Shows the configured Twitter page in a web view.
 */
public class TwitterActivity extends BaseParentingActivity implements HttpRedirectResolver.OnRedirectListener {

    @SuppressWarnings("unused")
    private static final String TAG = "TwitterActivity";

    private WebView mWebView;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.twitter);

        if (checkForUpdateFromDeath()) return;

        sectionName = "Twitter";

        // Kept for the inner client, which starts outside activities through it.
        mContext = this;

        mWebView = (WebView)findViewById(R.id.twitterWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new TwitterWebViewClient());

        loadWebView(mWebView);
    }

    /**
     * Resolves redirects of the configured Twitter URL using the web view's
     * user agent; the final address is loaded in onRedirect.
     */
    private void loadWebView(WebView webView) {
        // Both the Parenting map and its TwitterUrl entry must exist, since toString is called
        // without a null check.
        HashMap<?, ?> parenting = ConfigManager.getInstance().hashmapForKey("Parenting");
        String twitterUrl = parenting.get("TwitterUrl").toString();

        // The web view's own user agent is passed so that redirects resolve as they would for this
        // web view.
        HttpRedirectResolver task = new HttpRedirectResolver(webView.getSettings().getUserAgentString());
        task.setOnRedirectListener(this);
        task.execute(Uri.parse(twitterUrl));
    }

    private class TwitterWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The overlay is looked up again for each finished page; hiding a view that is already
            // gone changes nothing.
            RelativeLayout overlay = (RelativeLayout)findViewById(R.id.twitterLoadingOverlay);
            overlay.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            onLinkClick(url);
            return true;
        }

        private void onLinkClick(String uri) {
            Log.d(TAG, "Url generic: " + uri);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onRedirect(Uri forwardingAddress) {
        mWebView.loadUrl(forwardingAddress.toString());
    }
}
