/*
 * Shows the detail of one content item in a web view held in a view flipper. onCreate wires up the
 * views, finds the position in the inherited article list of the item whose key came in the
 * intent, and titles the screen with that item's parent. setDetail then looks up the item's
 * formatter by name and lets it render into the web view. If anything in that step throws, an
 * inline error page is shown instead.
 */
package com.renravel.woven;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.R;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.FormatterDAO;

public class GenericDetailActivity extends ContentItemDetailActivity {
	public static final String EXTRA_CONTENT_ID = "extraContentId";	
	public static final String EXTRA_HEADER_ID = "extraHeaderId";
	
	protected static final String TAG = "GenericDetailActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.contentitemdetail);
	    
	    // When checkForUpdateFromDeath returns true, the rest of the setup is skipped and none of
	    // the views below are wired.
	    if (checkForUpdateFromDeath()) {
	    	// Bail, we're restoring.
	    	return;
	    }

	    setWebContentView((WebView)findViewById(R.id.contentItemDetailView));
	    AdManager adManager = AdManager.getInstance();
	    if (adManager != null) {
	    	adManager.setUserAgent(contentView);
	    }
	    
	    setViewFlipper((ViewFlipper) findViewById(R.id.contentFlipper));

	    // -1 means the extra was missing; in that case no position is chosen and no title is set.
	    int contentId = getIntent().getIntExtra(EXTRA_CONTENT_ID, -1);
		if (contentId == -1) {
			return;
		}
	    
        // Get starting position for detail details.
        int l = articles.size();
        
        // Linear search by primary key where the first match wins; if no article matches,
        // setPosition is not called.
        for (int i=0; i<l; i++) {
        	if (contentId == articles.get(i).getPrimaryKey()) {
            	setPosition(i);
            	break;
            }
        }
        
        TextView detailTitle = (TextView) findViewById(R.id.detailTitle);
	    ContentItemDAO contentItemDAO = ContentItemDAO.getInstance();
	    ContentItem parentContentItem = contentItemDAO.findParent(item, ((RenravelApplicationBase)getApplication()).getDatabaseManager());
	    detailTitle.setText(parentContentItem.getTitle());
	    
	    Log.d(TAG, "Extra data:" + parentContentItem.getExtraData());	    
	}

	protected void setDetail(ContentItemDetail detail, WebView contentView) {
		// A null detail throws before the try block, so the error page below is not used for it.
		if (detail == null) {
			Log.e(TAG, "Null detail object passed to setDetail");
			throw new NullPointerException("The detail parameter cannot be NULL");
		}

		try {
			this.detail = detail;

			RenravelApplicationBase app = (RenravelApplicationBase)getApplication();
			ContentDatabaseManager databaseManager = (ContentDatabaseManager)app.getDatabaseManager();
			
			FormatterDAO formatterDAO = FormatterDAO.getInstance();
			Formatter formatter = formatterDAO.findByName(item.getFormatterName(), databaseManager, "BasicArticleFormatter");
			// A null formatter leaves the web view as it was, with nothing logged.
			if (formatter != null) {
				formatter.formatView(contentView, item);
			}
			
		} catch (Exception e) {
			// Any exception from the database lookup or the formatting replaces the page with a
			// short message that carries the pk of the detail.
			contentView.loadData(String.format("<html><head></head><body>Error finding content item %d</body></html>", detail.pk),
					"text/html", "utf-8");

			Log.d(TAG, "Problem loading detail", e);
		}
	}
}
