package com.renravel.database;

/** 
 * This is the base class for all data access objects.  It provides no default implementation.
 */
public abstract class AbstractDAO {
	/**
	 * Escapes characters for safe insertion into a sql-lite substring constraint
	 */
	public static String escapeString(String toClean) {
		// Single quotes are doubled so the value can sit inside a quoted SQL literal; % and * get
		// a backslash, which only matters where the query names backslash as the escape character.
		return toClean.replace("'", "''").replace("%", "\\%").replace("*", "\\*");
	}
}
