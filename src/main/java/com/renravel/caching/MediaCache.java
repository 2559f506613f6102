/*
 * Caches downloaded images and text files in the app's cache directory, and keeps up to 15 decoded
 * bitmaps and all loaded text in memory. A single instance, created by getInstance() once
 * setContext() has run, holds that state, and creating it deletes files older than a day. A
 * request for an image or text tries memory, then the disk file, and only then starts an AsyncTask
 * that downloads the URL through loadFile into a file named by the URL's hash. A second request
 * for the same URL while it downloads adds its listener to the running task found in runningTasks.
 * Tasks the executor refuses wait in queuedTasks, and each finishing task starts the next one
 * through dequeueTask; asyncHTTPRequest uses the same tracking for POST requests whose body goes
 * straight to listeners.
 */
package com.renravel.caching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.renravel.adslib.AdManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class MediaCache {

	/**
	 * BufferedInputStream whose skip keeps going until n bytes are skipped or the stream ends;
	 * every download in loadFile reads through it.
	 */
	public static class PatchInputStream extends BufferedInputStream{
		public PatchInputStream(InputStream in) {
			super(in);
		}
		
		public PatchInputStream(InputStream in, int size){
			super(in, size);
		}

		@Override
		public long skip(long n) throws IOException {
			Log.d(TAG, "Skipping in PatchInputStream");
			long bytesSkipped;
			long totalBytesSkipped = 0;
			// When the wrapped stream's skip returns 0, one byte is read to make progress.
			// Example: n = 100, in.skip returns 60 and then 0, the next pass reads one byte for a
			// total of 61, and the loop goes on until 100 or end of stream.
			while(totalBytesSkipped < n){
				bytesSkipped = in.skip(n - totalBytesSkipped);
				if(bytesSkipped == 0){
					int nextByte = read();
					if(nextByte < 0) { //EOF
						return totalBytesSkipped;
					}
					bytesSkipped = 1;
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
	
	
	/**
	 * Both statics outlive any one caller; context must be set before the first getInstance()
	 * call.
	 */
	private static MediaCache instance = null;
	private static Context context = null;
	private final static String TAG = "MediaCache";
	private final static int MAX_BITMAP_NUMBER = 15;
	private final static int MAX_FILENAME_LENGTH = 250;
	/**
	 * 86400000 ms is 24 hours; clearExpiredFiles deletes cache files older than this when the
	 * instance is created.
	 */
	private final static long FILE_EXPIRATION = 86400000l; // in milliseconds
	/**
	 * Used for both the connect and the read timeout in loadFile.
	 */
	private final static int DOWNLOAD_TIMEOUT = 30000; // in milliseconds
	private final static int FILE_BUFFER = 8192; // in bytes

	private File cacheDir;
	/**
	 * A LinkedHashMap keeps insertion order, so loadImageAndCache evicts the earliest-inserted
	 * bitmap first.
	 */
	private LinkedHashMap<String, Bitmap> bitmaps;
	private HashMap<String, String> textfiles;
	/**
	 * One task per URL, shared by the image, text and HTTP paths; each path casts the task it
	 * finds to its own type and fails the new request when the type differs, rather than joining.
	 */
	private HashMap<URL, AsyncTask> runningTasks;

	/**
	 * Tasks the executor rejected, started oldest first by dequeueTask.
	 */
	private Vector<AsyncTask> queuedTasks;

	/**
	 * This static method must be called before getInstance().
	 * 
	 * @param myContext
	 *            The context under which the current MediaCache runs
	 */
	public static void setContext(Context myContext) {
		context = myContext;
	}

	/**
	 * Creates the singleton on first use; without a context set it throws instead of creating it.
	 */
	public static MediaCache getInstance() {
		if (instance == null) {
			if (context != null)
				instance = new MediaCache();
			else {
				throw new RuntimeException(
						"context not set on com.renravel.caching.MediaCache. Use MediaCache.setContext(Context myContext)");
			}
		}
		return instance;
	}

	/**
	 * Cache files are named by the decimal URL hash code, so the same URL always maps to the same
	 * file; a hash of -42 gives the name "-42".
	 */
	public static String getSafeFilename(URL url) {
		return String.format("%d", url.hashCode());
	}
	
	/**
	 * Decompresses a gzip file into outFile, replacing any file already there, and returns the
	 * output file.
	 */
	public static File gunzip(String file, String outFile) throws IOException{
		GZIPInputStream gz = new GZIPInputStream(new FileInputStream(new File(file)));
		File outputFile = new File(outFile);
		if(outputFile.exists()){
			outputFile.delete();
		}
		outputFile.createNewFile();
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile), FILE_BUFFER);
		int bytesRead;
		byte[] buf = new byte[FILE_BUFFER];
		try{
			while((bytesRead = gz.read(buf)) > 0){
				out.write(buf, 0, bytesRead);
				out.flush();
			}
		} finally {
			gz.close();
			out.close();
		}
		return outputFile;
	}
	
	/**
	 * Children are deleted first because File.delete removes only empty directories; the result
	 * tells whether path itself was removed.
	 */
	public static boolean deleteDirectory(File path) {
		if( path.exists() ) {
	      File[] files = path.listFiles();

	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	        	 deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	         }
	      }
	    }
	    return( path.delete() );
	 }
	
	/**
	 * Downloads url into absolutePath and returns true only if at least one byte was written; on
	 * failure the file is deleted.
	 */
	private static boolean loadFile(URL url, String absolutePath, ProgressListener task){
		File file = null;
		HttpURLConnection conn = null;
		BufferedOutputStream out = null;
		try{
			int totalBytes;
			int totalRead = 0;
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(DOWNLOAD_TIMEOUT);
			conn.setConnectTimeout(DOWNLOAD_TIMEOUT);
			// getContentLength gives -1 when the length is unknown, and then no progress is
			// reported. Example: 8192 of 32768 bytes read gives 0.25.
			totalBytes = conn.getContentLength();
			BufferedInputStream in = new PatchInputStream(conn.getInputStream(), FILE_BUFFER);

			file = new File(absolutePath);
			file.createNewFile();

			out = new BufferedOutputStream(
					new FileOutputStream(file), FILE_BUFFER);
			int bytesRead;
			byte[] buf = new byte[FILE_BUFFER];
			while ((bytesRead = in.read(buf)) > 0) {
				out.write(buf, 0, bytesRead);
				out.flush();
				totalRead += bytesRead;
				if(totalBytes != -1){
					task.onProgress((float)totalRead/(float)totalBytes);
				}
			}
			in.close();
			out.close();
			
			//If the download failed
			if(totalRead == 0){
				file.delete();//remove the file
				return false; //return fail
			}
			
				
		} catch(IOException e) {
			Log.d(TAG, "Failed on FileDownloadTask, URL:" + url.toString() + ", absolute path:" + absolutePath);
			logError(e);
			if(file != null){
				file.delete();
			}
			return false;
		} catch(NullPointerException e) {
			Log.d(TAG, "Failed on FileDownloadTask", e);
			if(file != null){
				file.delete();
			}
			return false;
		} finally {
			// On an error the connection and the output file are still open here.
			if(conn != null){
				conn.disconnect();
			}
			if(out != null){
				try{
					out.close();
				} catch(IOException e) {
				}
			}
		}
		return true;
	}
	
	/**
	 * Copies input into a file at absolutePath; on IOException it returns false and leaves
	 * whatever was already written.
	 */
	public static boolean loadFileFromRaw(InputStream input, String absolutePath){
		try{
			BufferedInputStream in = new BufferedInputStream(input, FILE_BUFFER);
			File file = new File(absolutePath);
			file.createNewFile();

			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file), FILE_BUFFER);
			int bytesRead;
			byte[] buf = new byte[FILE_BUFFER];
			while ((bytesRead = in.read(buf)) > 0) {
				out.write(buf, 0, bytesRead);
				out.flush();
			}
			in.close();
			out.close();
		} catch (IOException e){
			Log.d(TAG, "Failed on loadFileFromRaw");
			logError(e);
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Reads the whole file as text in the platform default charset and returns an empty string
	 * when the file cannot be read.
	 */
	public static String loadTextFile(String absolutePath){
		StringBuilder result = new StringBuilder();
		try{
			File tf = new File(absolutePath);
			BufferedReader in = new BufferedReader(
					 new InputStreamReader(new FileInputStream(tf)));
			char[] buf = new char[FILE_BUFFER];
			int charsRead;
			while((charsRead = in.read(buf)) > 0){
				result.append(buf, 0, charsRead);
			}
			in.close();
			
		} catch(IOException e){
			Log.d(TAG, "Failed on loadTextFile");
			logError(e);
			return "";
		}
		
		return result.toString();
	}

	/**
	 * Logs the exception and then each stack frame, one debug line per frame.
	 */
	private static void logError(Exception e){
		Log.d(TAG, e.toString());
		StackTraceElement[] traces = e.getStackTrace();
		int l = traces.length;
		for (int i = 0; i < l; i++) {
			Log.d(TAG, traces[i].toString());

		}
	}
	
	/**
	 * checkCacheSubdir must run first because it sets cacheDir, which every later file path is
	 * built from.
	 */
	private MediaCache() {
		checkCacheSubdir();

		runningTasks = new HashMap<URL, AsyncTask>();
		queuedTasks = new Vector<AsyncTask>();
		clearCache();
	}

	/**
	 * Drops only the in-memory bitmaps and text; files on disk stay.
	 */
	public void onLowMemory() {
		clearCache();
	}

	/**
	 * This function will clear the entire in-memory image and textfile cache.
	 */
	public void clearCache() {
		// Replaces both maps with empty ones; the files on disk are untouched.
		bitmaps = new LinkedHashMap<String, Bitmap>();
		textfiles = new HashMap<String, String>();
	}
	
	/**
	 * Starts the oldest queued task. If the executor rejects it again, it goes back at the end of
	 * the queue and null is returned.
	 */
	protected AsyncTask dequeueTask() {
		if (queuedTasks.size() > 0) {
			AsyncTask task = queuedTasks.remove(0);
			try {
				task.execute();
			} catch (RejectedExecutionException ree) {
				queuedTasks.add(task);
				return null;
			}
			return task;
		}
		return null;
	}
	
	/**
	 * Looks only in memory: returns null when the bitmap is not cached there, without touching the
	 * disk or the network.
	 */
	public Bitmap imageFromCacheForURL(URL url){
		String safeFilename = getSafeFilename(url);
		return bitmaps.get(safeFilename);
	}
	
	/**
	 * On a memory or disk hit the listener is called before this method returns; otherwise it is
	 * called later from the download task. A disk file that cannot be decoded is deleted and
	 * downloaded again.
	 */
	public void asyncImageForURL(URL url, ImageListener listener, Object context){
		String safeFilename = getSafeFilename(url);

		Bitmap result = bitmaps.get(safeFilename);
		
		if (result != null) {
			listener.onImageLoadSuccess(context, result);
		} else {
			File file = new File(cacheDir.getAbsolutePath() + "/" + safeFilename);
			if (file.exists()) {
				result = loadImageAndCache(file.getAbsolutePath(), safeFilename);
				if (result == null) {
					file.delete();
					startImageDownloadTask(url, listener, context);
				} else {
					listener.onImageLoadSuccess(context, result);
				}
			} else {
				startImageDownloadTask(url, listener, context);
			}
		}
	}

	/**
	 * A request for a URL already downloading only adds its listener; the task keeps the context
	 * of the request that started it, and every listener gets that context.
	 */
	private void startImageDownloadTask(URL url, ImageListener listener,
			Object context) {
		ImageDownloadTask task;
		try {
			task = (ImageDownloadTask) runningTasks.get(url);
		} catch (ClassCastException e) {
			listener.onImageLoadFail(context);
			return;
		}
		if (task != null) {
			task.listeners.add(listener);
		} else {
			ImageDownloadTask t = new ImageDownloadTask();
			t.listeners.add(listener);
			t.context = context;
			t.url = url;
			t.absolutePath = cacheDir.getAbsolutePath() + "/"
					+ getSafeFilename(url);

			// Registered before execute, so requests made while the task waits in queuedTasks
			// still join it.
			runningTasks.put(url, t);
			try {
				t.execute();
			} catch (RejectedExecutionException ree) {
				queuedTasks.add(t);
			}
		}
	}

	/**
	 * Wrapper method that loads the textfile without forcing a refresh.
	 */
	public void asyncTextfileForURL(URL url, TextfileListener listener) {
		asyncTextfileForURL(url, listener, false);
	}

	/**
	 * forceRefresh skips both memory and disk and always downloads or joins a running download.
	 * Returns the started or joined task, or null when served from cache or when a task of another
	 * type holds the URL.
	 */
	public AsyncTask asyncTextfileForURL(URL url, TextfileListener listener,
			boolean forceRefresh) {
		AsyncTask task = null;
		String safeFilename = getSafeFilename(url);
		String absolutePath = cacheDir.getAbsolutePath() + "/" + safeFilename;

		String result = textfiles.get(safeFilename);

		if (result != null && !forceRefresh) { //The textfile was found in memory, and we don't want to refresh it.
			listener.onTextLoadSuccess(result, absolutePath);
		} else { //The textfile was not found in memory, or we want to refresh it.
			File file = new File(absolutePath);

			if (file.exists() && !forceRefresh) { //The textfile is cached on disk, and we don't want to refresh it.
				result = loadTextfileAndCache(file.getAbsolutePath(), safeFilename);
				if (result != null) {
					listener.onTextLoadSuccess(result, absolutePath);
				} else {
					listener.onTextLoadFail();
				}
			} else { //The textfile is NOT cached to disk, or we want to refresh it.
				try {
					task = (TextfileDownloadTask) runningTasks.get(url);
				} catch (ClassCastException e) {
					listener.onTextLoadFail();
					return task;
				}
				if (task != null) { //A task that will fetch this textfile is already running,
					// add this listener to the running task.
					TextfileDownloadTask t = (TextfileDownloadTask) task;
					t.listeners.add(listener); 
				} else { //There is no currently running task for this textfile.
					// add a new task.
					TextfileDownloadTask t = new TextfileDownloadTask();
					t.listeners.add(listener);
					t.url = url;
					t.absolutePath = absolutePath;

					task = t;
					runningTasks.put(url, t);
					try {
						t.execute();
					} catch (RejectedExecutionException ree) {
						queuedTasks.add(t);
					}
				}
			}
		}
		return task;
	}

	/**
	 * Posts to url with the user agent from AdManager; requests for the same URL while one runs
	 * share its task and receive the same body. A malformed URL fails the listener at once and
	 * returns null.
	 */
	public AsyncTask asyncHTTPRequest(String url,
			HTTPResponseListener listener) {
		AsyncTask task = null;
		try {
			URL oUrl = new URL(url);
			try {
				task = (HTTPResponseTask) runningTasks.get(oUrl);
			} catch (ClassCastException e) {
				listener.onHTTPLoadFail();
				return task;
			}
			if (task != null) {
				HTTPResponseTask t = (HTTPResponseTask) task;
				t.listeners.add(listener);
			} else {
				HTTPResponseTask t = new HTTPResponseTask();
				t.url = url;
				t.listeners.add(listener);
				t.userAgent = AdManager.getInstance().getUserAgent();
				task = t;
				
				runningTasks.put(oUrl, t);
				try {
					t.execute();
				} catch (RejectedExecutionException ree) {
					queuedTasks.add(t);
				}
			}
		} catch (MalformedURLException mue) {
			listener.onHTTPLoadFail();
		}
		return task;

	}

	/**
	 * Age in milliseconds; for a missing file lastModified is 0, so the result equals the current
	 * epoch time.
	 */
	public long getFileAge(String filename) {
		long current = new Date().getTime();
		File file = new File(cacheDir + "/" + filename);

		return current - file.lastModified();
	}

	/**
	 * Same as the string overload, for the cache file of this URL.
	 */
	public long getFileAge(URL url) {
		String filename = getSafeFilename(url);
		long current = new Date().getTime();
		File file = new File(cacheDir + "/" + filename);

		return current - file.lastModified();
	}

	/**
	 * Removes the disk copy only; a bitmap or text already in memory stays cached.
	 */
	public void deleteCachedFile(URL url) {
		File file = new File(cacheDir + "/" + getSafeFilename(url));
		if(file.exists()){
			file.delete();
		}
	}
	
	public void deleteCachedFile(String path){
		File file = new File(path);
		if(file.exists()){
			file.delete();
		}
	}
	
	/**
	 * The app's cache directory itself is used, so the expiry sweep covers every file directly in
	 * it.
	 */
	private void checkCacheSubdir() {
		cacheDir = new File(context.getCacheDir().getAbsolutePath());
		clearExpiredFiles();
	}

	private void clearExpiredFiles() {
		File[] files = cacheDir.listFiles();
		int l = files.length;
		File file;
		long current = new Date().getTime();
		for (int i = 0; i < l; i++) {
			file = files[i];
			// Example: a file last modified 25 hours ago has an age of 90000000 ms, which exceeds
			// 86400000, so it is deleted.
			if ((current - file.lastModified()) > FILE_EXPIRATION) {
				file.delete();
			}
		}
	}

	/**
	 * Loads the image at filename and caches it under key, then returns the
	 * loaded image.
	 * 
	 * @param filename
	 *            Path to load the image from
	 * @param key
	 *            key to store the image under
	 * @return the loaded image
	 */
	private Bitmap loadImageAndCache(String filename, String key) {
		Bitmap result;

		try {
			result = BitmapFactory.decodeFile(filename);
			// Removes the earliest-inserted entries until there is room, keeping at most 15
			// bitmaps; with 15 cached, one is dropped and the new one becomes the fifteenth.
			while (bitmaps.size() >= MAX_BITMAP_NUMBER) {
				Iterator<Map.Entry<String, Bitmap>> it = bitmaps.entrySet().iterator();
				if (it.hasNext()) {
					Map.Entry<String, Bitmap> entry = it.next();
					it.remove();
				}
			}
			bitmaps.put(key, result);
		} catch (OutOfMemoryError e) {
			onLowMemory();
			result = null;
		}
		return result;
	}

	/**
	 * Removes the image at key from the current bitmap cache
	 * 
	 * @param key
	 *            The key to remove an image from.
	 */
	private void removeFromCache(String key) {
		bitmaps.remove(key);
	}

	/**
	 * Loads the textfile at filename and caches it under key, then returns the
	 * loaded textfile.
	 * 
	 * @param filename
	 *            path to load the textfile from
	 * @param key
	 *            key to cache the textfile under
	 * @return the loaded textfile, or null when it cannot be read
	 */
	private String loadTextfileAndCache(String filename, String key) {
		File file = new File(filename);
		StringBuilder sb = new StringBuilder();

		try {
			FileInputStream is = new FileInputStream(file);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			char[] buf = new char[FILE_BUFFER];
			int charsRead;
			while ((charsRead = reader.read(buf)) > 0) {
				sb.append(buf, 0, charsRead);
			}
			is.close();
		} catch (Exception e) {
			logError(e);
			return null;
		}

		String toReturn = sb.toString();
		// Only text that was fully read is put into the memory cache.
		textfiles.put(key, toReturn);
		return toReturn;
	}

	/**
	 * Downloads one text file for every listener that joined; the file is written in the
	 * background, then read into the memory cache on the UI thread before listeners are told.
	 */
	private class TextfileDownloadTask extends AsyncTask<Void, Float, Boolean>
			implements ProgressListener {

		public URL url;
		public String absolutePath;
		public Vector<TextfileListener> listeners;

		public TextfileDownloadTask() {
			listeners = new Vector<TextfileListener>();
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			// publishProgress() with no values reaches onProgressUpdate below, which then reports
			// nothing.
			publishProgress();
			return loadFile(url, absolutePath, this);
		}

		@Override
		protected void onProgressUpdate(Float... progress) {
			// Each published value goes to every listener in the order they joined.
			int l = listeners.size();
			for (int p = 0; p < progress.length; p++) {
				for (int i = 0; i < l; i++) {
					listeners.get(i).onTextLoadProgress(progress[p]);
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The URL is removed before listeners are notified, so a request made during a callback
			// starts a new task instead of joining this finished one.
			MediaCache.getInstance().runningTasks.remove(url);
			if (result) {
				String loaded = getInstance().loadTextfileAndCache(absolutePath,
						getSafeFilename(url));
				if (loaded != null) {
					notifySuccess(loaded);
				} else {
					notifyFail();
				}
			} else {
				notifyFail();
			}
			// The task is already out of runningTasks, so no request can add a listener after this
			// point.
			listeners = null;
		}

		public void onProgress(float progress) {
			// loadFile calls this on the worker thread; listeners hear of it on the UI thread.
			publishProgress(progress);
		}

		/**
		 * The partial download is deleted so it is never read later as a cached copy.
		 */
		@Override
		protected void onCancelled() {
			File f = new File(absolutePath);
			if (f.exists()) {
				f.delete();
			}
			MediaCache.getInstance().runningTasks.remove(url);
			notifyFail();
			listeners = null;
			dequeueTask();
		}

		private void notifyFail() {
			int l = listeners.size();
			for (int i = 0; i < l; i++) {
				listeners.get(i).onTextLoadFail();
			}
			dequeueTask();
		}

		private void notifySuccess(String text) {
			int l = listeners.size();
			for (int i = 0; i < l; i++) {
				listeners.get(i).onTextLoadSuccess(text, absolutePath);
			}
			dequeueTask();
		}
	}

	/**
	 * Same flow as TextfileDownloadTask for images, with the starting request's context passed to
	 * every callback.
	 */
	private class ImageDownloadTask extends AsyncTask<Void, Float, Boolean>
			implements ProgressListener {

		public URL url;
		public Object context;
		public String absolutePath;
		public Vector<ImageListener> listeners;

		public ImageDownloadTask() {
			listeners = new Vector<ImageListener>();
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			publishProgress();
			Log.d(TAG, "Task starting for url:" + url.toString());
			return loadFile(url, absolutePath, this);
		}

		@Override
		protected void onProgressUpdate(Float... progress) {
			int l = listeners.size();
			for (int p = 0; p < progress.length; p++) {
				for (int i = 0; i < l; i++) {
					listeners.get(i).onImageLoadProgress(context, progress[p]);
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			MediaCache.getInstance().runningTasks.remove(url);
			if (result) {
				// Decoding also puts the bitmap into the memory cache under the same hash-based
				// key that asyncImageForURL looks up.
				Bitmap bmp = getInstance().loadImageAndCache(absolutePath, getSafeFilename(url));
				// A file that decodes to null is deleted, so the next request downloads it again
				// instead of reading it from disk.
				if (bmp == null) {
					Log.d(TAG, "bitmap is null");
					File f = new File(absolutePath);
					if (f.exists()) {
						f.delete();
					}
					notifyFail();
				} else {
					
					try {
						bmp.getWidth();
					} catch (NullPointerException e) {
						Log.d(TAG, "Failed on ImageDownloadTask, invalid bitmap");
						File f = new File(absolutePath);
						if (f.exists()) {
							f.delete();
						}
						// Keeps the memory cache from holding an entry for a file that was just
						// deleted.
						MediaCache.getInstance().removeFromCache(getSafeFilename(url));
						notifyFail();
						return;
					}
					notifySuccess(bmp);
				}
			} else {
				notifyFail();
				Log.d(TAG, "failed on ImageDownloadTask, onPostExecute.");
			}
			
			listeners = null;
		}

		public void onProgress(float progress) {
			publishProgress(progress);
		}

		@Override
		protected void onCancelled() {
			File f = new File(absolutePath);
			if (f.exists()) {
				f.delete();
			}
			MediaCache.getInstance().runningTasks.remove(url);
			notifyFail();
			listeners = null;
			dequeueTask();
		}

		private void notifyFail() {
			int l = listeners.size();
			for (int i = 0; i < l; i++) {
				listeners.get(i).onImageLoadFail(context);
			}
			dequeueTask();
		}

		private void notifySuccess(Bitmap bmp) {
			int l = listeners.size();
			for (int i = 0; i < l; i++) {
				listeners.get(i).onImageLoadSuccess(context, bmp);
			}
			dequeueTask();
		}
	}

	/**
	 * Sends a POST in the background and keeps the response body in memory for the listeners;
	 * nothing is written to the cache directory.
	 */
	protected class HTTPResponseTask extends AsyncTask<Void, Float, Boolean> {

		public String url;
		public String userAgent;
		public Vector<HTTPResponseListener> listeners;
		private String responseBody;

		public HTTPResponseTask() {
			listeners = new Vector<HTTPResponseListener>();
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			HttpClient client = new DefaultHttpClient();
			try {
				HttpPost post = new HttpPost(url);
				post.setHeader("User-Agent", userAgent);
				HttpResponse response = client.execute(post);
				BasicResponseHandler myHandler = new BasicResponseHandler();
				// BasicResponseHandler throws a ClientProtocolException subtype for status codes
				// of 300 or higher, so such responses end as failures.
				responseBody = myHandler.handleResponse(response);
			} catch (ClientProtocolException e) {
				Log.d(TAG, "Exception in HTTPResponseTask", e);
				return false;
			} catch (IOException e) {
				Log.d(TAG, "Exception in HTTPResponseTask", e);
				return false;
			} finally {
				// Runs on success and failure alike, releasing the client's connections.
				client.getConnectionManager().shutdown();
			}
			return true;
		}

		protected void onProgressUpdate(Float progress) {
			int l = listeners.size();
			for (int i = 0; i < l; i++) {
				listeners.get(i).onHTTPLoadProgress(progress);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// runningTasks is keyed by URL objects, so one is rebuilt from the same string to
				// find the entry; the string already parsed in asyncHTTPRequest.
				MediaCache.getInstance().runningTasks.remove(new URL(url));
			} catch (MalformedURLException e) {

			}
			if (result) {
				notifySuccess(responseBody);
				dequeueTask();
			} else {
				notifyFail();
			}
			listeners = null;
		}

		@Override
		protected void onCancelled() {
			try {
				MediaCache.getInstance().runningTasks.remove(new URL(url));
			} catch (MalformedURLException e) {

			}
			// notifyFail() also starts the next queued task.
			notifyFail();
		}

		private void notifyFail() {
			int l = listeners.size();
			for (int i = 0; i < l; i++) {
				listeners.get(i).onHTTPLoadFail();
			}
			dequeueTask();
		}

		private void notifySuccess(String body) {
			int l = listeners.size();
			for (int i = 0; i < l; i++) {
				listeners.get(i).onHTTPLoadSuccess(body, url);
			}
			dequeueTask();
		}
	}
	
	/**
	 * loadFile reports download progress through this as a fraction from 0 to 1 of the content
	 * length.
	 */
	private interface ProgressListener{
		public void onProgress(float progress);
	}
}
