package com.renravel.database;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;

/**
 * Callers open a connection, run queries, close each cursor, then call closeConnection.
 */
public interface DatabaseManager {

	/**
	 * Opens a read-only connection to the database.
	 */
	public void openConnection() throws SQLiteException;

	/**
	 * Closes the current connection, if any is open.
	 */
	public void closeConnection();

	/**
	 * Executes the provided sql and returns an SQLiteCursor with the resulting data set.
	 * @param sql
	 * @param args the arguments for placeholders, if any
	 */
	public SQLiteCursor query(String sql, String... args) throws SQLiteException;
	

}
