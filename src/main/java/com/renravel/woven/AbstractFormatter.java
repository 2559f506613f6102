/*
 * Turns a stored formatter row into an object whose settings come from a plist blob parsed into a
 * map. A static registry ties type names to formatter classes. createFormatterFromClassname builds
 * a formatter by reflection through its public (SQLiteCursor, DatabaseManager) constructor, which
 * in turn runs the cursor constructor here. Subclasses read settings through getData and
 * getColorForKey, which caches parsed colors back into the same map. They resolve layout names
 * with mapLayoutNameToResourceId, whose ids are cached in a static map shared by all formatters.
 */
package com.renravel.woven;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.util.Log;

import com.renravel.corelib.R;
import com.renravel.database.AbstractDataObject;
import com.renravel.database.DataObjectException;
import com.renravel.database.DatabaseManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public abstract class AbstractFormatter extends AbstractDataObject implements Formatter {

	private static final String TAG = AbstractFormatter.class.getSimpleName();
	private String name = null;
	private String originalType = null;
	private HashMap<String, Object> data = null;
	private static HashMap<String, Integer> resourceIdMap = new HashMap<String, Integer>();
	/**
	 * Maps a type name to a class; a later addFormatterClass call with the same name replaces the
	 * earlier class.
	 */
	private static HashMap<String, Class> formatterClassMap = new HashMap<String, Class>();
	static {
		addFormatterClass("BasicArticleFormatter", BasicArticleFormatter.class);
	}
	
	public static void addFormatterClass(String typeName, Class formatterClass) {
		formatterClassMap.put(typeName, formatterClass);
	}
	
	/**
	 * Returns null when reflection fails for reasons other than the constructor throwing, and for an
	 * unknown name, so that FormatterDAO.findByName can try its fallback class.
	 */
	public static AbstractFormatter createFormatterFromClassname(String classname, SQLiteCursor cursor, DatabaseManager databaseManager) throws DataObjectException {
		AbstractFormatter formatter = null;
		
		try {
			
			// The exception thrown below for an unknown name is caught by the generic catch,
			// logged, and turned into a null return.
			Class klass = formatterClassMap.get(classname);
			
			if (klass == null)
			{	
				Log.d(TAG, "No formatter found for type:" + classname);
				throw new DataObjectException();
			}
			
			// getConstructor finds only public constructors, so a registered class without a
			// public (SQLiteCursor, DatabaseManager) constructor also yields null.
			Constructor con = klass.getConstructor(new Class[] { SQLiteCursor.class, DatabaseManager.class } );
			formatter = (AbstractFormatter)con.newInstance(cursor, databaseManager);
		} catch (InvocationTargetException e) {
			Log.e(TAG, "Error instantiating formatter object", e);
			// Unwraps the constructor's own DataObjectException; anything else it threw is wrapped
			// in one.
			throw e.getCause() instanceof DataObjectException ? (DataObjectException)e.getCause() : new DataObjectException(e.getCause());
		} catch (Exception e) {
			Log.e(TAG, "Error loading formatter class through reflection", e);
		}
		
		return formatter;
	}

        
        /**
         * Returns 0 for a null or unresolvable name; failed lookups are not cached, so they are
         * retried on each call.
         */
        protected static int mapLayoutNameToResourceId(String layout, Context context) {
                int resourceId = 0;
                if (layout != null) {
                        if (resourceIdMap.containsKey(layout)) {
                                resourceId = resourceIdMap.get(layout); 
                        }
                        else {
                                try {
									// First try to find the name in the local namespace.
									resourceId = context.getResources().getIdentifier(underscore(layout), "layout", context.getPackageName());
									// If not, look in the core lib
									if (resourceId == 0)
									{
										Class res = R.layout.class;
										// Reads the static int field of the library's R.layout
										// class that carries the underscored name.
										resourceId = res.getField(underscore(layout)).getInt(null);
									}
                                } catch (Exception e) {
                                        Log.d(TAG, String.format("Was not able to find layout resource by name: %s", layout));
                                }
								
								if (resourceId != 0)
								{
									resourceIdMap.put(layout, new Integer(resourceId));
								}
                        }
                        
                }
                return resourceId;
        }

        /**
         * Converts a camel-case name into a lowercase resource name: "HTMLPreamble" becomes
         * "HTML_Preamble" after the first pattern and then "html_preamble"; "myLayout-two" becomes
         * "my_layout_two". Blank input gives an empty string, and null stays null.
         */
        private static String underscore(String camelCaseWord) {
			String result = null;
			
			if (camelCaseWord != null) {
				result = camelCaseWord;
                result = result.trim();
                if (result.length() == 0) {
                        result = "";
                } else {
                    result = result.replaceAll("([A-Z]+)([A-Z][a-z])","$1_$2");
                    result = result.replaceAll("([a-z\\d])([A-Z])","$1_$2");
                    result = result.replace('-', '_');
                    result = result.toLowerCase();
                }
			}
		    return result;
		}

	
	// constructors & initializers
	public AbstractFormatter(SQLiteCursor cursor, DatabaseManager databaseManager) throws DataObjectException {
		super(databaseManager);
		
		int index = cursor.getColumnIndex("name");
		this.name = cursor.getString(index);
		index = cursor.getColumnIndex("formatter_type");
		this.originalType = cursor.getString(index);
		
		index = cursor.getColumnIndex("format_data");
		// The blob is decoded with the platform default charset before it is parsed as XML.
		String plist = new String(cursor.getBlob(index));
		
		try {
			this.data = (HashMap<String, Object>)Plist.fromXml(plist);
		} catch (XmlParseException e) {
			throw new DataObjectException("Error deserializing Formatter object with name=" + this.name, e);
		}
	}
	
	protected AbstractFormatter(DatabaseManager databaseManager) {
		super(databaseManager);
		// Starts with an empty settings map and placeholder name and type, for formatters that
		// have no row behind them.
		this.data = new HashMap<String, Object>();
		this.name = "AbstractFormatter";
		this.originalType = "AbstractFormatter";
	}
	
	// getters
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getOriginalType() {
		return originalType;
	}
	
	@Override
	public HashMap<String, Object> getData() {
		return data;
	}
	
	public int getColorForKey(String key, int defaultValue) {
		int result = defaultValue;
		// Parsed colors are stored under this prefixed key, so a setting is parsed only until it
		// succeeds once.
		String computedKey = "COMPUTED_" + key;
		
		if (this.getData().containsKey(computedKey)) {
			Integer value = ((Integer)this.getData().get(computedKey));
			if (value != null) {
				result = value;
			}
		}
		else {		
			String value = ((String)this.getData().get(key));
			
			if ((value != null) && (value.length() > 0)) {
				if (value.startsWith("#") && (value.length() == 9)) {
					// #RRGGBBAA -> #AARRGGBB
					value = String.format("#%s%s", value.substring(7, 9), value.substring(1, 7));
				}
				else if (value.equals("clearColor")) {
					value = "#00000000";
				}
				else if (value.endsWith("Color")) {
					// Strips the suffix so that a name such as "redColor" reaches parseColor as
					// "red".
					value = value.substring(0, value.length() - "Color".length());
				}
				
				try {
					result = Color.parseColor(value);
					this.getData().put(computedKey, new Integer(result));
				} catch (Exception e) {
					Log.d(TAG, String.format("Error parsing color %s", value), e);
				}
			}			
		}
		
		return result;
	}
	
}
