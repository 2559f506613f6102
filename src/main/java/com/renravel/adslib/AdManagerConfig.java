/*
 * Plain holder of ad settings: identity, AdMob id, conversion and reachability endpoints,
 * per-section maps, enabled flag.
 */
package com.renravel.adslib;

import java.util.HashMap;

public class AdManagerConfig {
	public String appCode;
	public String deviceId;
	public String platform;
	public String admobPublisherID;
	public String conversionTrackerInstallURL = "http://convert.adsvendor.example/convertbot/installation/record";
	public String reachabilityHost;
	public HashMap<String, HashMap> advertisingSectionConfig;
	public boolean adsEnabled = true;
}
