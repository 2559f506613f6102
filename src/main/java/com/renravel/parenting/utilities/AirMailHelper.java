package com.renravel.parenting.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.urbanairship.push.APIDReceiver;
import com.urbanairship.push.AirMail;
import com.urbanairship.push.PushReceiver;
import com.renravel.corelib.ConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a class managing interaction with the AirMail notification service
 *
 */
public class AirMailHelper {
	/**
	 * Singleton wrapper around the AirMail push API that keeps the push tag list in
	 * SharedPreferences and uploads it once an APID is known.
	 */
	private static final String TAG = "AirMailMgmt";
	
	public static final String EXTRA_PUSH_MESSAGE = "extraPushMessage";
	public static final String EXTRA_PUSH_PAYLOAD = "extraPushExtra";
	
	private static final String API_URL = "https://go.urbanairship.com/api/apids/";
	
	private static final String PREFS_NAME = "airship_push_prefs";
	private static final String PREFS_PUSH_TAGS = "push_tags";
	private static final String PREFS_INSTALL_PROMPT_WAIVED = "install_prompt_waived";
	
	private static final String VALUE_SEPERATOR = ",";
	
	private String mApiKey;
	private String mApiSecret;
	private String mApiUrl = API_URL;
	
	private String mApid;   //gotten upon successful registration
	
	private ArrayList<String> mPushTags;
	private boolean mInstallPromptWaived;
	
	private ArrayList<PushTagsListener> mPushTagsListeners;
	
	private static AirMailHelper mInstance;
	private static Context mContext;
	private AirMail mAirMail;   //instance of the AirMail API
	private OnNotificationClickListener onNotificationClick;
	private OnNotificationReceivedListener onNotificationReceived;
	private OnAirMailInstallRefusalListener onAirMailInstallRefusal;
	
	/**
	 * setContext() must run before the first call, or the constructor throws
	 * IllegalStateException.
	 */
	public static synchronized AirMailHelper getInstance( ) {
		if (mInstance == null) {
			mInstance = new AirMailHelper();
		}
		return mInstance;
	}
	
	public static void setContext(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		mContext = context;
	}
	
	/**
	 * Loads the saved push tags from preferences, so tags chosen in an earlier run are uploaded
	 * again when a valid APID arrives.
	 */
	private AirMailHelper() {		
		if (mContext == null) {
			throw new IllegalStateException(getClass().getName() + ": Context cannot be null, set with #setContext()");
		}
		
		mPushTagsListeners = new ArrayList<PushTagsListener>();

		//get the instance of the AirMail interface
		mAirMail = AirMail.getInstance();
		
		mPushTags = retrievePushTags();
	}
	
	/**
	 * For building the AirMailHelper from a properties file
	 * 
	 * @param appConfig
	 * @param uaPropFileId
	 * @deprecated Use {@link #autoLoad(int)} instead
	 */
	@Deprecated
	public void autoLoad( ConfigManager appConfig, int uaPropFileId) {
		InputStream inputStream = mContext.getResources().openRawResource(uaPropFileId);
	    Properties prop = new Properties();
	    try {
			prop.load(inputStream);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
			return;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				Log.d(TAG, "IOException", e);
			}
		}
	    
	    // Get the production authorization code and secret
	    String apiKey = prop.getProperty("production.app_key");
	    
	    // The secrets come from the app config rather than the properties file
	    // Special case for DEBUG
	    HashMap<?,?> config = appConfig.hashmapForKey("UAApiSecret");
		// The secret comes from the "UAApiSecret" map of the app config, not from the properties
		// file; a missing entry throws NullPointerException on toString().
		String apiSecret = config.get("ProductionAppSecret").toString();
		
	    // Only the exact string "true" selects the debug key and secret; any other value or a
	    // missing property keeps the production pair.
	    if ("true".equals(prop.getProperty("debug"))) {
	    	// Get the Debug app key and secret
		    apiKey = prop.getProperty("debug.app_key");
		    apiSecret = config.get("DebugAppSecret").toString();
	    } 
	    
	    this.setApiKey(apiKey);
        this.setApiSecret(apiSecret);
        // The refusal flag is read back from preferences and written again through the setter, so
        // the stored value stays as it was.
        this.setInstallPromptWaived(retrieveInstallPromptWaived());

        // Initialize the push notification subsystem
		initialize();
	}

	/**
	 * For building the AirMailHelper from a properties file.  
	 * 
	 * <p>Requires passing in the resource ID for the VB/AdsLib's developer created property file  
	 * 
	 * @param uaPropFileId
	 */
	public void autoLoad( int uaPropFileId) {
		// Unlike the deprecated overload, both the key and the secret are read from the properties
		// file.
		InputStream inputStream = mContext.getResources().openRawResource(uaPropFileId);
	    Properties prop = new Properties();
	    try {
			prop.load(inputStream);
		} catch (IOException e) {
			Log.d(TAG, "IOException", e);
			// On a read failure nothing is configured and initialize() is not called, so no push
			// or APID handlers are installed.
			return;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				Log.d(TAG, "IOException", e);
			}
		}
	    
	    // Get the production authorization code and secret
	    String apiKey = prop.getProperty("production.app_key");
	    String apiSecret = prop.getProperty("production.app_secret");
	    mApiUrl = prop.getProperty("api_url", API_URL);
	    
	    if ("true".equals(prop.getProperty("debug"))) {
	    	// Get the Debug app key and secret
		    apiKey = prop.getProperty("debug.app_key");
		    apiSecret = prop.getProperty("debug.app_secret");
	    } 
	    
	    this.setApiKey(apiKey);
        this.setApiSecret(apiSecret);
        this.setInstallPromptWaived(retrieveInstallPromptWaived());

        // Initialize the push notification subsystem
		initialize();
	}
	
	/**
	 * Set the internal push tag registration for this system, the values entered here will be sent to AirMail when
	 * the system successfully registers.  It is recommended to update the AirMail tracking tags through the
	 * {@link #addPushTag(String)} calls 
	 * 
	 * @param pushTags
	 * 
	 * <p>This is not thread safe.
	 */
	public void setPushTags(ArrayList<String> pushTags) {
		// The caller's list object is kept by reference, not copied, and listeners are not
		// notified, unlike the add and remove methods.
		mPushTags = pushTags;
		savePushTags();
	}
	/**
	 * Adds an array of push tags.  The push tags represent the channels to subscribe to on AirMail.
	 * 
	 * Note that the internal tags will be committed to SharedPreferences on add/remove of an item.  The internal list of push
	 * tags will also be used to register on AirMail upon startup.  If you call {@link #setPushTags(ArrayList)} the internal list
	 * will be replaced.
	 * 
	 * <p>This is thread safe.
	 * 
	 * @param pushTags
	 */
	public synchronized void addPushTags(ArrayList<String> pushTags) {
		// Tags are not deduplicated: adding one that is already present adds a second copy, which
		// is then saved and reported to listeners.
		boolean changed = mPushTags.addAll(pushTags);
		
		if (changed) {
			savePushTags();
			notifyListeners();
		}
	}
	/**
	 * Adds a single push tag.  The push tag represents a channel to subscribe to on AirMail.
	 * 
	 * Note that the internal tags will be committed to SharedPreferences on add/remove of an item.  The internal list of push
	 * tags will also be used to register on AirMail upon startup.  If you call {@link #setPushTags(ArrayList)} the internal list
	 * will be replaced.
	 * 
	 * <p>This is thread safe.
	 * 
	 * @param pushTag
	 */
	public synchronized void addPushTag(String pushTag) {
		boolean changed = mPushTags.add(pushTag);
		
		if (changed) {
			savePushTags();
			notifyListeners();
		}
	}
	/**
	 * Returns true if the internal tag list contains the string
	 * 
	 * <p>This is thread safe
	 * 
	 * @param tag
	 * @return
	 */
	public synchronized boolean containsTag(String tag) {
		return mPushTags.contains(tag);
	}
	/**
	 * Removes an array of push tags.  
	 * 
	 * Note that the internal tags will be committed to SharedPreferences on add/remove of an item.  The internal list of push
	 * tags will also be used to register on AirMail upon startup.  If you call {@link #setPushTags(ArrayList)} the internal list 
	 * will be replaced.
	 * 
	 * <p>This is thread safe.
	 * 
	 * @param pushTags
	 */
	public synchronized void removePushTags(ArrayList<String> pushTags) {
		boolean changed = mPushTags.removeAll(pushTags);
		
		if (changed) {
			savePushTags();
			notifyListeners();
		}
	}
	/** 
	 * Removes a single push tag.  
	 * 
	 * Note that the internal tags will be committed to SharedPreferences on add/remove of an item.  The internal list of push
	 * tags will also be used to register on AirMail upon startup.  If you call {@link #setPushTags(ArrayList)} the internal list 
	 * will be replaced.
	 * 
	 * <p>This is thread safe.
	 * 
	 * @param tag
	 */
	public synchronized void removePushTag(String tag) {
		// Removes only the first matching occurrence, so a tag added twice stays in the list after
		// one removal.
		boolean changed = mPushTags.remove(tag);
		
		if (changed) {
			savePushTags();
			notifyListeners();
		}
	}
	/**
	 * Returns the current list of active push tags.
	 * 
	 * <p>This is thread safe.
	 * 
	 * @return
	 */
	public synchronized ArrayList<String> getPushTags() {
		// Returns the live internal list, not a copy; changing it bypasses both saving and
		// listener notification.
		return mPushTags;
	}
	/**
	 * Returns the current list of active push tags as a JSONArray.
	 * 
	 * <p>This is thread safe.
	 * 
	 * @return
	 */
	public synchronized JSONArray getPushTagsAsJSONArray() {
		JSONArray temp = new JSONArray();
		
		for (String tag : mPushTags) {
			temp.put(tag);
		}
		
		return temp;
	}
	/**
	 * Setter for the API key that is given to us by Urban Airship.
	 * 
	 * This is required so that we can identify the application to AirMail, this should remain constant for the application
	 * across all installations.
	 * 
	 * @param apiKey
	 */
	public void setApiKey(String apiKey) {
		mApiKey = apiKey;
	}
	/**
	 * Setter for the API secret that is given to us by Urban Airship.
	 * 
	 * This is required so that we can identify the application to AirMail, this should remain constant for the application
	 * across all installations.
	 * 
	 * @param apiSecret
	 */
	public void setApiSecret(String apiSecret) {
		mApiSecret = apiSecret;
	}
	/**
	 * Setter for a {@link OnNotificationClickListener}, which is used to inform our system when the user Clicks the status bar
	 * message.
	 * 
	 * This listener provides the extras from the notification so that the push message information will be delineated.
	 * 
	 * @param onNotificationClick
	 */
	public void setOnNotificationClickListener(OnNotificationClickListener onNotificationClick) {
		this.onNotificationClick = onNotificationClick;
	}
	
	/**
	 * Returns the callback to the notification
	 * @return
	 */
	public OnNotificationClickListener getOnNotificationClickListener(){
		return onNotificationClick;
	}
	
	public OnNotificationReceivedListener getOnNotificationReceivedListener(){
		return onNotificationReceived;
	}
	
	/**
	 * Setter for a {@link OnNotificationReceivedListener}, which is used to inform our system when a new notification was
	 * received but not yet displayed.
	 * 
	 * This listener provides the extras from the notification so that the push message information will be delineated.
	 * 
	 * @param onNotificationReceived
	 */
	public void setOnNotificationReceivedListener( OnNotificationReceivedListener onNotificationReceived) {
		this.onNotificationReceived = onNotificationReceived;
	}

	/**
	 * Setter for a {@link OnAirMailInstallRefusalListener}, which is used to inform our system when the user decides not to
	 * install the AirMail client on their device.
	 * 
	 * @param onRefuse
	 */
	public void setOnAirMailInstallRefusalListener(OnAirMailInstallRefusalListener onRefuse) {
		onAirMailInstallRefusal = onRefuse;
	}

	/**
	 * Getter for the callback used to notify an outside Activity/Application about the user's refusal of the AirMail
	 * client install
	 * 
	 * @return {@link OnAirMailInstallRefusalListener}
	 */
	public OnAirMailInstallRefusalListener getOnAirMailInstallRefusalListener() {
		return onAirMailInstallRefusal;
	}

	private CredentialsProvider getCredentialsProvider() {
		CredentialsProvider credProvider = new BasicCredentialsProvider();
		// The same key and secret are offered for any host and port, and they are sent as basic
		// auth on the tag upload PUT.
		credProvider.setCredentials( new AuthScope(AuthScope.ANY_HOST, -1), new UsernamePasswordCredentials(mApiKey, mApiSecret));
		return credProvider;
	}
	/**
	 * Flag to show whether or not this application has received an AirMail install refusal, this will prevent a loop where the user
	 * continually sees the AirMail install dialog on application startup.
	 * 
	 * @param installPromptWaived
	 */
	public void setInstallPromptWaived(boolean installPromptWaived) {
		mInstallPromptWaived = installPromptWaived;
		// Written to preferences at once, so a refusal survives restarts and
		// initAirMailInstallPrompt() stops calling register().
		saveInstallPromptWaived();
	}
	public boolean isInstallPromptWaived() {
		return mInstallPromptWaived;
	}

	/**
	 * {@link PushReceiver} implementation
	 *
	 */
	private class PushNotificationReceiver implements PushReceiver {

		@Override
		public void onReceive(String message, String extra) {
			Log.d(TAG, "onReceive " + "Message: " + message + ", extra: " + extra);
			
			if (onNotificationReceived != null) {
				onNotificationReceived.onReceive(message, extra);
			}
		}

		@Override
		public void onClick(String message, String extra) {
			Log.d(TAG, "onClick " + "Message: " + message + ", extra: " + extra);
			
			if (onNotificationClick != null) {
				onNotificationClick.onClick(message, extra);
			}
		}
	}
	
	/**
	 * {@link APIDReceiver} implementation
	 *
	 */
	private class APIDHandler implements APIDReceiver {

		@Override
		public void onReceive( String apid, boolean valid ) {
			if ( valid ) {
				Log.d( TAG, "Got apid: " + apid );
				mApid = apid;
				// Each valid APID resends the current tag list, and updatePushedTags() passes it
				// through setPushTags(), which saves it again.
				updatePushedTags(mPushTags);
			} else {
				Log.d( TAG, "Application registration invalid!" );
			}
		}

		@Override
		public void onAirMailInstallRefusal() {
			Log.d( TAG, "AirMail Install Refused!" );
			
			if ( onAirMailInstallRefusal != null ) {
				onAirMailInstallRefusal.onRefusal();
			}
			
			// Set after the outside listener runs, so the listener still sees the flag as not yet
			// waived.
			setInstallPromptWaived( true );
		}
	}
	
	/**
	 * Initializes the AirMail notifications interface.  During this call we'll install our basic notification and APID handlers into
	 * the AirMail listener queue. 
	 * 
 	 * <p>Once an APID is received, the push tags are sent up to AirMail.
	 */
	public void initialize() {  
		//turn on notification click handler
		mAirMail.acceptPush(mContext, new PushNotificationReceiver());
		// Both handlers are new instances on each call; calling initialize() again registers fresh
		// ones with AirMail.
		mAirMail.setAPIDReceiver(mContext, new APIDHandler());
	}
	/**
	 * There doesn't appear to be a method for saving an Array/ArrayList directly into preferences, so first we'll
	 * turn the array into a comma delineated String as a work around.
	 */
	private void savePushTags() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		
		String saveValue;
		
		//Null out our value if there are no push tags.
		if (mPushTags.size() < 0 ) {
			saveValue = null;
		} else {
			saveValue = arrayListToString(mPushTags, VALUE_SEPERATOR);
		}
		
		// A null value stores null for the key, and retrievePushTags() reads that back as an empty
		// list.
		edit.putString(PREFS_PUSH_TAGS, saveValue);
		edit.commit();
	}
	/**
	 * Joins the items with the separator, for example ["a","b","c"] becomes "a,b,c"; an empty list
	 * gives null, not "".
	 */
	private static String arrayListToString(ArrayList<String> inputList, String seperator) {
		String result;
		if (inputList.size() < 1) {
			result = null;  //safety check for being called with empty list
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(inputList.get(0));
			
			for (int i = 1; i < inputList.size(); i++) {
				sb.append(seperator);
				sb.append(inputList.get(i));
			}
			
			Log.d(TAG, "arrayListToString result: " + sb.toString());
			result = sb.toString(); 
		}
		
		return result;
	}
	/**
	 * There doesn't appear to be a method for saving an Array/ArrayList directly into preferences, so we'll
	 * turn the array into a comma delineated String.  So here we are turning it back to an ArrayList.
	 */
	private ArrayList<String> retrievePushTags() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String temp = prefs.getString(PREFS_PUSH_TAGS, null);
		
		ArrayList<String> toReturn;
		
		if (temp == null) {
			toReturn = new ArrayList<String>();
		} else {
			ArrayList<String> convert = new ArrayList<String>();
			
			// Splits on commas, so a tag that contains a comma comes back as two tags; for example
			// "a,b" read back gives ["a","b"].
			for (String itm : Arrays.asList(temp.split(VALUE_SEPERATOR))) {
				Log.d(TAG, "Loading: " + itm);
				convert.add(itm);
			}
	
			toReturn = convert;
		}
		
		return toReturn;
	}
	/**
	 * Registers with AirMail unless the user has already refused the AirMail install prompt.  If you wish to ensure AirMail
	 * is installed, run {@link #isAirmailPackageInstalled()} to check beforehand.
	 */
	public void initAirMailInstallPrompt(Activity activityContext) {
		//continually bother the user until they do one of two things:
		//1) Install AirMail Client
		//2) Click 'No' on the install dialog 
		if (isInstallPromptWaived() == false) {
			// register() is only reached while the refusal flag is false; once the user declines,
			// the prompt is no longer shown.
			mAirMail.register(activityContext);
		}
	}
	/**
	 * This method checks for the AirMail client being installed, and if it is, runs {@link #initAirMailInstallPrompt(Activity)}
	 * 
	 * @param context - Context of currently running AirMail control panel (an activity of some sort)
	 */
	public void registerIfInstalled(Activity context) {
		if (isAirmailPackageInstalled()) {
			initAirMailInstallPrompt(context);
		}
	}
	/**
	 * Registers with AirMail, which starts the AirMail client install on the user's device.
	 */
	public static void installAirMail(Activity context) {
		// Always calls register(), with no check of the refusal flag; it is also used as the
		// fallback when the control panel app is absent.
		AirMail airMail = AirMail.getInstance();
		airMail.register(context);
	}
	private boolean retrieveInstallPromptWaived() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREFS_INSTALL_PROMPT_WAIVED, false);
	}
	/**
	 * Sets the value of the "Install Prompt Waived" setting to the value of this class.  This will commit to the preferences.
	 */
	private void saveInstallPromptWaived() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PREFS_INSTALL_PROMPT_WAIVED, mInstallPromptWaived);
		edit.commit();
	}
	/**
	 * Checks to see whether or not AirMail is installed (utilizes {@link #isAirmailPackageInstalled(Context)}), but it provides the
	 * internal Context to this call.
	 * 
	 * @return	True if AirMail is installed on this device
	 */
	public boolean isAirmailPackageInstalled() {
		return isAirmailPackageInstalled(mContext);
	}
	/**
	 * This operation checks the Android device to see if AirMail has been installed.  This uses device specific commands to see if
	 * the specific application package is present on the device.
	 * 
	 * @param context - Context to utilize to get the PackageManager
	 * @return - True if AirMail IS installed on this device, false if not installed
	 */
	public static boolean isAirmailPackageInstalled(Context context) {
		boolean isInstalled;
		
		Intent intent = new Intent();
		// An intent limited to the AirMail package; any activity that resolves for it means the
		// client app is installed.
		intent.setPackage("com.urbanairship.airmail");

		PackageManager manager = context.getPackageManager();
		List<ResolveInfo> list = manager.queryIntentActivities( intent, PackageManager.GET_ACTIVITIES);
		if (list == null) {
			Log.d(TAG, "PackageManager intent list is null");
			isInstalled = false;
		} else if (list.size() == 0) {
			Log.d(TAG, "PackageManager intent list is empty");
			isInstalled = false;
		} else {
			isInstalled = true;
		}
		
		return isInstalled;
	}
	
	/**
	 * Entry point to the update mechanism to update the AirMail system.   This will start the processing to upload the push tags to the AirMail system.
	 * 
	 * <p>There are no guarantees as to the order of execution on this call vs. the displaying of data on our side.
	 * 
	 * <p>If you want to update the push tags, this method is for you, requires a set of push tags that you wish to set into the system.
	 * 
	 * <p>Note, this replaces the internal set of push tags with the given list.
	 * 
	 * @param tagList	List of push tags (Strings) that you wish saved into the system
	 */
	public void updatePushedTags(ArrayList<String> tagList) {
		// Replaces and saves the internal list before the upload, and the task gets the same list
		// object rather than a copy.
		setPushTags(tagList);
		
		// The APID is captured now; if it is still null, the background task logs and skips the
		// upload.
		updatePushedTags task = new updatePushedTags( mApid, tagList);
		task.execute();
	}
	/**
	 * Uploads the internal set of push tags to AirMail.
	 */
	public void updatePushedTags() {
		updatePushedTags task = new updatePushedTags( mApid, getPushTags());
		task.execute();
	}
	
	/**
	 * This will launch the AirMail Control Panel on the device if it is installed.
	 * 
	 * <p>If the AirMail ControlPanel isn't installed, then we'll start the installation via {@link #installAirMail(Activity)}
	 * 
	 * @param activityContext	Activity to use as the context for launching the AirMail Prompt
	 */
	public void startAirmailControlPanel(Activity activityContext) {
		if (isAirmailPackageInstalled()) {
			Intent i = new Intent();
			i.setClassName("com.urbanairship.airmail", "com.urbanairship.airmail.MainListActivity");
			activityContext.startActivity(i);
		} else {
			installAirMail(activityContext);
		}
	}
	/**
	 * This operation registers push tags with AirMail.
	 * 
	 * <p>This operation will register all push tags that exist inside of the local collection, it will pass a JSON array to AirMail which will modify
	 * use of the notification system.
	 * 
	 * <p>This particular method requires an Internet connection to perform the operation.
	 */
	private class updatePushedTags extends AsyncTask<Void, Void, Void> {
		
		String aApid;
		ArrayList<String> aPushTags;
		
		updatePushedTags(String apid, ArrayList<String> pushTags) {
			this.aApid = apid;
			this.aPushTags = pushTags;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (aApid == null) {
					//Apid is null we haven't connected to AirMail yet so we'll need to register before we can subscribe to any push tags 
					Log.d(TAG, "Apid is null (need to register AirMail); skipping");
				} else {
				
					//This is the JSON object to push with our request, it includes a collection of push tags that our users wish to pull
					
					//to be safe make sure we have a legal set of push tags to pass to AirMail, however do NOT bail if we don't since there is a scenario
					//where someone has intentionally not selected any push tags.
					if ((aPushTags == null) || (aPushTags.size() < 1)) {
						Log.d(TAG, "There were no push tags to init; sending empty JSONArray");
					}
					
					JSONArray jsonList = new JSONArray();
					// The list is shared with the synchronized tag methods, so it is read under
					// the same lock.
					synchronized (AirMailHelper.this) {
						if ((aPushTags != null) && (aPushTags.size() >= 1)) {
							for (String tag : aPushTags) {
								jsonList.put(tag);
							}
						}
					}
					
					// For those json List items, add a "tags" prefixed value
					JSONObject jsonObj = new JSONObject();
					// Payload is a JSON object {"tags": [...]}; an empty array is still sent, so
					// the server-side tag set can be cleared.
					jsonObj.put("tags", jsonList);		
					Log.d(TAG, "JSON array to send as payload: " + jsonObj.toString() );
					
					DefaultHttpClient http = new DefaultHttpClient();
					http.setCredentialsProvider( getCredentialsProvider());
					
					Log.d(TAG, "Attempting to register at: " + mApiUrl + aApid + "/" );
					// PUT to the base URL plus the APID and a trailing slash; the response is only
					// logged, and a failure is not retried.
					HttpPut put = new HttpPut( mApiUrl + aApid + "/" );
					put.setEntity( new StringEntity( jsonObj.toString(), "UTF8" ));	
					put.addHeader( "Content-type", "application/json" );
					
					try {
						HttpResponse response = http.execute(put);
					
						Log.d(TAG, "Tried subscribing to tags: " + response.getStatusLine().toString() + ", " + response.getEntity().toString());
					} finally {
						// Releases the connection this client opened.
						http.getConnectionManager().shutdown();
					}
				}
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "UnsupportedEncoding: " + e.toString());
			} catch (ClientProtocolException e) {
				Log.d(TAG, "Client protocol exception", e);
			} catch (IOException e) {
				Log.d(TAG, "IOException", e);
			} catch (JSONException e) {
				Log.d(TAG, "JSONException", e);
			}
			
			return null;
		}
	}
	
	/**
	 * This method is used for notifying Activities that we have received an update to the PushTags, this will permit one to register for
	 * updates to the AirMailHelper without attempting to use the direct OnNotification interfaces from AirMail.
	 * 
	 * <p>It's also worth noting that this method is not safe from NullPointerException, so make sure you have a null check in place
	 * before calling this method.
	 * 
	 * @param listener	PushTagsListener object
	 */
	public void addListener(PushTagsListener listener) {
		// The listener list is not synchronized, so listeners should be added and removed on the
		// same thread that changes tags.
		mPushTagsListeners.add(listener);
	}
	/**
	 * Unregister an object from the listener queue
	 * @param listener
	 */
	public void removeListener(PushTagsListener listener) {
		mPushTagsListeners.remove(listener);
	}
	/**
	 * Remove all registered listeners
	 */
	public void clearListeners() {
		mPushTagsListeners.clear();
	}
	/**
	 * Returns the number of registered listeners within this AirMailHelper object.
	 * 
	 * @return	total number of registered listeners
	 */
	public int getListenerCount() {
		return mPushTagsListeners.size();
	}
	private void notifyListeners() {
		for (PushTagsListener listener : mPushTagsListeners) {
			// Called while holding the helper's lock from the synchronized tag methods, so a
			// listener that blocks delays other tag calls.
			listener.onPushTagsUpdate();
		}
	}
	/**
	 * Listener for receiving Push Tag updates, this is an enclosed interface so that implementing this interface
	 * means that you are utilizing the AirMailHelper helper class to get instant notification when the push tags have
	 * been updated.
 	 *
	 * <p>You can register for these with {@link #addListener(PushTagsListener)}
	 * 
	 */
	public interface PushTagsListener {
		public void onPushTagsUpdate();
	}
	
	/**
	 * This is an interface meant to simplify the notification callbacks from our notification handlers.  This way when we receive a callback
	 * from Airmail we can notify the outside holder via this class.
	 */
	public interface OnNotificationReceivedListener {
		/**
		 * Callback executed when notification have been received but not yet displayed. 
		 * 
		 * @param message
		 * @param extra
		 */
		public void onReceive(String message, String extra);
	}
	
	/**
	 * This is an interface meant to simplify the notification callbacks from our notification handlers.  This way when we receive a callback
	 * from Airmail we can notify the outside holder via this class.
	 */
	public interface OnNotificationClickListener {
		/**
		 * Callback executed when user clicks on a notification 
		 * @param message
		 * @param extra
		 */
		public void onClick(String message, String extra);
	}
	
	public interface OnAirMailInstallRefusalListener {
		/**
		 * This callback will be executed when a user chooses not to install the AirMail client app
		 */
		public void onRefusal();
	}
	
}
