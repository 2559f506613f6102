/*
 * Renders a content item's detail into a WebView. formatView loads a non-empty jump URL directly.
 * Otherwise it takes the first non-empty value of the HTML fragment, excerpt and title, and wraps
 * it in the optional preamble and postscript from the formatter settings. It then fills in the
 * date and font-size placeholders and loads the result with the app's asset folder as base URL.
 */
package com.renravel.woven;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.renravel.database.ContentItemDAO;
import com.renravel.database.DataObjectException;
import com.renravel.database.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class BasicArticleFormatter extends AbstractFormatter {
	
	private static final String TAG = "BasicArticleFormatter";
	public static final String KEY_HTML_PREAMBLE = "HTMLPreamble";
	public static final String KEY_HTML_POSTSCRIPT = "HTMLPostscript";
	public static SimpleDateFormat FORMAT = new SimpleDateFormat("h:mm a zzz, E, MMM d, yyyy");
	/**
	 * When null, getDetailDateString falls back to FORMAT; it is public, so callers can assign it.
	 */
	public static SimpleDateFormat DETAIL_FORMAT = null;
	protected static final String CONTENTITEM_FONTSIZE_PLACEHOLDER = "@font_size@";
	protected static final String CONTENTITEM_PUBDATE_PLACEHOLDER = "@date@";
	
	public static String getDateString(Date date) {
		return FORMAT.format(date);
	}
	
	protected BasicArticleFormatter(DatabaseManager databaseManager) {
		super(databaseManager);
	}

	// constructors & initializers
	public BasicArticleFormatter(SQLiteCursor cursor, DatabaseManager databaseManager) throws DataObjectException {
		super(cursor, databaseManager);
	}
	
	public String getDetailDateString(Date date){
		if(DETAIL_FORMAT==null){
			return FORMAT.format(date);
		} else {
			return DETAIL_FORMAT.format(date);
		}
	}
	
	public String formatHtml(String html, HashMap data, ContentItem contentItem, DatabaseManager databaseManager) {
		Object preamble = data.get(KEY_HTML_PREAMBLE);
		Object postscript = data.get(KEY_HTML_POSTSCRIPT);
		
		StringBuilder result = new StringBuilder();
		if (preamble != null) {
			result.append(preamble);
		}
		result.append(html);
		if (postscript != null) {
			result.append(postscript);
		}
		
		return result.toString().replace(CONTENTITEM_PUBDATE_PLACEHOLDER, getDetailDateString(getDetailDate(contentItem, databaseManager)));
	}
	
	/**
	 * Overridable source of the date that fills the date placeholder.
	 */
	protected Date getDetailDate(ContentItem contentItem, DatabaseManager databaseManager)
	{
		return ContentItemDAO.getInstance().getDateForContentItem(contentItem, databaseManager);
	}
	
	@Override
	public View formatView(View articleView, ContentItem contentItem) {
		ContentItemDetail detail = ContentItemDAO.getInstance().findDetail(contentItem, databaseManager);
		if (detail.jumpUrl!=null && detail.jumpUrl.length() > 0) {
			// Just launch the URL in our webview
			((WebView)articleView).loadUrl(detail.jumpUrl);
			
		} else {
			String html = detail.htmlFragment;
			// Relative links and resources in the HTML resolve against the app's assets folder.
			String baseUrl = "file:///android_asset/";
			if (html == null || html.length() == 0) {
				html = detail.excerpt;
				if (html == null || html.length() == 0) {
					html = contentItem.getTitle();
				}
				if (html == null || html.length() == 0) {
					html = "(no content to display)";
				}
			} 
			html = formatHtml(html, this.getData(), contentItem, databaseManager);
			
			// The view's context must be an Activity; its application supplies the default shared
			// preferences.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(((Activity)articleView.getContext()).getApplication());
			int fontsize = sp.getInt("contentFontSize", -1);
			// When the size is unset or not positive, the font-size placeholder stays in the HTML
			// as it is.
			if(fontsize>0){
				html = html.replace(CONTENTITEM_FONTSIZE_PLACEHOLDER, String.valueOf(fontsize));
			}
			((WebView)articleView).loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
		}
		
		return articleView;
	}
}
