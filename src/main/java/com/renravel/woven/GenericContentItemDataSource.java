/*
 * Loads the child content items of one section through ContentItemDAO when constructed, and serves
 * them as a list with a single view type in which every row is enabled.
 */
package com.renravel.woven;

import android.util.Log;

import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;

import java.util.ArrayList;

public class GenericContentItemDataSource implements ContentItemDataSource {
	private static final String TAG = "ContentItemDataSource";

	private ArrayList<ContentItem> articles = null;
	private ContentItem root;
	
    public GenericContentItemDataSource(int sectionId, DatabaseManager databaseManager) {
    	
    	ContentItemDAO itemDAO = ContentItemDAO.getInstance();
    	// The list is read once here; getCount and getArticles return this same list later, so
    	// rows added to the database afterwards do not appear. An empty section is only logged.
    	articles = itemDAO.findChildrenByPk(sectionId, databaseManager);
    	
    	if (articles.size() == 0) {
    		Log.d(TAG, "section " + sectionId + " has no articles.");
    	}
    	
    }

	public int getCount() {
		return articles.size();
	}

	public ArrayList<ContentItem> getArticles() {
		return articles;
	}

	public ContentItem getRoot() {
		return root;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}
}
