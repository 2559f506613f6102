/*
 * Abstract activity that shows an about page in a WebView, configured by the config map whose key
 * arrives in the EXTRA_CONFIG_KEY intent extra. onCreate is final: when checkForUpdateFromDeath
 * returns true it calls onUnsuccessfulCreate, and otherwise it calls the subclass's
 * onSuccessfulCreate. A subclass hands its WebView to setWebContentView. That method loads inline
 * HTML from the config, or falls back to a stored content item rendered by a Formatter. Every link
 * tapped in the page goes through onLinkClick, which opens either the video player or an external
 * app.
 */
package com.renravel.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renravel.adslib.VideoActivity;
import com.renravel.corelib.CollectionsUtility;
import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.database.FormatterDAO;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetailActivity;
import com.renravel.woven.DefaultArticleFormatter;
import com.renravel.woven.Formatter;

import java.util.HashMap;

public abstract class AboutActivity extends RenravelActivityBase {

	/**
	 * SettingsAdapter sets this extra to ABOUT_PARTNER_CONFIG_KEY or ABOUT_RENRAVEL_CONFIG_KEY.
	 */
	public static final String EXTRA_CONFIG_KEY = "extraConfigKey";
	public static final String ABOUT_PARTNER_CONFIG_KEY = "AboutPartner";
	public static final String ABOUT_RENRAVEL_CONFIG_KEY = "AboutRenravel";

    /**
     * Keys inside the selected config map. The HTML entry is tried first, and ContentItemKey is
     * used only when that attempt throws.
     */
    protected static final String ABOUT_HTML_KEY = "HTML";
    protected static final String ABOUT_ID_KEY = "ContentItemKey";
	/**
	 * The %s receives the content item id that could not be shown.
	 */
	protected static final String ERROR_MSG = "<html><head></head><body>Error finding content item %s</body></html>";
	private static final String TAG = "AboutActivity";
	private WebView contentView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses cannot override onCreate, so their setup belongs in onSuccessfulCreate.
        if (checkForUpdateFromDeath()) {
            onUnsuccessfulCreate(savedInstanceState);
        } else {
            onSuccessfulCreate(savedInstanceState);
        }

    }

    /**
     * Does nothing by default, so the activity stays empty unless a subclass overrides this.
     */
    protected void onUnsuccessfulCreate(Bundle savedInstanceState) {
    }

    @Override
	protected void onStartedFromBackground() {
		checkForUpdateNeeded(RenravelActivityBase.LOADING_CLASS);	
	}

    /**
     * Binds the page's WebView, enables JavaScript, and loads the content selected by the intent
     * extra.
     */
    protected void setWebContentView(WebView contentView){
        this.contentView = contentView;
        final WebSettings settings = contentView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        contentView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        contentView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                onLinkClick(url);
                // Returning true stops the WebView from navigating itself, so the about page stays
                // loaded and each link is handled by onLinkClick.
                return(true);
            }
        });

        String extraConfigKey = this.getIntent().getStringExtra(AboutActivity.EXTRA_CONFIG_KEY);
        HashMap<?, ?> config = ConfigManager.getInstance().hashmapForKey(extraConfigKey);
        // If the config map or its HTML entry is null, the call fails with NullPointerException
        // and control drops to the ContentItemKey fallback.
        try{
            String html = config.get(ABOUT_HTML_KEY).toString();
            // The asset base URL lets relative image and link paths in the HTML resolve against
            // the app's bundled assets.
            contentView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }catch(NullPointerException e){
            try{
                String aboutId = config.get(ABOUT_ID_KEY).toString();
                setDetail(contentView, aboutId);
            }catch(Exception f){
                Log.d(TAG, "Problem loading detail", f);
            }
        }
    }

    /**
     * Looks up the content item by its app-unique id and chooses a Formatter. A null or empty
     * formatter name gives DefaultArticleFormatter, and any other name is looked up through
     * FormatterDAO. Any exception shows ERROR_MSG instead; for id "faq" the page reads "Error
     * finding content item faq".
     */
    protected void setDetail(WebView contentView, String aboutId) {
        try {
            DatabaseManager db = ((RenravelApplicationBase)getApplication()).getDatabaseManager();
            ContentItem item = ContentItemDAO.getInstance().findByAppUniqueId(aboutId, db);
            Formatter f;
            String formatterName = item.getFormatterName();
            if(formatterName != null){
                if(formatterName.length() > 0){
                    f = FormatterDAO.getInstance().findByName(item.getFormatterName(), db, "BasicArticleFormatter");
                }else{
                    f = new DefaultArticleFormatter(db);
                }
            }else{
                f = new DefaultArticleFormatter(db);
            }
            f.formatView(contentView, item);
        } catch (Exception ex) {
            contentView.loadData(String.format(ERROR_MSG, aboutId), "text/html", "utf-8");
            Log.d(TAG, "Problem loading detail", ex);
        }
    }

    protected void onLinkClick(String url){
        // The parsed query is only needed by the non-video branch.
        HashMap<String, String> parameterMap = CollectionsUtility.parseGetQuery(url);
        if (ContentItemDetailActivity.isAVideo(url)) {
            // Appends the fd parameter using the right separator: "…/clip.mp4" becomes
            // "…/clip.mp4?fd=http", and "…/watch?v=3" becomes "…/watch?v=3&fd=http".
            String newUrl = url + (url.indexOf("?") == -1 ? "?fd=http" : "&fd=http");
            Intent i = new Intent(this, VideoActivity.class);
            i.putExtra(VideoActivity.EXTRA_VIDEO_URL, newUrl);
            startActivity(i);
        } else {
            // this url try to switch to desktop url if possible
            String urlToVisit = ContentItemDetailActivity.getDesktopYoutubeURL(url, parameterMap);
            // A chooser lets the user pick which app opens the link.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(urlToVisit)), "View link"));
        }
    }

    protected void onJSAlert(String message){
        // hook for subclasses that handle JavaScript alerts
    }

    /**
     * Called from onCreate when checkForUpdateFromDeath returns false; it is the place to build
     * the view and call setWebContentView.
     */
    protected abstract void onSuccessfulCreate(Bundle savedInstanceState);

}
