/*
 * Shows a ReferenceContentItem in a WebView, following the same path as the regular formatter. A
 * non-empty jump URL is loaded directly. Otherwise the page is a centered heading with the item's
 * title, followed by the detail's fragment or its fallbacks. That text goes to the inherited
 * formatHtml together with the ParentingFormatting configuration map, and the font size
 * placeholder is filled afterwards.
 */
package com.renravel.parenting.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.renravel.corelib.ConfigManager;
import com.renravel.database.DatabaseManager;
import com.renravel.woven.BasicArticleFormatter;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

import java.util.HashMap;

public class ReferenceArticleFormatter extends BasicArticleFormatter {
	/**
	 * The title is inserted as is, e.g. "Sleep" gives <h2 style='text-align: center'>Sleep</h2>.
	 */
	private static final String DETAIL_TITLE = "<h2 style='text-align: center'>%s</h2>";
	
    public ReferenceArticleFormatter(DatabaseManager mgr) {
        super(mgr);
    }

    @Override
    public View formatView(final View view, final ContentItem item) {
    	
    	// Only ReferenceContentItem instances pass; anything else throws.
    	if (!(item instanceof ReferenceContentItem)) {
    		throw new RuntimeException("You should only be sending ContentItem to this formatter!");
    	}
    	
        final DataHelper dataHelper = DataHelper.getInstance(view.getContext());
        final ContentItemDetail detail = dataHelper.getReferenceDetailByContentItem(item);
        
        if (detail.jumpUrl != null && !detail.jumpUrl.equals("")) {
            ((WebView)view).loadUrl(detail.jumpUrl);
        }
        else {
        	// When both fragment and excerpt are empty, the title appears twice, as heading and as
        	// body.
        	String data = String.format(DETAIL_TITLE, item.getTitle());
        	String baseUrl = "file:///android_asset/";
        	
            if (detail.imageUrl != null) {
            }

            // The title heading is followed by the fragment, or failing that the excerpt, the
            // title or a fixed message.
            String fragment = detail.htmlFragment;

            if ((fragment == null) || (fragment.length() == 0)) {
                fragment = detail.excerpt;
                if ((fragment == null) || (fragment.length() == 0)) {
                    fragment = item.getTitle();
                }
                if ((fragment == null) || (fragment.length() == 0)) {
                    fragment = "(no content to display)";
                }
            }
            data += fragment;
            
            // Hands the configuration map from getData, the item and the database manager to the
            // inherited formatHtml.
            data = this.formatHtml(data, this.getData(), item, databaseManager);
            
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((Activity)view.getContext()).getApplication());
            // Only a positive saved size replaces @font_size@.
            final int fontSize = prefs.getInt("contentFontSize", -1);
            if (fontSize > 0) {
                data = data.replace("@font_size@", String.valueOf(fontSize));
            }
        	((WebView)view).loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
        }
        
        return view;
    }
    
    /**
     * Returns the ParentingFormatting map from ConfigManager, cast unchecked to HashMap.
     */
    @Override
    public HashMap<String, Object> getData() {
    	return (HashMap<String, Object>)ConfigManager.getInstance().hashmapForKey("ParentingFormatting");
    }
}
