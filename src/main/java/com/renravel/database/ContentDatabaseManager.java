package com.renravel.database;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.renravel.caching.MediaCache;
import com.renravel.caching.TextfileListener;
import com.renravel.corelib.ConfigManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

/**
 * A DatabaseManager implementation suitable for handling new editorial content downloads, database connections, and querying.
 */
public class ContentDatabaseManager implements DatabaseManager {
	
	private static final String TAG = "DatabaseManager";
	// six hours
	private static final int DEFAULT_TIMEOUT = 1000 * 60 * 60 * 6;
	
	private Context context;
	private SQLiteDatabase db;
	private SQLiteCursor cursor;
	private DatabaseUpdateListener listener;
	private String gunzipTempPath;
	private String gzPath;
	private String dbPath;
	private boolean updateInProgress = false;
	
	
	/**
	 * Constructor
	 * @param context - the current application context
	 * @param dbPath - the fully-qualified path to the SQLite database on the device
	 */
	public ContentDatabaseManager(Context context, String dbPath) {
		this.context = context;
		// The gunzipped file is first written next to the live database, then renamed onto it once
		// decompression succeeds.
		this.gunzipTempPath = dbPath + ".temp";
		this.dbPath = dbPath;
	}
	
	/**
	 * Returns the current SQLite database, opening a connection if necessary.
	 */
	public SQLiteDatabase getDB() throws SQLiteException {
		if(db == null) {
			openConnection();
		}
		return db;
	}
	
	/**
	 * Uses the connection already held in db and leaves it open; without one it opens and closes a
	 * fresh read-only connection.
	 */
	public long getMaximumSize() {
		boolean opened = db == null;
		if(opened) openConnection();
		long result = db.getMaximumSize();
		if(opened) closeConnection();
		return result;
	}
	
	/**
	 * Returns true if the downloaded database is missing or older than the configured sync period.
	 */
	public boolean isOutOfDate() {
		// SyncPeriod is read in seconds and converted to milliseconds, for example 3600 becomes
		// 3,600,000 ms; a missing key falls back to the default.
		HashMap params = ConfigManager.getInstance().hashmapForKey("ConfigDatabase");
		long syncPeriod = DEFAULT_TIMEOUT;
		try{
			Integer syncSecs = (Integer)params.get("SyncPeriod");
			syncPeriod = syncSecs.intValue() * 1000L;
		}
		catch(ClassCastException e) {
			// SyncPeriod isn't an Integer - default will be used.
		}
		catch(NullPointerException e) {
			// No SyncPeriod - default will be used.
		}
		
		// gzPath is only set by updateWithURL; before that call no download is known, which counts
		// as missing.
		File dbFile = gzPath == null ? null : new File(gzPath);
		boolean outOfDate;
		if(dbFile == null || !dbFile.exists()) {
			outOfDate = true;
		}
		else {
			long now = new Date().getTime();
			long lastModTime = dbFile.lastModified();
			long diff = now - lastModTime;
			// A file modified exactly syncPeriod ago already counts as out of date.
			outOfDate = diff >= syncPeriod;
		}
		return outOfDate;
	}
	
	/**
	 * Attempts to update the local database with newer content accessible using the provided dbUrl.
	 */
	public AsyncTask updateWithURL(String dbUrl, boolean force, DatabaseUpdateListener listener) throws DatabaseUpdateException, DatabaseMidUpdateException, DatabaseFTUIException, MalformedURLException {
		AsyncTask result = null;
		// This flag is the only guard against overlapping updates; every exit path below must
		// clear it, or later calls will keep failing.
		if(updateInProgress) {
			throw new DatabaseMidUpdateException("Already updating");
		}
		
		this.listener = listener;
		URL url = new URL(dbUrl);
		String safefilename = MediaCache.getSafeFilename(url);
		File f;
		// The compressed download is stored in the app cache directory under a name derived from
		// the URL, so the same URL always maps to the same file.
		gzPath = context.getCacheDir().getAbsolutePath() + "/" + safefilename;
		f = new File(gzPath);
		// Set only once the URL has parsed, so a malformed URL leaves later calls free to run.
		updateInProgress = true;
		
		// Determine if we have a connection
		boolean connected = false;
		ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		// With no active network, an existing download decides which exception is thrown: with it
		// the caller can use cached content, without it the app cannot start.
		if(info == null) {
			updateInProgress = false;
			if(f.exists()) {
				// No connectivity but have cached content
				throw new DatabaseUpdateException("Offline, use cached content");
			}
			else{
				// No connectivity and no cached content
				throw new DatabaseFTUIException("No connectivity, can't launch app");
			}
		}
		else{
			connected = info.isConnected();
			
			if(!connected) {
				updateInProgress = false;
				if(f.exists()) {
					// No connectivity but have cached content
					throw new DatabaseUpdateException("Offline, use cached content");
				}
				else{
					// No connectivity and no cached content
					throw new DatabaseFTUIException("No connectivity, can't launch app");
				}	
			}
		}
		
		// We have a connection - we should get content if needed.
		if(isOutOfDate() || force) {
			// The old download is removed before fetching, so a failed download leaves no stale gz
			// file for isOutOfDate to find.
			f.delete();
			result = MediaCache.getInstance().asyncTextfileForURL(url, new TextfileListener() {
				
				public void onTextLoadSuccess(String result, String path) {
					onContentDBDownloadComplete();
				}
				
				public void onTextLoadProgress(float progress) {
					ContentDatabaseManager.this.listener.onUpdateProgress(progress);
				}
				
				public void onTextLoadFail() {
					onDatabaseUpdateFail();
				}
			}, true);
		}
		else {
			// The cached download is still gunzipped again over the live database on this path.
			onContentDBDownloadComplete();
		}
		
		return result;
	}
	
	/**
	 * Synchronously updates without downloading any new content.
	 */
	public void updateFromCached(DatabaseUpdateListener listener) {
		this.listener = listener;
		File oldDB = new File(dbPath);
		if (oldDB.exists()) {
			try {
				// Any exception thrown by the listener while it reads the database is taken to
				// mean corruption, and the file is deleted.
				listener.onUpdateComplete(this);
			} catch (Exception e) {
				// Corrupt DB - delete it so we can try again on the next launch of the app.
				oldDB.delete();
				listener.onUpdateFail(new Exception("Content DB corrupt, no connection."));
			}
		}
		else {
			listener.onUpdateFail(new Exception("Content DB doesn't exist, no connection."));
		}
	}
	
	private void onContentDBDownloadComplete() {
		// Progress is reported as complete before decompression starts.
		listener.onUpdateProgress(1);
		File oldDB = new File(dbPath);
		try {
			File contentDB = MediaCache.gunzip(gzPath, gunzipTempPath);
			String contentDBPath = contentDB.getAbsolutePath();
			
			// Delete old DB if it exists.
			if(oldDB.exists()) {
				oldDB.delete();
			}
			
			// A failed rename is reported as a failure below, like a failed decompression.
			if(!contentDB.renameTo(oldDB)) {
				throw new Exception("Couldn't rename " + contentDBPath);
			}
		} catch (Exception e) {
			Log.d(TAG, "at onContentDBDownloadComplete", e);
			// On failure both the temp file and the download are removed, so the next call fetches
			// again.
			updateInProgress = false;
			MediaCache.getInstance().deleteCachedFile(gunzipTempPath);
			MediaCache.getInstance().deleteCachedFile(gzPath);
			if(!oldDB.exists()) {
				listener.onUpdateFail(new Exception("Corrupt database"));
			}
			else {
				listener.onUpdateFail(new DatabaseUpdateException("Corrupt download, using old DB"));
			}
			return;
		}
		
		updateInProgress = false;
		listener.onUpdateComplete(this);
	}
	
	/* (non-Javadoc)
	 * @see com.renravel.database.DatabaseManager#openConnection()
	 */
	public void openConnection() throws SQLiteException {
		openConnection(false);
	}
	
	public void openConnection(boolean writable) throws SQLiteException {
		// Every open replaces db without closing any earlier connection, so each open should be
		// paired with closeConnection.
		if(writable) {
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
		}
		else {
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		}
		// DatabaseManager is now open and available for use.
	}
	
	/* (non-Javadoc)
	 * @see com.renravel.database.DatabaseManager#closeConnection()
	 */
	public void closeConnection() {
		// Only the most recent cursor from query is tracked and closed here.
		if(cursor != null) {
			cursor.close();
			cursor = null;
		}
		
		if(db != null) {	
			db.close();
			db = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.renravel.database.DatabaseManager#query(java.lang.String, java.lang.String[])
	 */
	public SQLiteCursor query(String sql, String... selectionArgs) throws SQLiteException {
		// Callers must call openConnection first; query never opens a connection itself.
		if(db == null) {
			throw new SQLiteException("Database hasn't been opened.");
		}
		
		// Each query overwrites the tracked cursor, so an earlier cursor is no longer closed by
		// closeConnection.
		cursor = (SQLiteCursor)db.rawQuery(sql, selectionArgs);

		return cursor;
	}

	private void onDatabaseUpdateFail() {
		updateInProgress = false;
		listener.onUpdateFail(new Exception("MediaCache couldn't load database."));
	}
}
