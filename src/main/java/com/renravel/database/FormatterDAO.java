/*
 * Looks up Formatter objects by name and keeps each one built from a format_descriptors row in a
 * shared map of soft references, so repeat lookups skip the database. On a miss, findByName reads
 * the first matching row and asks AbstractFormatter to build a formatter from its formatter_type,
 * falling back to a default class name.
 */
package com.renravel.database;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.renravel.woven.AbstractFormatter;
import com.renravel.woven.Formatter;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DAO for retrieving {@link Formatter} instances.
 */
public class FormatterDAO extends AbstractDAO {
	
	private static final String TAG = FormatterDAO.class.getSimpleName();
	private static final String FIND_BY_NAME_SQL = "select * from format_descriptors where name = ?";
	private static FormatterDAO instance = null;
	/**
	 * Soft references let the garbage collector drop formatters under memory pressure. A cleared
	 * entry stays in the map and is rebuilt on the next lookup.
	 */
	private ConcurrentHashMap<String, SoftReference<Formatter>> cache = null;
	
	/**
	 * Private constructor for singleton pattern.
	 */
	private FormatterDAO() {
		cache = new ConcurrentHashMap<String, SoftReference<Formatter>>();
	}
	
	/**
	 * Getter for singleton instance.
	 * @return FormatterDAO - the singleton DAO instance.
	 */
	public synchronized static FormatterDAO getInstance() {
		if(instance == null) {
			instance = new FormatterDAO();
		}
		return instance;
	}
	
	/**
	 * Replaces any earlier entry under the same name.
	 */
	public void addFormatterToCache(String formatterName, Formatter formatter) {
		cache.put(formatterName, new SoftReference<Formatter>(formatter));
	}
	
	/**
	 * Finds a formatter by its name, using the cache when possible.
	 * @param name
	 * @param dbManager
	 * @param defaultClassName
	 * @return the formatter, or null if none could be created
	 */
	public Formatter findByName(String name, DatabaseManager dbManager, String defaultClassName) {
		Formatter formatter = null;
		if(cache.containsKey(name)) {
			SoftReference<Formatter> cachedRef = cache.get(name);
			formatter = cachedRef.get();
			if(formatter != null) {
				Log.d(TAG, String.format("Found formatter %s in cache", name));
			}
		}
		// Reached on a cache miss or when the soft reference was cleared.
		if(formatter == null) {
			try {
				// Opening inside the outer try means closeConnection still runs if opening fails.
				// An SQLiteException from opening is not caught here and reaches the caller.
				dbManager.openConnection();
				SQLiteCursor cursor = null;
				try{
					cursor = dbManager.query(FIND_BY_NAME_SQL, name);
					
					if(cursor.moveToNext()) {
						int formatterTypeIndex = cursor.getColumnIndex("formatter_type");
						formatter = AbstractFormatter.createFormatterFromClassname(cursor.getString(formatterTypeIndex), cursor, dbManager);
						// The fallback is built from the same row. When defaultClassName is null,
						// a failed build leaves null to return.
						if(formatter == null && defaultClassName != null) {
							formatter = AbstractFormatter.createFormatterFromClassname(defaultClassName, cursor, dbManager);
						}
					}
					else {
						Log.d(TAG, String.format("formatter %s doesn't exist.", name));
					}
					
					
				} catch (SQLiteException e) {
					Log.d(TAG, "Exception!", e);
				} catch (DataObjectException e) {
					Log.d(TAG, "Exception!", e);
				} finally{
					if(cursor != null) {
						cursor.close();
					}
				}
			}
			finally{
				dbManager.closeConnection();
			}
			
			// Only built formatters are cached, so an unknown or unbuildable name queries the
			// database on every call.
			if(formatter != null) {
				cache.put(name, new SoftReference<Formatter>(formatter));
			}
		}
		
		return formatter;
	}
}
