/*
 * Shows an interstitial at most once per section name, tracking shown sections in a map that
 * reset() replaces. AdManager performs the swap itself. One shared instance is created lazily or
 * can be replaced through setInstance.
 */
package com.renravel.corelib;

import android.view.ViewGroup;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.BannerAdView;

import java.util.HashMap;

public class AdDisplayLogic {
	private static AdDisplayLogic instance;
	public static void setInstance(AdDisplayLogic instance){
		AdDisplayLogic.instance = instance;
	}
	public static AdDisplayLogic getInstance(){
		if(AdDisplayLogic.instance == null){
			AdDisplayLogic.instance = new AdDisplayLogic();
		}
		return AdDisplayLogic.instance;
	}
	private AdDisplayLogic(){
		reset();
	}
	HashMap<String,Boolean> interstitialsShown;
	public void swapInterstitialForSection(ViewGroup parent, BannerAdView ad,String section){
		// A missing entry and a false entry both count as not yet shown.
		Boolean shown = interstitialsShown.get(section);
		if(shown == null || shown == false){
			interstitialsShown.put(section, true);
			AdManager.getInstance().swapInterstitialForBanner(parent, ad);
		}
	}
	public void reset(){
		interstitialsShown = new HashMap<String, Boolean>();
	}
}
