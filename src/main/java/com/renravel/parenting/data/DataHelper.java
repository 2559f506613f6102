package com.renravel.parenting.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.parenting.Parenting;
import com.renravel.parenting.R;
import com.renravel.parenting.utilities.ChildDatabaseHelper;
import com.renravel.parenting.utilities.ReferenceDatabaseHelper;
import com.renravel.parenting.utilities.SearchDatabaseHelper;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

import java.util.ArrayList;
import java.util.Random;

public class DataHelper {
	private static final String TAG = "DataHelper";
	
	private static final int EARLY_YEARS_MIN = 1;
	private static final int EARLY_YEARS_MAX = 4;
	
	private static DataHelper mInstance = null;
	private static Context mContext;
	private static SearchTask mSearchTask = null;
	
	private static final String SEARCH_LIMIT = "GROUP BY lower(title) ORDER BY title ASC LIMIT 20";
	private static final String SEARCH_QUERY = "SELECT * FROM content_items ci "
		+ "LEFT OUTER JOIN content_item_details cid "
		+ "ON ci.detail_fk = cid.id "
		+ "WHERE ci.detail_fk NOT NULL "
		+ "AND (ci.title LIKE ? "
		+ "OR ci.subtitle LIKE ? "
		+ "OR cid.excerpt LIKE ? "
		+ "OR cid.html_fragment LIKE ? "
		+ "OR cid.image_caption LIKE ?) "
		+ "AND ci.title != 'About Parenting' "
		+ "AND ci.title != 'About The Renravel Network' " // This is not searchable
		+ SEARCH_LIMIT;
	
	private static final String SEARCH_SECTION = "AND ci.parent_fk = ? ";
	
	private static final String BASE_SEARCH_QUERY = "SELECT * FROM content_items ci "
		+ "LEFT OUTER JOIN content_item_details cid "
		+ "ON ci.detail_fk = cid.id "
		+ "WHERE ci.detail_fk NOT NULL "
		+ "AND (ci.title LIKE ? "
		+ "OR ci.subtitle LIKE ? "
		+ "OR cid.excerpt LIKE ? "
		+ "OR cid.html_fragment LIKE ? "
		+ "OR cid.image_caption LIKE ?) "
		+ "AND ci.title != 'About Parenting' "
		+ "AND ci.title != 'About The Renravel Network' "; // This is not searchable
	private static final String SEARCH_QUERY_BY_SECTION = BASE_SEARCH_QUERY + SEARCH_SECTION
		+ SEARCH_LIMIT;
	
	// Singleton constructor (thread safe)
    public synchronized static DataHelper getInstance(Context context) { 
    	// The context is replaced on every call, so all instance methods use the most recently
    	// supplied one. Passing the application context keeps the stored context from holding an
    	// activity.
    	mContext = context;
    	
    	if (mInstance == null) {
        	mInstance = new DataHelper();
        }
    	
    	return mInstance;
    }

    /**
     * Retrieve the content database manager
     * @return
     */
    public final static DatabaseManager getContentDbMgr(Context context) {
    	return ((Parenting) context.getApplicationContext()).getDatabaseManager();
    }
    
    /**
     * Retrieve the reference database (this gets used by the getReference* methods)
     * @return
     */
    public final static SQLiteDatabase getReferenceDb(Context context) {
    	// Each call builds a new helper and connection; every caller closes the returned database
    	// itself.
    	return new ReferenceDatabaseHelper(context).getReadableDatabase();
    }
    
    /**
     * Retrieve the search database
     * @return
     */
    public final static SQLiteDatabase getSearchDb(Context context) {
    	return new SearchDatabaseHelper(context).getReadableDatabase();
    }

    /**
     * Get the child articles of a section, customized by age for the per-stage sections
     * @param parentContentItem
     * @param featuredArticle
     * @return
     */
    public ArrayList<ContentItem> getReferenceContentItemsByParent(ContentItem parentContentItem, ContentItem featuredArticle){
    	// Only these three stage keys have age-bucketed content; every other section is returned
    	// as one flat list. getAppUniqueKey must not be null here.
    	if (parentContentItem.getAppUniqueKey().equals("Pregnancy") ||
    			parentContentItem.getAppUniqueKey().equals("FirstYear") ||
    			parentContentItem.getAppUniqueKey().equals("SecondYear")){
    		return getReferenceContentItemsByParentCustomized(parentContentItem, featuredArticle);
    	} else {
    		return getReferenceContentItemsByParentUncustomized(parentContentItem, featuredArticle);
    	}
    }

	/**
	 * Get the content for a section, customized per child, when applicable
	 * @param parentContentItem
	 * @param featuredArticle
	 */
	private ArrayList<ContentItem> getReferenceContentItemsByParentCustomized(ContentItem parentContentItem, ContentItem featuredArticle){
		ArrayList<ContentItem> subArticles = new ArrayList<ContentItem>();
		
		SQLiteDatabase db = getReferenceDb(mContext);
		try {
			if (featuredArticle != null){
				SectionTitleContentItem sectionTitleContentItem = new SectionTitleContentItem(mContext.getString(R.string.featured_article));
				sectionTitleContentItem.setResultCount(1);
				subArticles.add(sectionTitleContentItem);
			
				subArticles.add(featuredArticle);
			}
			
			Child child = null;
			// This opens and closes the child database inside the reference database's try block;
			// the two databases are separate connections.
			ArrayList<Child> children = selectChildrenByStageViaSectionItem(parentContentItem);
			if (children.size() > 0){
				child = children.get(0);
			}
			
			
			Cursor cursor = null;
			String query = null;
			// Defaults describe the first year: 31-day months, buckets 0 through 12.
			int divisor = 31;
			int months = 12;
			int beginning = 0;
			if (parentContentItem.getAppUniqueKey().equals("Pregnancy")){
				divisor = 7;
				months = 52;
			} else if (parentContentItem.getAppUniqueKey().equals("SecondYear")){
				beginning = 12;
				months = 24;
			}
			
			// Walks each period of the stage, building one section title per non-empty bucket.
			// Months run 0..12 for the first year, 12..24 for the second year, and weeks 0..52 for
			// pregnancy; the upper bound is inclusive, so one extra bucket past the stage is also
			// queried.
			for (int month = beginning ; month <= months ; month++){
				// Buckets are measured in days (31 per month) or weeks-as-days (7 per week)
				// against abs(extra_data). For month 3 with divisor 31 the range is 93 up to but
				// not including 124, so an item exactly on a boundary opens the later bucket only.
				int monthBegin = month * divisor;
				int monthEnd = monthBegin + divisor;
				query = "select * from content_items where parent_fk = " + parentContentItem.getPrimaryKey()
					+" and abs(extra_data) >= "+monthBegin+" and abs(extra_data) < "+monthEnd;
				
				cursor = db.rawQuery(query, null);
				if (cursor.getCount() > 0){
					String sectionTitle = divisor == 31 ? mContext.getString(R.string.month) : mContext.getString(R.string.week);
					// Titles are one-based: bucket month 0 is labelled 1, and the string resource
					// must take one integer format argument.
					SectionTitleContentItem sectionTitleContentItem = new SectionTitleContentItem(String.format(sectionTitle, month+1));
					sectionTitleContentItem.setResultCount(cursor.getCount());
					// Only the first child matching the stage is used to mark the highlighted
					// bucket; its one-based age must equal month+1 for the marker to be set.
					if (child != null){
						if (parentContentItem.getAppUniqueKey().equals("Pregnancy")){
							if (child.getPregnancyAgeInWeeks() == month+1){
								sectionTitleContentItem.setCustomizedPosition(true);
							}
						} else {
							if (child.getAgeInMonths() == month+1){
								sectionTitleContentItem.setCustomizedPosition(true);
							}
						}
					}
					subArticles.add(sectionTitleContentItem);
					
					if (cursor.moveToFirst()){
						do {
							ContentItem child_ci = new ReferenceContentItem((SQLiteCursor) cursor);
							subArticles.add(child_ci);
						} while (cursor.moveToNext());
					}
				}
				
				// Each bucket opens its own cursor, so it is closed every iteration to keep only
				// one open at a time.
				cursor.close();
			}
	    } 
		finally {
	       
	        if (db != null) {
	        	db.close();
	        }
	    }
		
		return subArticles;
	}
	
	/**
	 * Get the content regardless of the customized settings
	 * @param parentContentItem
	 * @param featuredArticle
	 */
	private ArrayList<ContentItem> getReferenceContentItemsByParentUncustomized(ContentItem parentContentItem, ContentItem featuredArticle){
		ArrayList<ContentItem> subArticles = new ArrayList<ContentItem>();
		
		SQLiteDatabase db = getReferenceDb(mContext);
		try {
			if (featuredArticle != null){
				SectionTitleContentItem sectionTitleContentItem = new SectionTitleContentItem(mContext.getString(R.string.featured_article));
				sectionTitleContentItem.setResultCount(1);
				subArticles.add(sectionTitleContentItem);
				
				subArticles.add(featuredArticle);
			}
			
			Cursor cursor = null;
			String query = "select * from content_items where parent_fk = " + parentContentItem.getPrimaryKey();
			
			cursor = db.rawQuery(query, null);
			// The "articles" heading is only needed to separate the list from the featured block;
			// without a featured article the items are returned with no heading.
			if (featuredArticle != null && cursor.getCount() > 0){
				SectionTitleContentItem sectionTitleContentItem = new SectionTitleContentItem(mContext.getString(R.string.articles));
				sectionTitleContentItem.setResultCount(cursor.getCount());
				subArticles.add(sectionTitleContentItem);
			}
			if (cursor.moveToFirst()){
				do {
					ContentItem child_ci = new ReferenceContentItem((SQLiteCursor) cursor);
					subArticles.add(child_ci);
				} while (cursor.moveToNext());
			}
			cursor.close();
	    } 
		finally {
	       
	        if (db != null) {
	        	db.close();
	        }
	    }
		
		return subArticles;
	}

	/**
	 * Get the reference content item with the same app unique key as a section
	 * @param sectionContentItem
	 * @return
	 */
	public ContentItem getReferenceContentItemBySection(ContentItem sectionContentItem){
		ContentItem parentContentItem = null;
		
		SQLiteDatabase db = getReferenceDb(mContext);
		try {
			Cursor cursor = null;
			String query = "select * from content_items where app_unique_key = ?";

			cursor = db.rawQuery(query, new String[]{sectionContentItem.getAppUniqueKey()});
			if (cursor.moveToFirst()){
				parentContentItem = new ReferenceContentItem((SQLiteCursor) cursor);
			}
			cursor.close();
	    } 
		finally {
	       
	        if (db != null) {
	        	db.close();
	        }
	    }
		return parentContentItem;
	}
	
	/**
	 * Get the article detail for a reference content item
	 * @param contentItem
	 * @return
	 */
	public ContentItemDetail getReferenceDetailByContentItem(ContentItem contentItem){
		ContentItemDetail detail = null;
	
		SQLiteDatabase db = getReferenceDb(mContext);
		try {
			Cursor cursor = null;
			String query = "select * from content_item_details where id = " + contentItem.getDetailFk();
	
			cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()){
				detail = new ContentItemDetail((SQLiteCursor) cursor);
			}
			cursor.close();
	    } 
		finally {
	       
	        if (db != null) {
	        	db.close();
	        }
	    }
	
		return detail;
	}
	
	/**
	 * Get the reference content item for a given primary key
	 * @param pk
	 * @return
	 */
	public ContentItem getReferenceContentItemByKey(int pk){
		ContentItem contentItem = null;
		
		SQLiteDatabase db = getReferenceDb(mContext);
		try {
			Cursor cursor = null;
			String query = "select * from content_items where id = " + pk;
	
			cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()){
				contentItem = new ReferenceContentItem((SQLiteCursor) cursor);
			}
			cursor.close();
	    } 
		finally {
	       
	        if (db != null) {
	        	db.close();
	        }
	    }
		
		return contentItem;
	}
	
	/**
	 * Get the parent reference content item of a content item
	 * @param contentItem
	 * @return
	 */
	public ContentItem getReferenceParentContentItemByChild(ContentItem contentItem){
		return getReferenceContentItemByKey(contentItem.getParentFk());
	}
	
	public ContentItem getParentContentItemByChild(ContentItem contentItem){
		return getContentItemByKey(contentItem.getParentFk());
	}
	
	/**
	 * Get the child articles for a contentItem
	 * @param contentItem
	 * @return
	 */
	public ArrayList<ContentItem> getContentItemsByParent(ContentItem contentItem){
		DatabaseManager dbMgr = getContentDbMgr(mContext);
		try {
			ContentItemDAO dao = ContentItemDAO.getInstance();
			return dao.findChildrenByPk(contentItem.getPrimaryKey(), dbMgr);
		}
		finally {
	       
	        if (dbMgr != null) {
	        	dbMgr.closeConnection();
	        }
	    }
	}
	
	/**
	 * Get the article detail for a content item
	 * @param contentItem
	 * @return
	 */
	public ContentItemDetail getDetailByContentItem(ContentItem contentItem){
		// The connection is not closed here, unlike getContentItemsByParent.
		DatabaseManager dbMgr = getContentDbMgr(mContext);
		ContentItemDAO dao = ContentItemDAO.getInstance();
		return dao.findDetail(contentItem, dbMgr);
	}
	
	/**
	 * Retrieve a random article underneath a parent article
	 * @param sectionContentItem
	 * @return
	 */
	public ContentItem getRandomArticleForSection(ContentItem sectionContentItem){
		ContentItem contentItem = null;
		
		// Synced content is preferred; the reference database is the fallback only when nothing is
		// synced for this section.
		ArrayList<ContentItem> allContentItems = getContentItemsByParent(sectionContentItem);
		if ((allContentItems == null || allContentItems.size() < 1)){ 
			// Nothing synced! Pull from repo instead
			ContentItem sectionRef = getReferenceContentItemBySection(sectionContentItem);
			// A section with no reference item has nothing to pull, and falls through to the
			// warning below.
			if (sectionRef != null){
				ArrayList<Child> children = selectChildrenByStageViaSectionItem(sectionRef);
				// Pregnancy is excluded because getReferenceContentItemsByParentForChildViaAge buckets
				// by months of age, not weeks.
				if (Parenting.isCustomizeArticles(mContext) 
						&& children.size() > 0 && !children.get(0).isPregnancy()){
					allContentItems = getReferenceContentItemsByParentForChildViaAge(sectionRef, children.get(0));
				
					if (allContentItems == null || allContentItems.size() < 1){
						// If finding nothing, just pull from unrestricted
						allContentItems = getReferenceContentItemsByParentUncustomized(sectionRef, null);
					}
				} else {
					allContentItems = getReferenceContentItemsByParentUncustomized(sectionRef, null);
				}
			}
		}
	
		// Any item of the list can be chosen with equal chance; null is returned when the list is
		// empty.
		if (allContentItems != null && allContentItems.size() >= 1){
			Random randomGenerator = new Random();
			contentItem = allContentItems.get(randomGenerator.nextInt(allContentItems.size()));
		} else {
			Log.w(TAG, "Unable to getRandomArticleForSection: " + sectionContentItem.getAppUniqueKey());
		}
	
		return contentItem;
	}
	
	/**
	 * Returns articles whose abs(extra_data) falls within the child's current month of age, in
	 * days. A child in its 5th month gives 124 up to but not including 155. Sections other than
	 * the three stage keys return all children of the parent unfiltered.
	 */
	public ArrayList<ContentItem> getReferenceContentItemsByParentForChildViaAge(ContentItem parentContentItem, Child child){
		ArrayList<ContentItem> articles = new ArrayList<ContentItem>();
		
		int divisor = 31;
		int child_age = child.getAgeInMonths();
		int monthBegin = divisor * (child_age - 1);
		int monthEnd = monthBegin + divisor;

		String query = "select * from content_items where parent_fk = " + parentContentItem.getPrimaryKey();

		if (parentContentItem.getAppUniqueKey().equals("Pregnancy") ||
				parentContentItem.getAppUniqueKey().equals("FirstYear") ||
				parentContentItem.getAppUniqueKey().equals("SecondYear")){
			query += " and abs(extra_data) >= "+monthBegin+" and abs(extra_data) < "+monthEnd;
		}

		SQLiteDatabase db = getReferenceDb(mContext);
		try {
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()){
				do {
					ContentItem child_ci = new ReferenceContentItem((SQLiteCursor) cursor);
					articles.add(child_ci);
				} while (cursor.moveToNext());
			}
			cursor.close();
	    } 
		finally {
	       
	        if (db != null) {
	        	db.close();
	        }
	    }
		
		return articles;
	}
	
	/**
	 * Get the content item via the app unique section key
	 * @param sectionName
	 * @return
	 */
	public ContentItem getContentItemBySection(String sectionName) {
		DatabaseManager dbMgr = getContentDbMgr(mContext);
		ContentItemDAO dao = ContentItemDAO.getInstance();
		return dao.findByAppUniqueId(sectionName, dbMgr);
	}
	
	/**
	 * Get a content item by it's primary key (already synced)
	 * @param pk
	 * @return
	 */
	public ContentItem getContentItemByKey(int pk) {
		DatabaseManager dbMgr = getContentDbMgr(mContext);
		ContentItemDAO dao = ContentItemDAO.getInstance();
		return dao.findByPk(pk, dbMgr);
	}
	
	public ArrayList<ContentItem> getTopLevelContentItems() {
		DatabaseManager dbMgr = getContentDbMgr(mContext);
		ContentItemDAO dao = ContentItemDAO.getInstance();
		
		ArrayList<ContentItem> topLevelArticles = new ArrayList<ContentItem>();
		ArrayList<ContentItem> allArticles = dao.findTopLevelItems(dbMgr);
		for (ContentItem article : allArticles){
			// Top-level items without an app unique key are left out, so every returned item has a
			// non-empty key.
			if (article.getAppUniqueKey() != null && !article.getAppUniqueKey().equals("")) { // Skip items without an app unique key
				topLevelArticles.add(article);
			}
		}
		
		return topLevelArticles;
	}
	
	/**
	 * Retrieve the first article underneath a parent article
	 * @param parentArticle
	 * @return
	 */
	public ContentItem getFirstArticleForSection(ContentItem parentArticle){
		DatabaseManager dbMgr = getContentDbMgr(mContext);
		ContentItemDAO dao = ContentItemDAO.getInstance();
		ArrayList<ContentItem> allArticles = dao.findChildren(parentArticle, dbMgr);
	
		// Returns null, not an exception, for a section with no children.
		if (allArticles.size() < 1) return null;
		
		return allArticles.get(0);
	
	}
	
	/**
	 * Perform a search across all content items
	 * @param searchTerm
	 */
	public void getSearchResultsByTerm(String searchTerm, ContentItem relatedSection, SearchTask.SearchTaskListener listener){
		// Wraps the term for LIKE matching anywhere in the text. A term containing % or _ still
		// acts as a wildcard.
		String term = "%" + searchTerm + "%";
		
		// Only one search runs at a time; a new request while one is pending or running is dropped
		// rather than queued.
		if (mSearchTask != null && mSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
			Log.w(TAG, "Search is not finished; skipping");
			return;
		}
		
		mSearchTask = new SearchTask(mContext, term, relatedSection, listener);
		mSearchTask.execute();
	}
	
	/**
	 * Attempts to cancel any scheduled search tasks
	 */
	public static void cancelSearch(){
		if (mSearchTask != null){
			mSearchTask.cancel(true);
		}
		// Cleared even after cancel so the next search call always starts a fresh task.
		mSearchTask = null;
	}
	
	/**
	 * Perform a search against the reference database
	 * @param term The search term
	 * @param relatedSection (optional)
	 * @return
	 */
	public ArrayList<ContentItem> getReferenceContentItemsBySearchTermUnified(String term, ContentItem relatedSection) {
		Log.d(TAG, "getReferenceContentItemsBySearchTermUnified");
	
		SQLiteDatabase db = null;
		Cursor cursor = null;
	
		// Both search methods share the same five LIKE placeholders. The section variant adds a
		// sixth bound parameter, so the argument array must grow with it.
		String searchQuery = BASE_SEARCH_QUERY + SEARCH_LIMIT;
		String[] searchArgs = new String[] { term, term, term, term, term };
		if (relatedSection != null){
			searchQuery = SEARCH_QUERY_BY_SECTION;
		
			// The section key is resolved against the reference database even when searching the
			// search database, so the primary key used as parent_fk comes from the reference data.
			relatedSection = getReferenceContentItemBySection(relatedSection);
			// An unknown section yields an empty result instead of searching everything.
			if (relatedSection == null){
				return new ArrayList<ContentItem>();
			}
		
			searchArgs = new String[] { term, term, term, term, term,
					String.valueOf(relatedSection.getPrimaryKey()) };
		}
		Log.d(TAG, "Query: " + searchQuery);
	
		ArrayList<ContentItem> results = new ArrayList<ContentItem>();
		db = getReferenceDb(mContext);
		try {
			cursor = db.rawQuery(searchQuery, searchArgs);
	
			if (cursor.moveToFirst()) {
				do {
					results.add(new ReferenceContentItem((SQLiteCursor) cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.w(TAG, "Caught exception trying to query", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
	
		}
		return results;
	}
	
	/**
	 * Perform a search against the search database
	 * @param term The search term
	 * @param relatedSection (optional)
	 * @return
	 */
	public ArrayList<ContentItem> getContentItemsBySearchTermUnified(String term, ContentItem relatedSection) {
		Log.d(TAG, "getContentItemsBySearchTermUnified");

		SQLiteDatabase db = null;
		Cursor cursor = null;

		String searchQuery = BASE_SEARCH_QUERY + SEARCH_LIMIT;
		String[] searchArgs = new String[] { term, term, term, term, term };
		if (relatedSection != null){
			searchQuery = SEARCH_QUERY_BY_SECTION;
		
			relatedSection = getReferenceContentItemBySection(relatedSection);
			if (relatedSection == null){
				return new ArrayList<ContentItem>();
			}
		
			searchArgs = new String[] { term, term, term, term, term,
					String.valueOf(relatedSection.getPrimaryKey()) };
		}
		Log.d(TAG, "Query: " + searchQuery);

		ArrayList<ContentItem> results = new ArrayList<ContentItem>();
		db = getSearchDb(mContext);
		try {
			cursor = db.rawQuery(searchQuery, searchArgs);

			if (cursor.moveToFirst()) {
				do {
					results.add(new ContentItem((SQLiteCursor) cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.w(TAG, "Caught exception trying to query", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}

		}
		return results;
	}
	
	/**
	 * Retrieve a content item that has a detail with a given source url link
	 * @param urlString
	 * @return
	 */
	public ContentItem getContentItemBySourceUrl(String urlString){
		Log.d(TAG, "getContentItemBySourceUrl");

		ContentItem contentItem = null;
		ContentItemDetail detail = null;
		
		DatabaseManager dbMgr = getContentDbMgr(mContext);
		try {
			// The connection is opened explicitly here, unlike the other DAO-based methods, and is
			// closed on every path by the finally block.
			dbMgr.openConnection();
			
			String query = "select * from content_item_details where source_url = ?";
			String[] args = new String[] {urlString};
			Cursor cursor = dbMgr.query(query, args);

			if (cursor.moveToFirst()) {
				detail = new ContentItemDetail((SQLiteCursor) cursor);
			}
			
			// With no matching detail the method returns null early; the connection is closed here
			// and again in finally.
			if (detail == null){
				cursor.close();
				dbMgr.closeConnection();
				return contentItem;
			}
			cursor.close();
			// Only the first content item pointing at the detail is returned.
			query = "select * from content_items where detail_fk = " + String.valueOf(detail.pk);
			cursor = dbMgr.query(query);
			
			if (cursor.moveToFirst()) {
				contentItem = new ContentItem((SQLiteCursor) cursor);
				// No need to set detail or position since it wasn't asked for
			}
			cursor.close();
		} 
		finally 
	    {
	        if (dbMgr != null) 
	        {
	        	dbMgr.closeConnection();
	        }
	    }
		return contentItem;
	}
	
    /************************************************************************************************
     * Container logic for Child
     ***********************************************************************************************/
    
    /**
	 * Initializes the database, if needed
	 * @param context
	 * @return
	 */
	public static SQLiteDatabase prepareChildDatabase(Context context) {
		Log.d(TAG, "prepareChildDatabase");

		ChildDatabaseHelper openHelper = new ChildDatabaseHelper(context);
		// A writable connection is opened per call, and each child operation closes it when done.
		return openHelper.getWritableDatabase();
	}
    
    /**
     * Inserts a child within the repository.
     * 
     * @param child
     *            the child to insert.
     * @return the ID of the inserted child, or -1 if the insertion failed.
     */
    public long insertChild( Child child )
    {
		Log.d(TAG, "insertChild");

        // Initialize database.
        SQLiteDatabase db = prepareChildDatabase(mContext);
        long rowId = -1;
        {
            // Setup our parameters.
            SQLiteStatement insertStmt = db.compileStatement( "insert into children(birthday, name, photo, pregnancy) values (?, ?, ?, ?)" );
            // The birthday is stored as text in Parenting.BDAY_DATE_FORMAT. selectFirstUnbornChild
            // compares it with strftime, so the format must be one SQLite can parse.
            insertStmt.bindString( 1, Parenting.BDAY_DATE_FORMAT.format( child.getBirthday() ) );
            if ( child.getName() != null )
            {
                insertStmt.bindString( 2, child.getName() );
            }
            else
            {
                insertStmt.bindNull( 2 );
            }
            if ( child.getPhoto() != null )
            {
                String photoUri = child.getPhoto().toString();
                insertStmt.bindString( 3, photoUri );
            }
            else
            {
                insertStmt.bindNull( 3 );
            }
            // Pregnancy is stored as 0 or 1; queries test pregnancy != 0.
            insertStmt.bindLong( 4, child.isPregnancy() ? 1 : 0 );

            // Perform the insertion.
            rowId = insertStmt.executeInsert();
            insertStmt.close();
        }

        // Clean up our database activity.
        db.close();

        Log.d(TAG, "insertChild: " + String.valueOf(rowId));

        return rowId;
    }
    
    /**
     * Updates a child within the repository.
     * 
     * @param child
     *            the child to update.
     */
    public void updateChild( Child child )
    {
		Log.d(TAG, "updateChild");

        // Initialize database.
        SQLiteDatabase db = prepareChildDatabase(mContext);
        {
            // Setup our parameters.
            ContentValues values = new ContentValues();
            values.put( "birthday", Parenting.BDAY_DATE_FORMAT.format( child.getBirthday() ) );
            // A null name is stored as NULL by ContentValues, matching the explicit bindNull in
            // insertChild.
            values.put( "name", child.getName() );
            if ( child.getPhoto() != null )
            {
                values.put( "photo", child.getPhoto().toString() );
            }
            else
            {
                values.putNull( "photo" );
            }
            values.put( "pregnancy", child.isPregnancy() ? 1 : 0 );

            // Perform the update operation.
            db.update( "children", values, "_id=?", new String[] { String.valueOf( child.getId() ) } );
        }

        // Clean up our database access.
        db.close();
    }
    
    /**
     * Deletes all children
     */
    public void deleteAllChildren(){
		Log.d(TAG, "deleteAllChildren");

    	// Initialize database.
        SQLiteDatabase db = prepareChildDatabase(mContext);
        
        // A null where clause removes every row.
        db.delete( "children", null, null );
        
        db.close();
    }
    
    /**
     * Deletes a child.
     * 
     * @param child
     *            the child to delete.
     */
    public void deleteChild( Child child )
    {
		Log.d(TAG, "deleteChild");

        // Initialize database.
        SQLiteDatabase db = prepareChildDatabase(mContext);
        {
            // Perform the delete operation.
            db.delete( "children", "_id=?", new String[] { String.valueOf( child.getId() ) } );
        }

        // Clean up our database access.
        db.close();
    }
    
    /**
     * Selects the first unborn child
     * 
     * @return the unborn child with the earliest birthday, or null if there isn't an unborn child.
     */
    public Child selectFirstUnbornChild()
    {
		Log.d(TAG, "selectUnbornChild");

        Child retVal = null;
        
        // Initialize database.
        SQLiteDatabase db = prepareChildDatabase(mContext);
        {
            // The date comparison relies on SQLite's strftime date and time functions.
            Cursor cursor = db.query( "children", null,
                    "strftime('%Y-%m-%d', birthday) > strftime('%Y-%m-%d', 'now') OR pregnancy != 0", null, null, null,
                    "birthday ASC" );
            if ( cursor.moveToFirst() )
            {
                retVal = Child.fromCursor( cursor );
            }
            if ( cursor != null && !cursor.isClosed() )
            {
                cursor.close();
            }

        }

        // Clean up our database.
        db.close();

        return retVal;
    }
    
    /**
     * Selects all children
     * @return
     */
    public ArrayList<Child> selectAllChildren()
    {
		Log.d(TAG, "selectAllChildren");

        ArrayList<Child> results = new ArrayList<Child>();

        // Initialize database.
        SQLiteDatabase db = prepareChildDatabase(mContext);
        try {
        	Cursor cursor = db.query( "children", null, null, null, null, null, null );
        	
        	if (cursor.moveToFirst()){
        		do{
        			results.add( Child.fromCursor( cursor ) );
        		} while (cursor.moveToNext());
        	}
            
            if ( cursor != null && !cursor.isClosed() )
            {
                cursor.close();
            }
        } 
		finally {
	       
	        if (db != null) {
	        	db.close();
	        }
	    }


        return results;
    }
    
    /**
     * Select all children based on the section item type
     * @param sectionContentItem
     * @return
     */
    public ArrayList<Child> selectChildrenByStageViaSectionItem(ContentItem sectionContentItem){
		Log.d(TAG, "selectChildrenByStage");

    	ArrayList<Child> children = new ArrayList<Child>();
		
		ArrayList<Child> allChildren = selectAllChildren();
		for (Child child : allChildren) {
			// Stages by age in whole years: FirstYear is 0 and not pregnant, SecondYear is 1,
			// EarlyYears is 2 to 4, SchoolYears is 5 and up. SecondYear does not exclude pregnant
			// entries. Unknown keys match no children.
			int age = child.getAgeInYears();
			int monthAge = child.getAgeInMonths();

			Log.d(TAG,
					String.format("Child age: %1$d years or %2$d months", age,
							monthAge));

			if (sectionContentItem.getAppUniqueKey().equals("Pregnancy")) {
				if (child.isPregnancy()) {
					children.add(child);
				}
			} else if (sectionContentItem.getAppUniqueKey().equals("FirstYear")) {
				if (age == 0 && !child.isPregnancy()) {
					children.add(child);
				}
			} else if (sectionContentItem.getAppUniqueKey().equals("SecondYear")) {
				if (age == 1) {
					children.add(child);
				}
			} else if (sectionContentItem.getAppUniqueKey()
					.equals("EarlyYears")) {
				if (age > EARLY_YEARS_MIN && age <= EARLY_YEARS_MAX) {
					children.add(child);
				}
			} else if (sectionContentItem.getAppUniqueKey().equals(
					"SchoolYears")) {
				if (age > EARLY_YEARS_MAX) {
					children.add(child);
				}
			}
		}
		
		Log.d(TAG, String.format("Found %1$d children for stage: ", children.size()) + sectionContentItem.getAppUniqueKey());
		
		return children;
    }
}
