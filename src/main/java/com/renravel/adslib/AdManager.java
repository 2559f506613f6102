/*
 * Acts as the one shared ad coordinator: a static block creates the singleton and hands it to
 * AdManagerAbstractor, and callers then supply a Context, a WebView user agent and a nested config
 * map. Config lookups map an AdType to its section map, reachability and enabled checks read the
 * same map, and the device id is a hash of the first available telephony or Wi-Fi identifier. Ad
 * views register themselves in a shared list so they can be re-initialised for a section or
 * swapped in place inside their parent. Tracking and first-run hits are posted over HTTP, the
 * tracking ones on background tasks kept alive in a list until they finish.
 */
package com.renravel.adslib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class AdManager implements IAdManager {
	
	/**
	 * Key under which configForSection copies a section's openXUrl value, e.g. "openXUrl" = "u"
	 * also puts "BaseUrl" = "u" in the same map.
	 */
	private static final String BASE_SECTION_URL = "BaseUrl";
	
	/**
	 * Attempt to get the Ad Type that corresponds to a key string in the configuration.
	 * @param key The key string.
	 * @return The first Ad Type corresponding to the key.
	 */
	public static AdType getAdTypeForKey( String key ) {
		// Several types share one key, so the loop stops at the first in declaration order:
		// "ImageAdvertising" gives HomeScreen, never Interstitial or CustomImage; an unknown key
		// gives null.
		AdType result = null;
		
		for( AdType type : AdType.values() )
			if( type.key.compareTo(key) == 0 ) {
				result =  type;
				break;
			}
		
		return result;
	}
	
	/**
	 * Get the ClickThruType for some key.
	 * @param key The key.
	 * @return The ClickThruType.
	 */
	public static ClickThruType getClickThruTypeForKey( String key ) {
		ClickThruType result = null;
		
		// The keys are distinct, so at most one type matches even without a break; an unknown key
		// leaves null.
		for( ClickThruType type : ClickThruType.values() )
			if( type.key.compareTo(key) == 0 )
				result = type;
		
		return result;			
	}
	
	/**
	 * Each key names a top-level section of the config map, which configForSection reads; id is a
	 * fixed number per type.
	 */
	public enum AdType {
		None ("none", 0),
		AppLaunchInterstitial ("AppLaunchArea", 1),
		AppLaunchImage ("AppLaunchArea", 2),
		HomeScreen ("ImageAdvertising", 3),
		Banner ("BannerAdvertising", 4),
		ListBanner ("BannerAdvertising", 5),
		Interstitial ("ImageAdvertising", 6),
		Carousel ("CarouselAdvertising", 7),
		CustomImage ("ImageAdvertising", 8);
		
		public final String key;
		public final int id;
		AdType( String k, int i ) {
			key = k;
			id = i;
		}
	};
	
	/**
	 * The key strings are what getClickThruTypeForKey matches against.
	 */
	public enum ClickThruType {
		InternalWeb ("OPEN_INTERNAL_WEB", 0),
		ExternalWeb ("OPEN_EXTERNAL_WEB", 1),
		Video ("SHOW_VIDEO", 2),
		BrandBlast ("BRAND_BLAST", 3),
		None ("NONE", 4);
		
		public final String key;
		public final int id;
		ClickThruType( String k, int i ) {
			this.key = k;
			this.id = i;
		}
	};
	
	/**
	 * Used by recordFirstRunWithConversionServer only when the config has no "ConversionTracking"
	 * entry.
	 */
	private static final String DEFAULT_CONVERSION_TRACKER_INSTALL_URL = "http://convert.adsvendor.example/convertbot/installation/record";
	private static final String DEFAULT_ENCODING = "UTF-8";
	
	/**
	 * Nested raw maps keyed by section name; values are read through toString, so any value type
	 * is accepted.
	 */
	private static HashMap config;
	private static HashMap<String,String> _interstitialAdsShown;
	
	/**
	 * Kept from the first non-null setContext call and used by getUdid for system services, so it
	 * must be set before getUdid.
	 */
	private static Context context;
	private static final String TAG = "AdManager";
	private static AdManager instance;
	
	private WeakReference<OnAdClickListener> clickListener;
	public String packageName;
	/**
	 * Ads registered through registerAd, in registration order; initCurrentAds walks it and
	 * resetCurrentAds swaps in an empty one.
	 */
	private Vector<AdView> currentAds = new Vector<AdView> ();
	// this is needed so we can hang on to hit tracking urls until they finish
	protected Vector<AsyncTask> runningTasks = new Vector<AsyncTask> ();
	
	/**
	 * Stays null until setUserAgent, and getUserAgent throws while it is null.
	 */
	private String userAgent;
	
	private AdManager() {
	}
	
	// create the singleton and register it with the abstractor
	static {
		// Static fields above this block are initialised first, so instance is still null here and
		// getInstance builds the singleton; merely loading the class therefore fills
		// AdManagerAbstractor.manager.
		resetAdsShown();
		AdManagerAbstractor.manager = getInstance();
	}
	
	public static void resetAdsShown() {
		// Replaces the map with an empty one of initial capacity 10.
		_interstitialAdsShown = new HashMap<String, String>( 10 );
	}
	
	public static void setConfig( HashMap myConfig ) {
		config = myConfig;
	}
	
	public static HashMap getConfig() {
		return config;
	}
	
	
	public static void setContext( Context myContext ) {
		// should only be set once!!!
		if( context == null )
			context = myContext;
	}
	
	/**
	 * Lazily builds the single instance; every later call returns the same object.
	 */
	public static AdManager getInstance() {
		if( instance == null ) {
			if( config == null ) {
			}
			instance = new AdManager();
		}
		
		return instance;
	}
	
	public static boolean shownInterstitialForSection( String section ) {
		// always return true!
		return true;
	}
	
	public static boolean resetInterstitialForSection( String section ) {
		// always return true!!!
		return true;
	}
    
	/**
	 * Get a universal device id for this platform.
	 * @return The device unique Id.
	 */
	public String getUdid() {
		TelephonyManager tManager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
		// Falls back in order: device id, SIM serial, subscriber id, then the Wi-Fi MAC address;
		// with none of them the id is empty.
		String result = tManager.getDeviceId();
		// Each source is tried only when the one before returned null; an empty string from any
		// source is kept and hashed.
		if( result == null ) {
			result = tManager.getSimSerialNumber();
			if( result == null ) {
				result = tManager.getSubscriberId();
				if( result == null ) {
					WifiManager manager = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );
					result = manager.getConnectionInfo().getMacAddress();
					if( result == null )
						return "";
				}
			}
		}

		// and now MD5 it
		try {
			MessageDigest m = MessageDigest.getInstance( "MD5" );
			m.update( result.getBytes(), 0, result.length() );
			// The digest is read as a positive number and printed in hex, so leading zero digits
			// are dropped and the id can be shorter than 32 characters; if MD5 is unavailable the
			// raw identifier is returned.
			result = new BigInteger( 1, m.digest() ).toString(16);
		} catch( NoSuchAlgorithmException e ) {
		}
		
		return result;
	}
	
	/**
	 * Also called from HitTrackerTask in the background, where this exception is not caught by its
	 * IO handlers, so setUserAgent must run before any hitTrackingURL call.
	 */
	public String getUserAgent() {
		if( userAgent == null )
			throw new RuntimeException("No User-Agent set in AdManager. Create a WebView in whatever loading screen" +
					" activity you have, and use it to set the user agent.");
		return userAgent;
	}
	
	public void setUserAgent(WebView view) {
		userAgent = view.getSettings().getUserAgentString();
	}
	
	/**
	 * Save a click listener to notify when the user clicks an ad and what kind of click handler it is.
	 * @param listener The listener.
	 */
	public void setOnAdClickListener( OnAdClickListener listener ) {
		// Held weakly, so the caller must keep its own reference or clicks stop being reported.
		clickListener = new WeakReference<OnAdClickListener>( listener );
	}
	
	protected void registerAdClick( ClickThruType type ) {
		// Throws inside this try when no listener was set or it has been collected; the exception
		// is swallowed and the click goes unreported.
		try {
			clickListener.get().onAdClick( type );
		} catch( Exception e ) {
		}
	}
    
    public boolean areAdsAvailable() {
    	/**
    	 * Use reachabilityHost to ping.
    	 */
    	boolean result = false;
    	try {
    		// Waits at most 1000 ms; an unknown host or IO error leaves false, and the config must
    		// hold a "ReachabilityHost" entry.
    		result = InetAddress.getByName(config.get("ReachabilityHost").toString()).isReachable(1000);
    	} catch (UnknownHostException e) {} catch (IOException e) {}
    	
    	return result;
    }
    
    public boolean areAdsEnabled() {
    	// Exact, case-sensitive match: "YES" enables ads, while "yes" or "NO" gives false.
    	return config.get( "AdsEnabled" ).toString().compareTo("YES") == 0;
    }

	public boolean haveAdMobPublisherID() {
		// Only the key's presence counts, so any value, even an empty string, returns true.
		return config.get("adMobPublisherId") != null;
	}
	
	public void clearCarouselAdControllers() {
	}
	
	public int launchAdType() {
		return 0;
	}
	
	public void prepareAppLaunchVideo() {
	}
	
	public void showVideoAdForAppLaunch() {
	}
	
	/**
	 * getUdid reads the static context set by setContext, not this parameter.
	 */
	public void recordFirstRunWithConversionServer(Context context, String packagename) {
        Object defaultURLObject = AdManager.getConfig().get("ConversionTracking");
        String defaultURL;
        if( defaultURLObject == null ) {
        	defaultURL = DEFAULT_CONVERSION_TRACKER_INSTALL_URL;
        } else {
        	defaultURL = defaultURLObject.toString();
        }
        try {
            String bundleid = URLEncoder.encode(packagename, DEFAULT_ENCODING);
            String uid = getUdid();
            String platform = URLEncoder.encode(String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, Build.FINGERPRINT), DEFAULT_ENCODING);
            // E.g. package "com.example.app" gives "app_code=com.example.app&deviceid=<hex
            // hash>&platform=<encoded maker model fingerprint>", appended after "?" to the base
            // URL; the hex id needs no encoding.
            String sUrl = String.format("app_code=%s&deviceid=%s&platform=%s", bundleid, uid, platform);
            sUrl = defaultURL + "?" + sUrl;
            
            Log.d(TAG, "Recording first run, url:" + sUrl);
            

            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost( sUrl );
            
            // Runs synchronously, so call it off the main thread; network failures are silently
            // dropped. Shutting the client down releases its connection.
            try {
            	client.execute( post );
            } finally {
            	client.getConnectionManager().shutdown();
            }

        } catch (ClientProtocolException e) {} catch (IOException e) {}
	}
	
	private String getOpenXURL(AdViewController ad) {
		return "";
	}
	
	/**
	 * Posts a tracking hit to a URL in the background.
	 */
	protected class HitTrackerTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Target URL, posted as-is with the manager's user agent.
		 */
		private String url;
		/**
		 * Weak, so the task alone does not keep the manager alive; the manager's runningTasks list
		 * holds the task instead.
		 */
		private WeakReference<AdManager> ref;
		
		public HitTrackerTask( String url, AdManager manager ) {
			this.url = url;
			this.ref = new WeakReference<AdManager>( manager );
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				HttpClient client = new DefaultHttpClient();
				try {
	            HttpPost post = new HttpPost( url );
	            post.setHeader("User-Agent", ref.get().getUserAgent());
	            HttpResponse response = client.execute( post );
	            Log.d(TAG, "Tracking hit, url:" + url + " response:" + response.toString());
				} finally {
					// Releases the connection this client opened.
					client.getConnectionManager().shutdown();
				}
			} catch (ClientProtocolException e) {} catch (IOException e) {}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... progress) { }
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after the post, dropping the strong reference that
			// hitTrackingURL added.
			ref.get().runningTasks.remove(this);
		}
		
	}
	
	@Override
	public void hitTrackingURL(String url) {
		// The task is added to runningTasks before it starts, so onPostExecute always finds it
		// there to remove; as an AsyncTask it must be executed from the main thread.
		HitTrackerTask task = new HitTrackerTask(url, this);
		runningTasks.add(task);
		task.execute();
	}
	
	private HashMap callOpenXForAdAvailabilitySynch(String section, AdType adType ) {
		return null;
	}

	/**
	 * Copies the banner's layout params and view id onto the interstitial so sibling layout rules
	 * that point at that id still resolve; the new view is appended at the end of the parent's
	 * children.
	 */
	public void swapInterstitialForBanner(ViewGroup parent, BannerAdView ad) {
		parent.removeView(ad);
		InterstitialAdView interstitial = new InterstitialAdView(ad.getContext());
		interstitial.setLayoutParams(ad.getLayoutParams());
		interstitial.setId(ad.getId());
		parent.addView(interstitial);
		unregisterAd(ad);
	}
	
	/**
	 * The replacement banner takes the old view's id and params, then every registered ad, not
	 * only the new one, is re-initialised for the section.
	 */
	public void getNewBannerAd(ViewGroup parent, AdView ad, String sectionName) {
		parent.removeView(ad);
		BannerAdView banner = new BannerAdView(ad.getContext());
		/**
		 * Reuse the old layout params with the top margin cleared.
		 */
		try {
			// Mutates the old view's own params object; a ClassCastException for other param types
			// falls back to copying them unchanged.
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) ad.getLayoutParams();
			p.topMargin = 0;
			banner.setLayoutParams(p);
		} catch (Exception e) {
			banner.setLayoutParams(ad.getLayoutParams());
		}
		banner.setId(ad.getId());
		parent.addView(banner);
		unregisterAd(ad);
		initCurrentAds(sectionName);
	}
	
	@Override
	public void registerAd( AdView ad ) {
		currentAds.add( ad );
	}
	
	public void unregisterAd( AdView ad ) {
		currentAds.remove( ad );
	}
	
	public void initCurrentAds(String sectionName) {
		Log.d(TAG, "initing current ads");
		// The size is read once, so ads registered while this loop runs are not visited.
		int l = currentAds.size();
		for (int i = 0; i < l; i++) {
			AdView a = currentAds.get(i);
			// sectionName is set before init so init sees the new section.
			a.sectionName = sectionName;
			a.init();
		}
	}
	
	/**
	 * Afterwards previously registered views are no longer reached by initCurrentAds or
	 * unregisterAd.
	 */
	public void resetCurrentAds() {
		int l = currentAds.size();
		for (int i = 0; i < l; i++) {
			AdView a = currentAds.get(i);
		}
		
		// disconnect all the instances
		currentAds = new Vector<AdView>();
	}
	
	public interface OnAdClickListener {
		
		/**
		 * Called when an ad is clicked on, informing listeners what the type of click it is.
		 * @param type The type of ad click.
		 */
		public void onAdClick( ClickThruType type );
		
	}
	
	/**
	 * Types without a branch below, such as Carousel, AppLaunchInterstitial and None, return their
	 * whole top-level section from the first lookup.
	 */
	public HashMap configForSection(AdType adType) {	
		HashMap sectionConfig = null;
		
		sectionConfig = (HashMap) config.get(adType.key);

		if ( adType == AdType.Banner ) {
			// Banner prefers a top-level "Detail" map and falls back to the whole
			// "BannerAdvertising" section.
			sectionConfig = (HashMap) config.get("Detail");
			if( sectionConfig == null )
				sectionConfig = (HashMap) config.get(adType.key);
		} else if ( adType == AdType.ListBanner ) {
			// ListBanner looks for "List" inside the "BannerAdvertising" section, otherwise the
			// whole section.
			sectionConfig = (HashMap) sectionConfig.get("List");
			if( sectionConfig == null )
				sectionConfig = (HashMap) config.get(adType.key);
		} else if ( adType == AdType.CustomImage ) {
			// CustomImage returns the "CustomImageAdSections" map inside "ImageAdvertising", or
			// null when absent.
			sectionConfig = (HashMap) sectionConfig.get("CustomImageAdSections");
		} else if ( adType == AdType.Interstitial ) {
			sectionConfig = (HashMap) config.get(adType.key);
		} else if ( adType == AdType.HomeScreen ) {
			sectionConfig = (HashMap) config.get(adType.key);
			
			if( sectionConfig == null )
				return null;
			
			// HomeScreen needs both "ImageAdvertising" and its "HomeScreen" submap; either missing
			// returns null.
			sectionConfig = (HashMap) sectionConfig.get("HomeScreen");

			if( sectionConfig == null )
				return null;
			
			Object openX = sectionConfig.get("openXUrl");
			// This writes into the shared config map, so later lookups of the same section already
			// carry "BaseUrl".
			if( openX != null ) 
				sectionConfig.put(BASE_SECTION_URL, openX.toString());
		} else if ( adType == AdType.AppLaunchImage ) {
			// AppLaunchImage uses the "AppLaunchArea" section directly, applying the same openXUrl
			// copy as HomeScreen.
			sectionConfig = (HashMap) config.get("AppLaunchArea");
		
			if( sectionConfig == null )
				return null;
			
			Object openX = sectionConfig.get("openXUrl");
			if( openX != null )
				sectionConfig.put(BASE_SECTION_URL, openX.toString());
		}
		
		return sectionConfig == null ? null : sectionConfig;
	}

}
