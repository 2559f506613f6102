/*
 * Shows one article at a time in a WebView and pages through a static ContentItem list with swipes
 * or menu items. Each page change builds a new WebView, formats the target item into it and
 * animates it in. onFlipDone then destroys the old view and makes the new one current. Link clicks
 * and JavaScript alerts from the page are intercepted: links go to onLinkClick, and alerts of the
 * form "command:value" carry font size and min/max flags back into fields and preferences.
 * setWebContentView and setViewFlipper must have supplied the view and flipper before any paging,
 * since nothing in this class assigns them otherwise.
 */
package com.renravel.woven;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import com.renravel.adslib.R;
import com.renravel.adslib.VideoActivity;
import com.renravel.corelib.CollectionsUtility;
import com.renravel.corelib.Metrics;
import com.renravel.corelib.SharingUtil;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.database.FormatterDAO;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ContentItemDetailActivity
		extends RenravelActivityBase
		implements ContentGestureDetector.ContentGestureListener,
				ViewFlipperAnimator.OnFlipDoneListener
{
	private static final String TAG = "ContentItemDetailActivity";

	public static final String EXTRA_ARTICLE_POSITION = "articlePosition";
	public static final String EXTRA_SECTION_KEY = "sectionKey";
	public static final String EXTRA_SECTION_TITLE = "sectionTitle";
	public static final String PREFS_FONT_SIZE = "contentFontSize";
	public static final String PREFS_BASELINE_FONT_SIZE = "baselineFontSize";

	protected static final int MENU_PREV = 0;
	protected static final int MENU_NEXT = 1;
	protected static final int MENU_FONT_BIGGER = 2;
	protected static final int MENU_FONT_SMALLER = 3;
	protected static final int MENU_SHARE = 4;

	protected static final String ERROR_MSG = "<html><head></head><body>Error finding content item %d</body></html>";
	
	protected static int MAX_FONT_SIZE = 42;
	protected static int MIN_FONT_SIZE = 18;

	/**
	 * Shared by every instance. It is filled by setArticleList or loaded once in
	 * getPositionFromIntent. Once it is non-null it is reused even when a later launch carries a
	 * different section key.
	 */
	protected static ArrayList<ContentItem> articles;

	protected ContentGestureDetector detector;
	protected ViewFlipper flipper;
	protected ViewFlipperAnimator animator;
	protected WebView contentView;
	
	protected ContentItem item;
	protected int position;
	protected ContentItemDetail detail;
	protected String sectionKey;

	/**
	 * True from createNewContentView until onFlipDone; swipes and the Prev/Next menu items are
	 * ignored while it is set.
	 */
	protected boolean flipping = false;
	/**
	 * Recomputed by setPosition; these two flags gate both the swipes and the Prev/Next menu
	 * items.
	 */
	protected boolean nextItemEnabled = true;
	protected boolean prevItemEnabled = true;
	/**
	 * Holds the saved preference (-1 when none) and is then updated from the page's font alerts.
	 * makeOptionsMenu compares it against the range -2 to 2.
	 */
	protected int currentFontSize = 0;
	
	protected boolean isMinFontSize = false;
	protected boolean isMaxFontSize = false;

	private WebViewClient client;
	
    protected Handler handler;

    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        detector = new ContentGestureDetector( this );
        client 	 = new ContentWebClient( this );
        
        this.webViewTouchListener = new WebViewTouchListener(this);

        handler = new Handler();
        
        currentFontSize = PreferenceManager.getDefaultSharedPreferences( getApplication() )
        		.getInt(PREFS_FONT_SIZE, -1);
    }

	@Override
    protected void onDestroy() {
		super.onDestroy();
		
		client = null;
		item = null;
		detail = null;
		
		// Clean things up
		try {
			// Wrapped in a try because contentView is null if setWebContentView was never called;
			// the exception is swallowed.
			contentView.setWebViewClient(null);
			contentView.setWebChromeClient(null);
			contentView.destroy();
			contentView = null;
		} catch (Exception e) {
		}
	}

    /**
     * Returns the position extra (0 when absent) and stores the section key as a side effect. When
     * no list was handed over, it loads the section's children from the database. Exceptions from
     * the DAO lookups reach the caller.
     */
    protected int getPositionFromIntent() throws Exception {
		Intent intent = getIntent();
        int position = intent.getIntExtra( EXTRA_ARTICLE_POSITION, 0 );
        sectionKey = getSectionKeyFromIntent();
        
        // Did we get an array from another activity?
        if (articles == null) {
        	DatabaseManager database = ((RenravelApplicationBase) getApplication()).getDatabaseManager();
        	ContentItem section = ContentItemDAO.getInstance()
        			.findByAppUniqueId( sectionKey, database );
        	articles = ContentItemDAO.getInstance().findChildren( section, database );
        }
        
        return position;
    }
    
    protected String getSectionTitleFromIntent() {
    	return getIntent().getStringExtra( EXTRA_SECTION_TITLE );
    }
    
    protected String getSectionKeyFromIntent() {
    	return getIntent().getStringExtra( EXTRA_SECTION_KEY );
    }
    
    protected Formatter getDefaultFormatter() throws Exception {
    	DatabaseManager 	manager = ((RenravelApplicationBase) getApplication()).getDatabaseManager();
		return new DefaultArticleFormatter( manager );
    }

    protected void setWebContentView( WebView webView ) {
        this.contentView = webView;
        configContentView(this.contentView);
    }
    
    /**
     * JavaScript is enabled because the font commands and the min/max queries run through
     * javascript: URLs. The touch listener feeds the gesture detector, the WebViewClient diverts
     * every link to onLinkClick, and the chrome client turns alerts into onJsAlert calls.
     */
    protected void configContentView( WebView webView ) {
    	WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled( true );
        settings.setBuiltInZoomControls(false);
        webView.setOnTouchListener(this.webViewTouchListener);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(this.client);
        webView.setWebChromeClient(new AlertInterceptClient(this));
    }
    
    protected void destroyContentView(WebView webView)
    {
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.destroy();
    }

    protected void setViewFlipper( ViewFlipper flipper ) {
        this.flipper = flipper;
    }

    protected void setPosition( int position ) {
    	setPosition(position, contentView);
    }

    /**
     * ArrayList.get throws for an index outside the list. The prev and next flags follow the
     * index: with 5 articles, position 0 disables Prev and position 4 disables Next.
     */
    protected void setPosition( int position, WebView webView ) {
    	this.item = articles.get(position);
    	setDetail(webView, this.item.getPrimaryKey());
		prevItemEnabled = position > 0;
		nextItemEnabled = position < (articles.size() - 1);
		
		this.position = position;
	}

    /**
     * Loads the detail, then formats the item with the formatter named by the item.
     * "BasicArticleFormatter" is passed as the fallback name for that lookup, and
     * getDefaultFormatter is used when the item has no name. Any failure replaces the page with
     * ERROR_MSG; for example, pk 17 shows "Error finding content item 17".
     */
    protected void setDetail(WebView webView, int pk) {
    	try {
    		DatabaseManager manager = ((RenravelApplicationBase) getApplication()).getDatabaseManager();
			detail 			= ContentItemDAO.getInstance().findDetail( this.item, manager );
			Formatter formatter;
			String formatterName = this.item.getFormatterName();
			if ((formatterName != null) 
					&& (formatterName.length() > 0)) {
				formatter 	= FormatterDAO.getInstance().findByName(this.item.getFormatterName(),
									manager, "BasicArticleFormatter");
				
			} else {
				formatter = getDefaultFormatter();
			}
			formatter.formatView( webView, this.item );
		} catch (Exception e) {
			String html = String.format(ERROR_MSG, pk);
			webView.loadData(html, "text/html", "utf-8");
			Log.d(TAG, "Problem loading detail", e);
		}
    }

    protected void onContentItemLoaded( WebView webView ) {
    	
    }

    /**
     * A link carrying a zzext query parameter is treated as a command and never followed. The font
     * links only ask the page for lastFontSize(), and the answer comes back through onJsAlert,
     * which saves it.
     */
    protected void onLinkClick( String href ) {
    	HashMap<String,String> params = CollectionsUtility.parseGetQuery(href);
    	String zzExt = params.get( "zzext" );
    	if (zzExt != null) {
	    	if ( zzExt.equalsIgnoreCase( "share" )) {
	    		onShare();
	    	}
			else if ( "decrease_font".equalsIgnoreCase( zzExt )) {
				contentView.loadUrl("javascript:alert(\"font:\"+lastFontSize())");
				setMinMaxFontSize(contentView);
			}
			else if ( "increase_font".equalsIgnoreCase( zzExt )) {
				contentView.loadUrl("javascript:alert(\"font:\"+lastFontSize())");
				setMinMaxFontSize(contentView);
			} else if ( "save".equalsIgnoreCase( zzExt ))  {
				onSave();
			} else {
	    		onUnknownZZExt( zzExt, params, href );
	    	}
	    	return;
    	}
		// Marks video links before handing them to VideoActivity. "clip.mp4" becomes
		// "clip.mp4?fd=http", and "clip.mp4?q=1" becomes "clip.mp4?q=1&fd=http".
		if (isAVideo(href)) {
			href += 
					( ( href.indexOf( "?" ) == -1 ) 
					? "?fd=http" : "&fd=http" );
			Intent videoActivity = new Intent(this , VideoActivity.class);
			videoActivity.putExtra("extraVideoUrl", href);
			startActivity(videoActivity);
    	} else
    	{
    		// Other links open through a chooser after a possible YouTube address swap, and the
    		// metrics session is restarted.
    		href = getDesktopYoutubeURL(href, params);  
    		startActivity(Intent.createChooser(new Intent( Intent.ACTION_VIEW, Uri.parse(href)), "View link"));
    		Metrics.getInstance().restart();
    	}
    }

    /**
     * The extension test ignores case and allows text after the extension, so "clip.MP4?t=5"
     * counts as a video.
     */
    public static boolean isAVideo(String url) {
    	boolean isVideo = true;
    	
    	// rtsp and rtmp links always count as videos; anything else must have a video file extension
    	if ((url.substring(0, 4).compareToIgnoreCase("rtsp") != 0)
    			&& (url.substring(0, 4).compareToIgnoreCase("rtmp") != 0)
    			&& !url.matches(".+\\.(?i:(mov|m4v|flv|mp4|mpg|avi|wmv|ogg|3gp)).*")) {
    			isVideo = false;
    	}
    	return isVideo;
    }

    public static String getDesktopYoutubeURL(String href, HashMap<String,String> params) {
    	// For YouTube links carrying a desktop_uri parameter, use that address instead
    	try {
    	    URL oURL = new URL(href);
    	    if (oURL.getHost().indexOf("youtube.com") != -1) {
    	    	String desktopUri = params.get( "desktop_uri" );
    	    	if (desktopUri != null) {
    	    		href = desktopUri;	
    	    	}
    	    }
    	}catch (MalformedURLException e) {}  
    	
    	return href;
    }
    
    protected void onUnknownZZExt( String ext, HashMap<String,String> params, String href ) {
    	// implement this in subclasses
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)  {
    	super.onCreateOptionsMenu( menu );
    	return true;
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare, so it always reflects the current Prev/Next flags
		// and font size.
		menu.clear();
		makeOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	protected void makeOptionsMenu(Menu menu) {
		// Programatically add Prev / Next menu Option
    	if (this.nextItemEnabled) {
			// The order values (0 to 4) put Prev first and Next second, regardless of the order
			// the items are added in.
			menu.add( 0, ContentItemDetailActivity.MENU_NEXT, 1, "Next Article" ).setIcon( R.drawable.next_arrow );
    	}
    	if (this.prevItemEnabled) {
			menu.add( 0, ContentItemDetailActivity.MENU_PREV, 0, "Prev Article" ).setIcon( R.drawable.prev_arrow );
    	}
    	menu.add( 0, ContentItemDetailActivity.MENU_SHARE, 2, "Share" ).setIcon( R.drawable.share );
    	
    	// The font items appear only while the size is strictly inside -2 to 2, the range
    	// getTextSizeForInt maps. For example, at 2 "Bigger Font" is left out.
    	if (currentFontSize > -2) {
    		menu.add( 0, ContentItemDetailActivity.MENU_FONT_SMALLER, 3, "Smaller Font" ).setIcon( R.drawable.font_smaller );
    	}
    	if (currentFontSize < 2) {
        	menu.add( 0, ContentItemDetailActivity.MENU_FONT_BIGGER, 4, "Bigger Font" ).setIcon( R.drawable.font_bigger );
    	}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		respondToOptionsMenu( item );
    	return super.onOptionsItemSelected( item );
    }

    protected void respondToOptionsMenu( MenuItem item ) {
		switch (item.getItemId()) {
	    	// Prev maps to a right swipe and Next to a left swipe, so the menu uses the same
	    	// gating as gestures.
	    	case MENU_PREV:
		    	onSwipeRight();
		    	break;
	    	case MENU_NEXT:
		    	onSwipeLeft();
		    	break;
	    	case MENU_SHARE:
	    		onShare();
		    	break;
	    	case MENU_FONT_BIGGER:
	    		onFontBigger();
	    		break;
	    	case MENU_FONT_SMALLER:
	    		onFontSmaller();
	    		break;
		}
    }
    
    protected void onShare()
    {
		SharingUtil share = new SharingUtil( this, sectionKey );
		share.onShare( item, detail );
    }

    protected void onFontBigger()
    {
		// The page script changes the size and reports the new value through an alert, which
		// onJsAlert saves. The min/max flags are then asked for again.
		contentView.loadUrl("javascript:alert(\"font:\"+larger());");
		setMinMaxFontSize(contentView);
    }

    protected void onFontSmaller()
    {
    	contentView.loadUrl("javascript:alert(\"font:\"+smaller());");
    	setMinMaxFontSize(contentView);
    }

    protected void onSave() {
    	
    }
    
	@Override
    public void onSwipeLeft() {
    	if (!flipping && nextItemEnabled) {
            createNewContentView(-1);
    	}
    }

	@Override
    public void onSwipeRight() {
    	if (!flipping && prevItemEnabled) {
    		createNewContentView(1);
    	}
    }

	@Override
    public void onSingleTapConfirmed(MotionEvent e) {
    }

	@Override
	public void onDoubleTap(MotionEvent e) {
	}
	
	@Override
    public void onContentViewScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    }

    /**
     * delta is -1 for next and +1 for previous, and position + -delta applies it; for example,
     * position 3 with delta 1 moves to 2. flipping is set first so repeated swipes are ignored
     * until onFlipDone. The new view is configured and filled before the animation starts, and the
     * last argument tells the animator the direction (true means going back).
     */
    protected void createNewContentView( int delta ) {
    	flipping = true;
        WebView newContentView = generateWebView();
        configContentView(newContentView);
        setPosition( position + -delta, newContentView );
        animator = new ViewFlipperAnimator( this );
        animator.flipView( flipper, newContentView, contentView, delta > 0 );
    }
    
    protected WebView generateWebView() {
    	return new WebView(this);
    }

	@Override
    public void onFlipDone( View view ) {
    	// Clears the callbacks on the old view and destroys it, and the flipped-in view becomes the
    	// current content view.
    	destroyContentView(contentView);
        contentView = (WebView)view;
        animator = null;
        flipping = false;
    }
    
    public interface OptionsMenuFormatter
    {
   	    public abstract boolean onCreateOptionsMenu( Menu menu );
	    public abstract boolean onPrepareOptionsMenu( Menu menu );
    }
    
    /**
     * Holds the activity weakly so the WebView's client does not keep it alive. Returning true
     * from shouldOverrideUrlLoading means the WebView never loads a clicked link itself.
     */
    protected static class ContentWebClient extends WebViewClient
    {
    	private WeakReference<ContentItemDetailActivity> ref;
    	
		public ContentWebClient(ContentItemDetailActivity activity) {
    		ref = new WeakReference<ContentItemDetailActivity>( activity );
		}
    	
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url )
        {
            ref.get().onLinkClick( url );
            return true;
        }

        @Override
        public void onPageFinished( WebView view, String url ) {
        	ref.get().setMinMaxFontSize(view);
        	ref.get().onContentItemLoaded( view );
        }
    }

    /**
     * Alerts are never shown to the user. confirm() lets the page script continue, and the message
     * is passed to onJsAlert.
     */
    protected static class AlertInterceptClient extends WebChromeClient {
    	
    	private WeakReference<ContentItemDetailActivity> ref;
    	
		public AlertInterceptClient(ContentItemDetailActivity activity) {
    		ref = new WeakReference<ContentItemDetailActivity>( activity );
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			ref.get().onJsAlert( message );
			result.confirm();
			return true;
		}
    }
    
    /**
     * Messages must split into exactly two parts on ":", so a value that itself contains a colon
     * is ignored. For example, "font:24" saves 24, and a non-numeric size is ignored.
     */
    public void onJsAlert( String message ) {
    	String[] args = message.split(":");
    	if (args.length == 2) {
    		String command = args[0];
    		if ("font".equalsIgnoreCase(command)) {
        		try {
        			int fontSize = Integer.parseInt( args[1] );
        			saveFontSize(fontSize);
        		} catch ( NumberFormatException e) {
        		}
        	} else if ( "isMin".equalsIgnoreCase( command )) {
                Log.d("ContentItemDetailActivity", "Is minimum font size? " + args[1]);
        		// Boolean.parseBoolean yields true only for "true" in any case; any other text
        		// clears the flag.
        		isMinFontSize = Boolean.parseBoolean(args[1]);
        	} else if ( "isMax".equalsIgnoreCase( command )) {
        		Log.d("ContentItemDetailActivity", "Is maximum font size? " + args[1]);
        		isMaxFontSize = Boolean.parseBoolean(args[1]);
        	} else if ( "log".equalsIgnoreCase( command )) {
        		Log.d("ContentItemDetailActivity", "JavaScript alert: " + args[1]);
        	}
    	}
    }
    
    /**
     * commit writes the preference synchronously before the field is updated.
     */
    protected void saveFontSize(int fontSize) {
    	SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences( getApplication() );
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(PREFS_FONT_SIZE, fontSize);
		edit.commit();
		currentFontSize = fontSize;
    }

    /**
     * Writes both the baseline and the current size, so the two preferences match afterwards.
     */
    protected void saveBaselineFontSize(int fontSize) {
    	SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences( getApplication() );
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(PREFS_BASELINE_FONT_SIZE, fontSize);
		edit.putInt(PREFS_FONT_SIZE, fontSize);
		edit.commit();
		currentFontSize = fontSize;
    }

    /**
     * The two queries run in order, but their answers arrive later through onJsAlert, so
     * isMinFontSize and isMaxFontSize are not updated when this returns.
     */
    protected void setMinMaxFontSize(WebView view) {
    	view.loadUrl("javascript:alert(\"isMin:\"+isMin());");
    	view.loadUrl("javascript:alert(\"isMax:\"+isMax());");
    }

    /**
     * Maps -2 to 2 onto WebSettings text sizes; any other value returns null.
     */
    protected static WebSettings.TextSize getTextSizeForInt( int fontSize ) {
    	WebSettings.TextSize size = null;
    	
    	switch (fontSize) {
    		case -1:
    			size = WebSettings.TextSize.SMALLER;
    			break;
    		case -2:
    			size = WebSettings.TextSize.SMALLEST;
    			break;
    		case 0:
    			size = WebSettings.TextSize.NORMAL;
    			break;
    		case 1:
    			size = WebSettings.TextSize.LARGER;
    			break;
    		case 2:
    			size = WebSettings.TextSize.LARGEST;
    			break;
    	}
    	return size;
    }

    /**
     * Calling this before the activity starts makes getPositionFromIntent use this list instead of
     * loading the section from the database.
     */
    public static void setArticleList(ArrayList<ContentItem> articleList) {
    	ContentItemDetailActivity.articles = articleList;
    }
    
    
	/**
	 * Tries the resolve info's own label first, then the activity's label, and finally the
	 * application label.
	 */
	public static String getLabelForResolveInfo( ResolveInfo info, PackageManager pm ) {
        String label = null;

        if( info.labelRes != 0 ) {
        	CharSequence text = pm.getText( info.activityInfo.packageName, info.labelRes, info.activityInfo.applicationInfo );
        	label = text == null ? null : text.toString();
        }

        if( label == null && info.activityInfo.labelRes != 0 ) {
        	CharSequence text = pm.getText( info.activityInfo.packageName, info.activityInfo.labelRes, info.activityInfo.applicationInfo );
        	label = text == null ? null : text.toString();
        }

        if( label == null ) {
            label = pm.getApplicationLabel( info.activityInfo.applicationInfo ).toString();
        }

        return label;
    }
    
    protected static class WebViewTouchListener implements View.OnTouchListener {
    	
    	private WeakReference<ContentItemDetailActivity> ref;

		public WebViewTouchListener(ContentItemDetailActivity activity) {
    		ref = new WeakReference<ContentItemDetailActivity>( activity );
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Return true to block the event from WebKit
			ref.get().onWebviewTouch( event );
	   		return false;	// WebView needs to get the touch event in order to display links in the text
		}
	    
    }
    protected WebViewTouchListener webViewTouchListener;

    /**
     * The detector turns touches into the swipe and tap callbacks above; for example, a left swipe
     * reaches onSwipeLeft.
     */
    protected void onWebviewTouch(MotionEvent event) {
		detector.onTouch( event );
    }
    
}
