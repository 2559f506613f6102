package com.renravel.database;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

import java.util.ArrayList;
import java.util.Date;

/**
 * DAO class for ContentItem objects.
 */
public class ContentItemDAO extends AbstractDAO {
	
	private static final String TAG = ContentItemDAO.class.getSimpleName();
	private static ContentItemDAO instance = null;
	
	/**
	 * Singleton getter.
	 */
	public synchronized static ContentItemDAO getInstance() {
		if(instance == null) {
			instance = new ContentItemDAO();
		}
		return instance;
	}
	
	/**
	 * Private constructor for singleton pattern.
	 */
	private ContentItemDAO() {}
	
	/**
	 * Finds the ContentItem with the provided primary key.  Returns null if no ContentItem has the provided ID.
	 * @param pk - the primary key of the desired ContentItem
	 * @param dbManager - the DatabaseManager instance to be used for accessing the database
	 * @return the ContentItem with the provided primary key, or null if one isn't found.
	 */
	public ContentItem findByPk(int pk, DatabaseManager dbManager) {
		ContentItem result = null;
		try {
			dbManager.openConnection();
			// The int key is concatenated directly into the SQL; an int cannot carry quote
			// characters.
			String sql = "select * from content_items where id = " + String.valueOf(pk);
			SQLiteCursor cursor = dbManager.query(sql, (String[])null);
			
			if(cursor.moveToNext()) {
				result = new ContentItem(cursor);
			}
			cursor.close();
		}
		catch(SQLiteException e) {
			Log.d(TAG, "Exception in findByPk:", e);
		}
		
		// The connection is closed even after an SQL error, because the catch above does not
		// rethrow.
		dbManager.closeConnection();
		return result;
	}
	
	/**
	 * Finds the ContentItem with the provided unique key.  Returns null if no ContentItem has the provided key.
	 * @param uniqueKey - the unique key of the desired ContentItem
	 * @param dbManager - the DatabaseManager instance to be used for accessing the database
	 * @return the ContentItem with the provided unique key, or null if one isn't found.
	 */
	public ContentItem findByAppUniqueId(String uniqueKey, DatabaseManager dbManager) {
		ContentItem result = null;
		try {
			String sql = "select * from content_items where app_unique_key = ?";
			dbManager.openConnection();
			SQLiteCursor cursor = dbManager.query(sql, uniqueKey);
			
			if(cursor.moveToNext()) {
				result = new ContentItem(cursor);
			}
			cursor.close();
		}
		catch(SQLiteException e) {
			Log.d(TAG, "Exception in findByAppUniqueId:", e);
		}
		
		dbManager.closeConnection();
		return result;
	}
	
	/**
	 * Finds all children of the provided ContentItem.
	 * @param parentItem - the parent ContentItem of all desired children
	 * @param dbManager - the DatabaseManager instance to be used for accessing the database
	 * @return the children of the parent ContentItem
	 */
	public ArrayList<ContentItem> findChildren(ContentItem parentItem, DatabaseManager dbManager) {
		// A null parentItem throws NullPointerException here.
		return findChildrenByPk(parentItem.getPrimaryKey(), dbManager);
	}

	/**
	 * Finds all children of a ContentItem with the given primary key.
	 * @param pk - the primary key of a ContentItem whose children should be returned
	 * @param dbManager - the DatabaseManager instance to be used for accessing the database
	 * @return the children of the parent ContentItem with the provided primary key
	 */
	public ArrayList<ContentItem> findChildrenByPk(int pk, DatabaseManager dbManager) {
		ArrayList<ContentItem> results = new ArrayList<ContentItem>();
		try {
			// Children come back sorted by display_order. A failed query is logged and gives the
			// rows read before the failure, possibly none, rather than null.
			String sql = "select * from content_items where parent_fk = " + String.valueOf(pk) + " order by display_order";
			dbManager.openConnection();
			SQLiteCursor cursor = dbManager.query(sql, (String[])null);
			
			ContentItem result;
			while(cursor.moveToNext()) {
				result = new ContentItem(cursor);
				results.add(result);
			}
			cursor.close();
		}
		catch(SQLiteException e) {
			Log.d(TAG, "Exception in findChildrenByPk:", e);
		}
		
		dbManager.closeConnection();
		return results;
	}
	
	/**
	 * Finds the parent of the provided ContentItem.  The parent may be null.
	 * @param childItem - the child ContentItem whose parent is desired.
	 * @param dbManager - the DatabaseManager instance to be used for accessing the database
	 * @return the parent of the provided ContentItem, or null if one isn't found.
	 */
	public ContentItem findParent(ContentItem childItem, DatabaseManager dbManager) {
		ContentItem result = null;
		try {
			// An item whose parent key matches no row gives null.
			String sql = "select * from content_items where id = " + String.valueOf(childItem.getParentFk());
			dbManager.openConnection();
			SQLiteCursor cursor = dbManager.query(sql, (String[])null);
			
			if(cursor.moveToNext()) {
				result = new ContentItem(cursor);
			}
			cursor.close();
		}
		catch(SQLiteException e) {
			Log.d(TAG, "Exception in findParent:", e);
		}
		
		dbManager.closeConnection();
		return result;
	}
	
	/**
	 * Returns the detail row referenced by the item's detail key, or null if there is no such row
	 * or the query fails.
	 */
	public ContentItemDetail findDetail(ContentItem contentItem, DatabaseManager dbManager) {
		ContentItemDetail result = null;
		try {
			String sql = "select * from content_item_details where id = " + String.valueOf(contentItem.getDetailFk());
			dbManager.openConnection();
			SQLiteCursor cursor = dbManager.query(sql, (String[])null);
			
			if(cursor.moveToNext()) {
				result = new ContentItemDetail(cursor);
			}
			cursor.close();
		}
		catch(SQLiteException e) {
			Log.d(TAG, "Exception in findDetail:", e);
		}
		
		dbManager.closeConnection();
		return result;
	}
	
	/**
	 * Finds all top level ContentItems - i.e. the children of the root ContentItem (primary key 1).
	 * @param dbManager - the DatabaseManager instance to be used for accessing the database
	 * @return an ArrayList of all top level ContentItems in the database
	 */
	public ArrayList<ContentItem> findTopLevelItems(DatabaseManager dbManager) {		
		// The root item is assumed to have primary key 1.
		return findChildrenByPk(1, dbManager);
	}
	
	/**
	 * Finds all ContentItems having all of the tags provided in the tags String[].
	 * @param tags - a String[] of all tags that should be present on retrieved ContentItems.
	 * @param dbManager - the DatabaseManager instance used to access the database
	 * @return all ContentItems with all requested tags
	 */
	public ArrayList<ContentItem> findByTags(String[] tags, DatabaseManager dbManager) {
		return findByTagsInParent(tags, null, null, null, 0, dbManager);
	}
	
	/**
	 * Finds all ContentItems having all of the tags provided in the tags String[] and having the provided parent.
	 * @param tags - a String[] of all tags that should be present on retrieved ContentItems.
	 * @param parent - a ContentItem that should be the parent of all returned Items.  parent may be null, in which case results are not restricted by parent.
	 * @param dbManager - the DatabaseManager instance used to access the database
	 * @return all ContentItems with all requested tags
	 */
	public ArrayList<ContentItem> findByTagsInParent(String[] tags, ContentItem parent, DatabaseManager dbManager) {
		return findByTagsInParent(tags, parent, null, null, 0, dbManager);
	}
	
	/**
	 * Finds all ContentItems having all of the tags provided in the tags String[].  The parameters orderBy, groupBy and limitBy are 
	 * combined to form the modifier sql portion of the query.
	 * @param tags - a String[] of all tags that should be present on retrieved ContentItems.
	 * @param parent - a ContentItem that should be the parent of all returned Items.  parent may be null, in which case results are not restricted by parent.
	 * @param dbManager - the DatabaseManager instance used to access the database
	 * @param orderBy - a String describing how to sort the returned ContentItems.
	 * @param groupBy - a String describing how to group the returned ContentItems.
	 * @param limitBy - how many records are desired maximum.  Set to 0 for no limit.
	 * @return all ContentItems with all requested tags
	 */
	public ArrayList<ContentItem> findByTagsInParent(String[] tags, ContentItem parent, String orderBy, String groupBy, int limitBy, DatabaseManager dbManager) {
		ArrayList<ContentItem> results = null;
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select * from content_items where");
		if(parent != null) {
			sqlBuilder.append(" parent_fk = ");
			sqlBuilder.append(parent.getPrimaryKey());
		}
		
		// An empty tags array with a null parent leaves "where" with no condition, which makes the
		// SQL invalid; the query then fails and the method returns null.
		int l = tags.length;
		String[] tagPatterns = new String[l];
		String delim = parent != null ? " and" : "";
		for(int i = 0; i < l; i++) {
			sqlBuilder.append(delim);
			// tags must begin and end with | - we insert it here to avoid it from having to be added everywhere in the tags that come through this function.
			sqlBuilder.append(" tags glob ?");
			// Tags are stored delimited by |, so "news" matches only the whole tag "|news|" and
			// not "newsletter". GLOB is case-sensitive, and * or ? inside a tag act as wildcards.
			tagPatterns[i] = "*|" + tags[i] + "|*";
			delim = " and";
		}
		
		if(groupBy != null) {
			sqlBuilder.append(" group by ");
			// groupBy and orderBy are appended as raw SQL, not bound as parameters.
			sqlBuilder.append(groupBy);
		}
		else{
			// Without groupBy, rows that share a title collapse into a single result.
			sqlBuilder.append(" group by title ");
		}
		
		sqlBuilder.append(" order by ");
		if(orderBy == null) {
			sqlBuilder.append("display_order");
		}
		else{
			sqlBuilder.append(orderBy);
		}
		
		// A limit of 0 or less means no limit.
		if(limitBy > 0) {
			sqlBuilder.append(" limit ");
			sqlBuilder.append(limitBy);
		}
		
		try {
			dbManager.openConnection();
			SQLiteCursor cursor = dbManager.query(sqlBuilder.toString(), tagPatterns);
			// The result is null only when the query throws; no matches give an empty list.
			results = new ArrayList<ContentItem>();
			while(cursor.moveToNext()) {
				results.add(new ContentItem(cursor));
			}
			cursor.close();

		} catch (SQLiteException e) {
			Log.d(TAG, "Exception in findByTagsInParent:", e);
		}
		
		dbManager.closeConnection();
		return results;
	}
	
	/**
	 * Returns a time long value for the provided ContentItem.
	 * @param contentItem - the ContentItem whose time value is desired
	 * @param dbManager - the DatabaseManager instance used to access the database
	 * @return the time value represented in the data for this ContentItem
	 */
	public long getTimeForContentItem(ContentItem contentItem, DatabaseManager dbManager) {
		// -1 means no row was found or the query failed.
		long result = -1;
		try {
			String sql = "select time from content_item_details where id = " + String.valueOf(contentItem.getDetailFk());
			dbManager.openConnection();
			SQLiteCursor cursor = dbManager.query(sql, (String[])null);
			if(cursor.moveToNext()) {
				result = cursor.getLong(cursor.getColumnIndex("time"));
			}
			cursor.close();
		}
		catch(SQLiteException e) {
			Log.d(TAG, "Exception in getTimeForContentItem:", e);
		}
		
		dbManager.closeConnection();
		return result;
	}
	
	/**
	 * Returns a Date for the provided ContentItem based on its timestamp.
	 * @param contentItem - the ContentItem whose date is desired.
	 * @param dbManager - the DatabaseManager instance used to access the database
	 * @return a Date object representing the "date" of the provided ContentItem
	 */
	public Date getDateForContentItem(ContentItem contentItem, DatabaseManager dbManager) {
		long time = getTimeForContentItem(contentItem, dbManager);
		// The stored time is in seconds, so it is multiplied by 1000 to get milliseconds. A
		// missing value (-1) becomes 1 second before the epoch.
		return new Date(time * 1000L);
	}
	
	/**
	 * Returns a Date for the provided ContentItemDetail based on its timestamp.
	 * @param detail - the detail whose date is desired
	 * @return the date represented by the ContentItemDetail provided
	 */
	public Date getDateForContentItemDetail(ContentItemDetail detail) {
		// detail.time is in seconds, so it is converted to milliseconds; for example 1,000,000
		// gives 1,000,000,000 ms.
		return new Date(detail.time * 1000L);
	}
}
