/*
 * Bootstraps the app process: init derives file names from a package name, prepares the cache
 * directory (a symlink to external storage when it is mounted), loads a bundled SQLite config
 * database into ConfigManager and the ad settings, records the first run and may schedule a review
 * prompt. Later, updateCoreDatabase builds a content database manager from the configured URL and,
 * once the download completes, reloads settings from it and saves them as a plist. After a process
 * restart, getDatabaseManager repeats the config load from the stored resource id and reopens the
 * cached content database. init must run first, because it sets the names and prefs the other
 * methods read.
 */
package com.renravel.corelib;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.AdMediaCache;
import com.renravel.caching.MediaCache;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.DatabaseFTUIException;
import com.renravel.database.DatabaseManager;
import com.renravel.database.DatabaseMidUpdateException;
import com.renravel.database.DatabaseUpdateException;
import com.renravel.database.DatabaseUpdateListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class RenravelApplicationBase extends Application {
	/**
	 * TAG also names the SharedPreferences file, so renaming it loses the stored first-run, review
	 * and raw-id values.
	 */
	private static final String TAG="RenravelApplicationBase";
	private static final String PREFS_REVIEW_PROMPT_SHOWN = "revPromptShown";
	private static final String PREFS_FIRST_RUN = "firstRun";
	private static final String PREFS_FIRST_RUN_DATE = "firstRunDate";
	/**
	 * Makes init run once; a later call with other arguments is ignored.
	 */
	protected boolean isInited = false;
	private String packagename, configDBName, contentDBName, configPlistName;
	private static final String PREFS_RAW_DB_ID = "prefsRawDBId";
	protected int rawDBId;

	/**
	 * The update wrapper forwards to this field rather than to its own argument, so a second
	 * updateCoreDatabase call redirects callbacks for the first as well.
	 */
	private DatabaseUpdateListener dbListener;

	private ContentDatabaseManager database;

	private Timer reviewPromptTimer;
	private SharedPreferences prefs;

	/**
	 * Held weakly so the activity can still be collected; the getter returns null both before any
	 * set and after collection.
	 */
	private static WeakReference<RenravelActivityBase> currentActivity;

	protected static void setCurrentActivity(RenravelActivityBase activity){
		currentActivity = new WeakReference<RenravelActivityBase>(activity);
	}
	public static RenravelActivityBase getCurrentActivity(){
		return currentActivity==null ? null : currentActivity.get();
	}

	/**
	 * Runs before init, so these static helpers have the application as their context even if init
	 * is never called.
	 */
	public RenravelApplicationBase(){
		super();
		ConfigManager.setContext(this);
		AdMediaCache.setContext(this);
		MediaCache.setContext(this);
		AdManager.setContext(this);
		Metrics.setContext(this);
	}


	@Override
	public void onTerminate(){
		super.onTerminate();
	}

	/**
	 * Overrides Context.getPackageName with the value given to init, so it is null until init
	 * runs; the database and plist names are built from it.
	 */
	public String getPackageName(){
		return packagename;
	}

	/**
	 * Reads the settings_key manifest meta-data; any exception, including a null metaData when the
	 * app declares none, falls back to "settings_android".
	 */
	public String getSettingsKey(){
		String defaultKey="settings_android";
		ApplicationInfo ai;
		try {
			ai = getPackageManager().getApplicationInfo(packagename, PackageManager.GET_META_DATA);
			String override = ai.metaData.getString("settings_key");
			if (override!=null){
				return override;
			}
		} catch (Exception e) {
			//WTF?  fail to the default
		}
		return defaultKey;
	}

	/**
	 * Same lookup as getSettingsKey but for conversion_tracker_bundle_id, falling back to the
	 * package name from init.
	 */
	public String getConversionPackageName(){
		String defaultKey=packagename;
		ApplicationInfo ai;
		try {
			ai = getPackageManager().getApplicationInfo(packagename, PackageManager.GET_META_DATA);
			String override = ai.metaData.getString("conversion_tracker_bundle_id");
			if (override!=null){
				return override;
			}
		} catch (Exception e) {
			//WTF?  fail to the default
		}
		return defaultKey;
	}

	/**
	 * Order matters: the names must exist before loadConfigurationDatabase builds its path, the
	 * cache dir must be set before the database file is written into it, and the config must be
	 * loaded before checkForReviewPrompt reads "Review". Example: packagename "com.example.app"
	 * gives "/com.example.app.config.db" and "/com.example.appconfig.plist".
	 */
	public void init(int defaultConfigID, String packagename){
		if (!isInited){
			isInited = true;
			this.packagename = packagename;
			configDBName = "/"+getPackageName()+".config.db";
			configPlistName = "/"+getPackageName() + "config.plist";
			contentDBName = "/"+getPackageName()+".content.db";
			AdManager.getInstance().packageName = getConversionPackageName();
			AdManager.resetAdsShown();
			prefs = getSharedPreferences(TAG,Activity.MODE_PRIVATE);

			initCacheDir();
			loadConfigurationDatabase(defaultConfigID);

			checkForReviewPrompt();

		}
	}

	/**
	 * When database is null (for example after the process restarts), rebuilds it from saved
	 * state; it can still return null if the config has no DatabaseURL.
	 */
	public DatabaseManager getDatabaseManager(){
		if (database==null){
			updateDatabaseFromDeath();
		}
		return database;
	}

	public boolean isFirstRun(){
		return prefs.getBoolean(PREFS_FIRST_RUN,true);
	}

	/**
	 * Defaults to the current time when nothing is stored, so before the first run is recorded the
	 * elapsed time is about zero.
	 */
	public long getFirstRunDate(){
		return prefs.getLong(PREFS_FIRST_RUN_DATE,new Date().getTime());
	}
	public boolean getReviewPromptShown(){
		return prefs.getBoolean(PREFS_REVIEW_PROMPT_SHOWN,false);
	}

	public void setReviewPromptShown(boolean shown){
		Editor editor = prefs.edit();
		editor.putBoolean(PREFS_REVIEW_PROMPT_SHOWN, shown);
		editor.commit();
	}

	public boolean getInited(){
		return isInited;
	}
	public String getConfigDBPath(){
		File cache = getCacheDir();
		return cache.getAbsolutePath()+configDBName;
	}
	public String getContentDBPath(){
		return getCacheDir().getAbsolutePath()+contentDBName;
	}
	/**
	 * When external storage is mounted, makes files/../cache a symlink into external storage,
	 * replacing a real directory there; otherwise removes the cache path so the app runs on
	 * internal storage.
	 */
	protected void initCacheDir(){
		File files = getFilesDir();
		if (files != null){
			if (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) == 0){
				//other options include Environment.MEDIA_MOUNTED_READONLY
				File cache = new File(files.getAbsolutePath()+"/../cache");

				if (cache.exists()){
					//check if there is a compatability symlink here.... that will conflict
					try {
						cache = getCacheDir();
						// Absolute and canonical paths match only when no symlink is on the path,
						// so equality means a real directory.
						if (cache.getAbsolutePath().compareTo(cache.getCanonicalPath()) == 0){
							Log.d(TAG,"Cache dir is a real dir. Kill it.");
							MediaCache.deleteDirectory(cache);

							cache = new File(files.getAbsolutePath()+"/../cache");
							symlinkCache(cache);
						}
						else{
							Log.d(TAG,"Cache dir is a symlink!");
						}
					} catch (IOException e) {
						//WTF?
					}
				}
				else{
					symlinkCache(cache);
				}

			}
			else{
				//if a symlink exists here, delete it so that we can run happily in onlly-software-cache mode
				try {
					File cache = new File(files.getAbsolutePath()+"/../cache");
					if (cache.exists() == false){
						cache.delete();
					}
					cache = getCacheDir();
				} catch (NullPointerException e) {
					//we are trying to delete a symlink. If no external sdcard is available
					//and a symlink to the external was created, deleting is the only way to go
					//in "read-only" mode until the card is re-mounted
					Log.d(TAG,"Trying to delete symlink");
					// The fallback deletes the path without checking and then asks for the cache
					// dir again so it is recreated.
					File cache = new File(files.getAbsolutePath()+"/../cache");
					cache.delete();
					cache = getCacheDir();
				}
			}
		}
	}

	/**
	 * Builds <external>/data/<package>/cache level by level, links the given path to it with a
	 * shell ln -s, then places a .nomedia file so media scanners skip the cached files.
	 */
	private void symlinkCache(File cache){
		try {
			File extstorage = Environment.getExternalStorageDirectory();
			File dataDir = new File(extstorage.getAbsolutePath() + "/data");
			if (dataDir.exists() == false){
				dataDir.mkdir();
			}
			File packageDir = new File(dataDir.getAbsolutePath()+"/"+getPackageName());
			if (packageDir.exists() == false){
				packageDir.mkdir();
			}
			File externalCacheDir = new File(packageDir.getAbsolutePath()+"/cache");
			if (externalCacheDir.exists() == false){
				externalCacheDir.mkdir();
			}
			Process proc = Runtime.getRuntime().exec("ln -s " + externalCacheDir.getAbsolutePath() + " " + cache.getAbsolutePath());
			// Waits so the link exists before getCacheDir is queried below.
			proc.waitFor();

			//make sure to add a nomedia file to the new cache dir
			//Querying into the cache dir throws a nullpointer...
			File nomedia;
			try{
				nomedia = new File(getCacheDir().getAbsolutePath() + "/.nomedia");

			}
			catch (NullPointerException e){
				//intermittent Bug?  The cache above symlinked, so dangling hard link.  Trying to delete now.
				cache.delete();
				// Relinks once; a second NullPointerException here is not caught.
				proc = Runtime.getRuntime().exec("ln -s " + externalCacheDir.getAbsolutePath() + " " + cache.getAbsolutePath());
				proc.waitFor();
				nomedia = new File(getCacheDir().getAbsolutePath() + "/.nomedia");
			}

			if (nomedia.exists() == false){
				nomedia.createNewFile();
			}
		} catch (IOException e) {
			//this is bad... can't create .nomedia
		} catch (InterruptedException e) {
			//this is bad... can't wait for cache symlink
		}
	}

	@SuppressWarnings("unchecked")
	private void loadConfigurationDatabase(int rawDBId){
		if (prefs==null){
			prefs = getSharedPreferences(TAG,Activity.MODE_PRIVATE);
		}
		Editor editor = prefs.edit();
		editor.putInt(PREFS_RAW_DB_ID, rawDBId);
		editor.commit();



		String path = getConfigDBPath();
		InputStream is = getResources().openRawResource(rawDBId);
		MediaCache.loadFileFromRaw(is, path);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		SQLiteCursor result = (SQLiteCursor) db.rawQuery("select data from blobs where 1", null);
		if (result.moveToFirst()){
			try {
				HashMap<String,Object> config = (HashMap<String, Object>) Plist.fromXml(new String(result.getBlob(result.getColumnIndex("data"))));
				//assume this is the new content
				ConfigManager.getInstance().configureWithHashMap(config,true);

				HashMap<String,Object> adConfig = (HashMap<String, Object>)ConfigManager.getInstance().hashmapForKey("AndroidAdvertising");
				// Ad settings prefer the AndroidAdvertising section over Advertising; null is
				// passed on if neither exists.
				if (adConfig==null) adConfig = (HashMap<String, Object>)ConfigManager.getInstance().hashmapForKey("Advertising");
				com.renravel.adslib.AdManager.setConfig(adConfig);

				Log.d(TAG,"is first run? " + String.valueOf(isFirstRun()));
				// The flag is committed before the conversion post starts, so the post is tried at
				// most once while that stored flag remains, even if it fails; recovery loads skip
				// it.
				if (isFirstRun()){
					editor = prefs.edit();
					editor.putBoolean(PREFS_FIRST_RUN, false);
					editor.putLong(PREFS_FIRST_RUN_DATE, new Date().getTime());
					editor.commit();

					//send the conversion event off the main thread, as it posts synchronously
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							com.renravel.adslib.AdManager.getInstance().recordFirstRunWithConversionServer(RenravelApplicationBase.this, getConversionPackageName());
							return null;
						}
					}.execute();
				}



			} catch (XmlParseException e) {
				Log.d(TAG, "Problem parsing XML.",e);
			}
		}
		result.close();
		db.close();

		// Runs whether or not a row was found or parsed.
		onInterimDatabaseUpdateComplete();
	}

	/**
	 * Empty hook for subclasses, called at the end of every config load, recovery loads included.
	 */
	protected void onInterimDatabaseUpdateComplete(){
		//subclass
	}

	@SuppressWarnings("unchecked")
	public AsyncTask updateCoreDatabase(Boolean force, DatabaseUpdateListener lis) throws DatabaseUpdateException, DatabaseMidUpdateException, DatabaseFTUIException, MalformedURLException{
		Object dbConfig = ConfigManager.getInstance().configForKey("ConfigDatabase");
		AsyncTask task = null;
		if ((dbConfig != null)&&(dbConfig.getClass()==HashMap.class)){
			Object url = ((HashMap<String,Object>)dbConfig).get("DatabaseURL");
			task = updateCoreDatabase(url == null ? null : url.toString(), force, lis);
		}
		else{
			lis.onUpdateFail(new Exception("Config DB failure"));
		}
		return task;
	}

	@SuppressWarnings("unchecked")
	protected AsyncTask updateCoreDatabase(String url, Boolean force, DatabaseUpdateListener lis) throws DatabaseUpdateException, DatabaseMidUpdateException, DatabaseFTUIException, MalformedURLException{

		AsyncTask task = null;
		if (url!=null){
			Log.d(TAG,String.format("Syncing database from %s", url));

			dbListener = lis;
			database = new ContentDatabaseManager(this,getContentDBPath());
			task = database.updateWithURL(url.toString(), force, new DatabaseUpdateListener(){

				public void onStartUpdate() {
					dbListener.onStartUpdate();
				}

				public void onUpdateProgress(float progress) {
					dbListener.onUpdateProgress(progress);
				}

				public void onUpdateComplete(ContentDatabaseManager syncedDB) {
					syncedDB.openConnection();
					String settingsKey = getSettingsKey();
					// Quotes are doubled for the SQL literal, so the key o'k becomes 'o''k'; if no
					// row matches, the generic 'settings' row is tried.
					SQLiteCursor result = (SQLiteCursor) syncedDB.query("select data from blobs where name = '"+settingsKey.replace("'", "''")+"'");

					if (!result.moveToFirst()) {
						result.close();
						result = (SQLiteCursor) syncedDB.query("select data from blobs where name = 'settings'");

						if (!result.moveToFirst()) {
							result.close();
							syncedDB.closeConnection();
							// Thrown after cleanup, so the caller's listener gets neither complete
							// nor fail from this path.
							throw new RuntimeException("Settings row not found in woven app!");
						}
					}

					byte[] rawData = result.getBlob(0);
					String rawSettings = new String(rawData);

					try {
						// The plist is saved only after a successful parse; a parse failure keeps
						// the old config but is still reported as complete.
						HashMap<String, Object> plistData = (HashMap<String, Object>) Plist.fromXml(rawSettings);
						ConfigManager.getInstance().configureWithHashMap(plistData, true);
						persistToConfigPlist();

						HashMap<String,Object> adConfig = (HashMap<String, Object>)ConfigManager.getInstance().hashmapForKey("AndroidAdvertising");
						if (adConfig==null) adConfig = (HashMap<String, Object>)ConfigManager.getInstance().hashmapForKey("Advertising");
						com.renravel.adslib.AdManager.setConfig(adConfig);
					} catch (XmlParseException e) {
						//unparsable settings: keep the current configuration
					}

					result.close();
					syncedDB.closeConnection();
					dbListener.onUpdateComplete(syncedDB);
				}

				public void onUpdateFail(Exception e) {
					dbListener.onUpdateFail(e);
				}
			});
		}
		else{
			lis.onUpdateFail(new Exception("Config DB failure"));
		}
		return task;
	}

	/**
	 * Writes the config's raw plist text into the files dir, not the cache dir, so it survives
	 * cache clearing. FileOutputStream truncates an existing file, and an IOException can leave it
	 * partial or stale.
	 */
	private void persistToConfigPlist(){
		File plist;
		plist = new File(getFilesDir() + configPlistName);
		try {
			plist.createNewFile();
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(plist), 8 * 1024);
			try {
				byte[] raw = ConfigManager.getInstance().getRawPlist().getBytes();
				int l = raw.length;
				for (int i = 0; i < l; i++) {
					bos.write(raw[i]);
				}
				bos.flush();
			} finally {
				bos.close();
			}
		} catch (IOException e) {
			//this is bad
		}

	}


	/**
	 * Needs database to be set by updateCoreDatabase or updateDatabaseFromDeath first; otherwise
	 * the call fails with a NullPointerException.
	 */
	public void updateCoreDatabaseFromCache(DatabaseUpdateListener lis){
		database.updateFromCached(lis);
	}

	@SuppressWarnings("unchecked")
	public void updateDatabaseFromDeath(){
		updateConfigurationFromDeath();
		Object url = null;
		HashMap<String,Object> dbConfig = (HashMap<String,Object>)ConfigManager.getInstance().hashmapForKey("ConfigDatabase");
		url = dbConfig == null ? null : dbConfig.get("DatabaseURL");

		if (url!=null){
			database = new ContentDatabaseManager(this,this.getContentDBPath());
			database.updateFromCached(new DatabaseUpdateListener(){

				public void onStartUpdate() {}
				public void onUpdateFail(Exception ex) {}
				public void onUpdateProgress(float progress) {}
				public void onUpdateComplete(ContentDatabaseManager sameDB) {}

			});
		}
	}

	public void updateConfigurationFromDeath(){
		// Reads prefs directly because the field may be null after a restart; with nothing stored,
		// the id falls back to 0.
		SharedPreferences prefs = getSharedPreferences(TAG,Activity.MODE_PRIVATE);
		int rawDBId = prefs.getInt(PREFS_RAW_DB_ID, 0);
		loadConfigurationDatabase(rawDBId);
	}

	@SuppressWarnings("unchecked")
	private void checkForReviewPrompt(){
		if (getReviewPromptShown() == false){

			HashMap<String,Object> config = (HashMap<String, Object>) ConfigManager.getInstance().hashmapForKey("Review");
			if (config != null){

				long timespanSeconds = Long.parseLong(config.get("Timespan").toString());
				long timespanMillis = timespanSeconds*1000L;

				long currentMillis = new Date().getTime();
				long firstRunMillis = this.getFirstRunDate();

				if ((currentMillis-firstRunMillis)>=timespanMillis){
					long delayMillis = Long.parseLong(config.get("Delay").toString())*1000L;

					reviewPromptTimer = new Timer();
					reviewPromptTimer.schedule(new TimerTask(){
						@Override
						public void run() {
							// The timer has no other task, so its thread ends after this one.
							reviewPromptTimer.cancel();
							// The shown flag is set only when an activity is present, so the
							// prompt can come up on a later launch if none is. The weakly held
							// activity is read once each time, as it may be gone on a later read.
							RenravelActivityBase activity = RenravelApplicationBase.getCurrentActivity();
							if(activity != null){
								RenravelApplicationBase.this.setReviewPromptShown(true);
								// The TimerTask runs on the Timer's own thread, so the dialog is
								// posted to the activity's handler; the runnable looks up the
								// current activity again, because another one may be showing by
								// then.
								activity.getHandler().post(new Runnable(){
									public void run() {
										//review prompt dialog
										RenravelActivityBase current = RenravelApplicationBase.getCurrentActivity();
										if(current != null){
											current.showDialog(RenravelActivityBase.DIALOG_REVIEW);
										}
									}
								});
							}
						}
					}, new Date(currentMillis+delayMillis));
				}
			}
		}
	}

}
