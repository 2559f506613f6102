/*
 * Downloads images and text files from URLs into a subdirectory of the app cache, keeps the loaded
 * results in memory maps keyed by a hash of the URL, and hands them to listener callbacks. Each
 * request checks memory first, then the file on disk, and only then starts an AsyncTask. That task
 * downloads with loadFile on a worker thread, then loads and caches the file and calls the
 * listener on the UI thread. A single shared instance holds the maps and the task list. setContext
 * must be called before the first getInstance; building the instance creates the directory and
 * deletes files older than a week.
 */
package com.renravel.adslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class AdMediaCache
{
	/**
	 * 1000*60*60*24*7 = 604,800,000 ms, which still fits in int arithmetic before widening to
	 * long.
	 */
	private static final long FILE_EXPIRATION = 1000 * 60 * 60 * 24 * 7; // 1 week
	private static final int MAX_FILENAME_LENGTH = 250;
	private static final int FILE_BUFFER = 8192;
	/**
	 * Used for both the connect timeout and the read timeout, so one slow download can wait up to
	 * 30 s for each.
	 */
	private static final int DOWNLOAD_TIMEOUT = 30 * 1000;
	private static final String TAG = "AdMediaCache";
	/**
	 * Static and shared by all callers; getInstance refuses to build the cache until this is set,
	 * because the cache directory comes from it.
	 */
	private static Context context;
	private static AdMediaCache instance;
	private File cacheDir;
	private HashMap<String, Bitmap> bitmaps;
	private HashMap<String, String> textfiles;
	/**
	 * Holds a reference to each started task until its onPostExecute removes it.
	 */
	private Vector<AsyncTask> runningTasks;


	public static void setContext(Context myContext) {
		context = myContext;
	}



	public static AdMediaCache getInstance() {
		if (instance == null) {
			if (context == null) {
				throw new RuntimeException("context not set on com.renravel.adlib.AdMediaCache. Use AdMediaCache.setContext(Context myContext)");
			}
			instance = new AdMediaCache();
		}
		return instance;
	}



	private static String getSafeFilename(URL url) {
		// The decimal hash is both the memory-map key and the disk filename, so both lookups for
		// the same URL agree; for example, a hash of -12345 gives the file "-12345".
		return String.format("%d", url.hashCode());
	}



	/**
	 * Streams the response body into the file at absolutePath, replacing any earlier contents; it
	 * either returns true or throws IOException, so callers treat any exception as the failure
	 * case.
	 */
	private static boolean loadFile(URL url, String absolutePath) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            conn.setConnectTimeout(DOWNLOAD_TIMEOUT);
            conn.setReadTimeout(DOWNLOAD_TIMEOUT);
            in = new BufferedInputStream(conn.getInputStream(), FILE_BUFFER);
            File file = new File(absolutePath);
            file.createNewFile();
            out = new BufferedOutputStream(new FileOutputStream(file), FILE_BUFFER);
            byte[] buf = new byte[FILE_BUFFER];
            int r = 0;
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 8192
            // bytes is written as it arrives.
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
                out.flush();
            }
        } finally {
            // Closed on failure too, so a broken download leaves no stream or connection open.
            if (in != null) in.close();
            if (out != null) out.close();
            conn.disconnect();
        }
        return true;
	}


	
	/**
	 * Logs at debug level, with one log line per stack frame after the exception text.
	 */
	private static void logError(Exception e) {
		Log.d(TAG, e.toString());
		StackTraceElement[] traces = e.getStackTrace();
		int l = traces.length;
		for (int x=0; x<l; x++) {
			Log.d(TAG, traces[x].toString());
		}
	}
	
	

	private AdMediaCache() {
		// Must run first: it sets cacheDir, which both the expiry sweep and every later lookup
		// read.
		checkAdSubdir();
		runningTasks = new Vector<AsyncTask>();
		bitmaps = new HashMap<String, Bitmap>();
		textfiles = new HashMap<String, String>();
	}
	



	public void onLowMemory() {
		clearCache();
	}
	
	

	public void clearCache() {
	}



	/**
	 * The listener is called synchronously, before this returns, on a memory or disk hit, and
	 * later from onPostExecute after a download.
	 */
	public void asyncImageForURL(URL url, AdImageListener listener) {
		String safeFilename = getSafeFilename(url);
		Bitmap result = bitmaps.get(safeFilename);
		if (result != null) {
			listener.onImageLoadSuccess(result);
		} else {
			File file = new File(this.cacheDir.getAbsolutePath() + "/" + safeFilename);
			if (file.exists()) {
				result = loadImageAndCache(file.getAbsolutePath(), safeFilename);
				// A null decode means the file on disk is not a readable image, so it is deleted
				// and fetched again instead of being reported as a failure.
				if (result == null) {
					file.delete();
					startImageDownloadTask(url, listener);
				} else {
					listener.onImageLoadSuccess(result);
				}
			} else {
				startImageDownloadTask(url, listener);
			}
		}
	}



	private void startImageDownloadTask(URL url, AdImageListener listener) {
		ImageDownloadTask task = new ImageDownloadTask();
		task.listener = listener;
		task.url = url;
		task.absolutePath = this.cacheDir.getAbsolutePath() + "/" + getSafeFilename(url);
		// Uses the same directory and filename that the lookups check, so the next request for
		// this URL finds the downloaded file.
		runningTasks.add(task);
		task.execute();
	}



	public void asyncTextfileForURL(URL url, AdTextfileListener listener) {
		String safeFilename = getSafeFilename(url);
		String result = textfiles.get(safeFilename);
		if (result != null) {
			listener.onTextLoadSuccess(result);
		} else {
			File file = new File(this.cacheDir.getAbsolutePath() + "/" + safeFilename);
			// Unlike images, a text file found on disk is delivered without any validity check.
			if (file.exists()) {
				result = loadTextfileAndCache(file.getAbsolutePath(), safeFilename);
				listener.onTextLoadSuccess(result);
			} else {
				TextfileDownloadTask task = new TextfileDownloadTask();
				task.listener = listener;
				task.url = url;
				task.absolutePath = this.cacheDir.getAbsolutePath() + "/" + getSafeFilename(url);
				runningTasks.add(task);
				task.execute();
			}
		}
	}



	private void checkAdSubdir() {
		createCacheSubdir();
		clearExpiredFiles();
	}
	
	
	
	private void createSymLink() {
	}
	
	

	private void createCacheSubdir() {
		String cacheSubdirName = "com.renravel.corelib.bannerads";
		// The subdirectory sits under the app's cache directory, which the system may clear on its
		// own.
		String cacheSubdirPath = this.context.getCacheDir().getAbsolutePath() + "/" + cacheSubdirName;
		File cacheSubdir = new File(cacheSubdirPath);
		if (cacheSubdir.exists()) {
			// A plain file with the directory's name is removed so that a directory can take its
			// place; an existing directory is reused as it is.
			if (!cacheSubdir.isDirectory()) {
				cacheSubdir.delete();
				createCacheSubdirOnDisk(cacheSubdir);
			}
		} else {
			createCacheSubdirOnDisk(cacheSubdir);
		}
		this.cacheDir = cacheSubdir;
	}
	
	
	private void createCacheSubdirOnDisk(File cacheSubdir) {
		cacheSubdir.mkdir();
		try {
			// Runs chmod as a separate process; if it cannot be started, the error is only logged
			// and setup continues.
			Runtime.getRuntime().exec("chmod 771 " + cacheSubdir.getAbsolutePath());
		} catch (IOException e) {
			logError(e);
		}
		// An empty .nomedia file tells the Android media scanner to skip this directory, so cached
		// ad images do not show up in galleries.
		File nomedia = new File(cacheSubdir.getAbsolutePath() + "/.nomedia");
		try {
			nomedia.createNewFile();
		} catch (Exception e) {
			logError(e);
		}
	}
	
	

	private void clearExpiredFiles() {
		File[] files = this.cacheDir.listFiles();
		int l = files.length;
		Date date = new Date();
		long current = date.getTime();
		for (int x=0; x<l; x++) {
			File file = files[x];
			// The .nomedia marker is kept, since the directory already exists and it is not made again.
			if (current - file.lastModified() > FILE_EXPIRATION && !file.getName().equals(".nomedia")) {
				file.delete();
			}
		}
	}
	
	

	/**
	 * doInBackground runs on a worker thread and only downloads; onPostExecute runs on the UI
	 * thread, where decoding, caching and the listener calls happen.
	 */
	private class ImageDownloadTask extends AsyncTask<Void, Void, Boolean> {

		public URL url;
		public AdImageListener listener;
		public String absolutePath;

		@Override
		protected Boolean doInBackground(Void... nothing) {
			this.publishProgress();
			boolean result;
			try {
				result = loadFile(url, absolutePath);
			} catch (java.io.IOException e) {
				Log.d(TAG, "Failed in ImageDownloadTask");
				// Removes any partly written file so that a later lookup does not find a truncated
				// download on disk and use it.
				File file = new File(this.absolutePath);
				if (file.exists()) {
					file.delete();
				}
				result = false;
			}
			return new Boolean(result);
		}

		protected void onProgressUpdate() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Decoding through the singleton also stores the bitmap in the memory map under
				// the same key the lookups use.
				Bitmap bmp = getInstance().loadImageAndCache(absolutePath, getSafeFilename(url));
				if (bmp == null) {
					File file = new File(this.absolutePath);
					if (file.exists()) {
						file.delete();
					}
					listener.onImageLoadFail();
				}
				else{
					try{
					bmp.getWidth();
					}
					catch(NullPointerException e){
					      File file = new File(this.absolutePath);
					      if (file.exists()) {
					        file.delete();
					      }

                                              //remove bmp from memory cache
                                              getInstance().removeFromCache(getSafeFilename(url));
					      listener.onImageLoadFail();
					      return;
					}
					listener.onImageLoadSuccess(bmp);
				}
			} else {
				listener.onImageLoadFail();
			}

			// Drops the task from the running list and releases the listener so neither is kept
			// after completion.
			getInstance().runningTasks.remove(this);
			listener = null;
		}

	}
	

	/**
	 * BitmapFactory.decodeFile returns null for a file it cannot decode, and that null is still
	 * stored; a null entry reads as a miss on the next lookup.
	 */
	private Bitmap loadImageAndCache(String filename, String key) {
		Bitmap result = BitmapFactory.decodeFile(filename);
		bitmaps.put(key, result);
		return result;
	}

        private void removeFromCache(String key){
           bitmaps.remove(key);
	
	}
	

	private class TextfileDownloadTask extends AsyncTask<Void, Void, Boolean> {

		public URL url;
		public AdTextfileListener listener;
		public String absolutePath;

		@Override
		protected Boolean doInBackground(Void... nothing) {
			this.publishProgress();
			boolean result;
			try {
				result = loadFile(url, absolutePath);
			} catch (IOException e) {
				Log.d(TAG, "Failed in TextDownloadTask");
				File file = new File(this.absolutePath);
				if (file.exists()) {
					file.delete();
				}
				// Unlike the image task, this one logs the full stack trace of the failure.
				logError(e);
				result = false;
			}
			return new Boolean(result);
		}

		protected void onProgressUpdate() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Reads the downloaded file and caches its contents in memory before passing them
				// to the listener.
				String text = getInstance().loadTextfileAndCache(absolutePath, getSafeFilename(url));
				listener.onTextLoadSuccess(text);
			} else {
				listener.onTextLoadFail();
			}

			getInstance().runningTasks.remove(this);
			listener = null;
		}

	}



	/**
	 * readLine drops line terminators and lines are joined with no separator, so a file containing
	 * "a\nb" yields "ab". On a read error, whatever was read so far, possibly an empty string, is
	 * cached and returned.
	 */
	private String loadTextfileAndCache(String filename, String key) {
		File file = new File(filename);
		StringBuilder sb = new StringBuilder();
		try
		{
			FileInputStream is = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
			}
			is.close();
		}
		catch (Exception e)
		{
			logError(e);
		}
		String toReturn = sb.toString();
		textfiles.put(key, toReturn);
		return toReturn;
	}
	
}
