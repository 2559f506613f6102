/*
 * Holds the app configuration as one HashMap in a lazily created singleton, which can only be
 * built after setContext has been called. The map is set whole, replaced or merged through
 * configureWithHashMap, or loaded in the background from a JSON stream that CollectionsUtility
 * parses. Readers fetch values by key, and getRawPlist serializes the whole map as plist XML.
 */
package com.renravel.corelib;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;

import xmlwise.Plist;

public class ConfigManager {
	
	private static ConfigManager    instance;
	private static Context          context;
	private HashMap                 config;
	
	public static void setContext(Context myContext) {
	    context = myContext;
	}
	
	public static ConfigManager getInstance() {
		if (instance == null) {
		    if (context != null) {
		        instance = new ConfigManager();
		    }
		    else {
		        throw new RuntimeException("context not set on com.renravel.corelib.ConfigManager. Use ConfigManager.setContext(Context myContext)");
		    }
		}
		return instance;
	}
	
	private ConfigManager() {
	}
	
	public String getRawPlist() {
		return Plist.toXml(config);
	}
	
	public void configureWithRawJSON(InputStream json) {
	    GetBaseConfigTask getConfig = new GetBaseConfigTask();
	    getConfig.execute(json);
    }
	
	/**
	 * A null newConfig returns false and leaves the current config as it was. Any other map
	 * replaces the config whole and returns true.
	 */
	public boolean configureWithHashMap(HashMap newConfig) {
	    boolean configured = false;
	    if (newConfig != null) {
	        synchronized(this) {
	            config = newConfig;
	        }
	        if (newConfig != null) {
	            configured = true;
            }
	    }
	    return configured;
	}
	
	public boolean configureWithHashMap(HashMap newConfig, boolean deepmerge) {
	    boolean configured = false;
	    if (newConfig == null) {
	    }
	    else {
            synchronized(this) {
                HashMap workingmap;
                // With deepmerge, the result of CollectionsUtility.deepMergeHashMap on the stored
                // map and newConfig becomes the config. configured is true only if that result is
                // non-null.
                if (true == deepmerge) {
                    workingmap = CollectionsUtility.deepMergeHashMap(config, newConfig);
                }
                else {
                    workingmap = newConfig;
                }
                config = workingmap;
                configured = (workingmap == null) ? false : true;
            }
	    }
	    return configured;
	}

	private class GetBaseConfigTask extends AsyncTask<InputStream, Void, String> {
	    @Override
	    protected String doInBackground(InputStream... params) {
	        if (params.length < 1)
	            return null;
	        InputStream is = params[0];
	        StringBuilder sb = new StringBuilder();
	        try {
		        // Line breaks are dropped as lines are appended.
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		 
		        String line = null;
		        while ((line = reader.readLine()) != null) {
		                sb.append(line);
		        }
	        }
	        catch (IOException e) {
	            // A partial read is not handed on as config.
	            return null;
	        }
	        finally {
	            try {
	                is.close();
	            }
	            catch (IOException e) {}
	        }
	        return sb.toString();
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	        // An empty or failed read leaves the config as it was.
	        if (result != null && !result.isEmpty()) {
	            onLoadRawComplete(result);
	        }
	    }
	}
	
	private void onLoadRawComplete(String result) {
	    // config is only assigned when parsing succeeds, so a JSONException keeps the previous
	    // map.
	    try {
    	    config = CollectionsUtility.jsonToHashMap(result);
	    }
	    catch (JSONException je) {}
	}
	
	public Object configForKey(String key) {
		// Before any config exists this returns a new plain Object, not null. Once a map is set, a
		// missing key yields null.
		return config == null ? new Object() : config.get(key);
	}

	public HashMap hashmapForKey(String key) {
	    // Returns the value only when its class is exactly HashMap. Subclasses, other types, a
	    // missing key or no config all give null.
	    return config == null ? null : config.get(key) == null ? null : config.get(key).getClass() != HashMap.class ? null : (HashMap) config.get(key);
	}
}
