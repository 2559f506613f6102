/*
 * Runs off the UI thread, issuing one request per hop and reading only the status and the Location
 * header.
 */
package com.renravel.adslib;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Follows the http(s) redirects of a Uri, sending the given User-Agent, and hands the final Uri to
 * the listener on the UI thread; null when the request fails.
 */
public class HttpRedirectResolver extends AsyncTask<Uri, Void, Uri> {

	private static final String TAG = "HttpRedirectResolver";
	private static final int MAX_REDIRECTS = 10;
	private String userAgent;
	private OnRedirectListener listener;

	public HttpRedirectResolver(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setOnRedirectListener(OnRedirectListener listener) {
		this.listener = listener;
	}

	@Override
	protected Uri doInBackground(Uri... params) {
		try {
			URL url = new URL(params[0].toString());
			// Makes at most eleven requests: the first plus ten redirects. A chain still
			// redirecting after that falls out of the loop and yields null.
			for (int i = 0; i <= MAX_REDIRECTS; i++) {
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Redirects are followed by hand so the User-Agent goes on every hop and each
				// Location can be checked.
				connection.setInstanceFollowRedirects(false);
				if (userAgent != null) {
					connection.setRequestProperty("User-Agent", userAgent);
				}
				int status = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				connection.disconnect();
				// A non-3xx status, or a 3xx without Location, ends the chain: a status below 400,
				// such as 200, returns the current URL, while 400 and above, such as 404, returns
				// null.
				if (status < 300 || status >= 400 || location == null) {
					return status < 400 ? Uri.parse(url.toString()) : null;
				}
				url = new URL(url, location);
			}
		} catch (IOException e) {
			Log.d(TAG, "Could not resolve " + params[0], e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Uri result) {
		if (listener != null) {
			listener.onRedirect(result);
		}
	}

	public interface OnRedirectListener {
		void onRedirect(Uri uri);
	}
}
