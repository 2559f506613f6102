/*
 * Lets a banner be swapped for an interstitial at most once per section name. A lazily created
 * singleton keeps a map of sections already handled: swapInterstitialForSection checks and marks a
 * section before asking AdManager to swap, and reset empties the map so every section can swap
 * again.
 */
package com.renravel.parenting.utilities;

import android.util.Log;
import android.view.ViewGroup;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.BannerAdView;

import java.util.HashMap;

public class AdDisplayLogic {

	private static AdDisplayLogic instance;
	
	private HashMap<String, Boolean> interstitialsShown;
	
	public static AdDisplayLogic getInstance() {
		if (AdDisplayLogic.instance == null) {
			AdDisplayLogic.instance = new AdDisplayLogic();
		}
		
		return AdDisplayLogic.instance;
	}
	
	private AdDisplayLogic() {
		this.interstitialsShown = new HashMap<String, Boolean>();
	}
	
	public void swapInterstitialForSection(ViewGroup topView, BannerAdView adToSwap, String section) {
		Log.d("AdDisplayLogic", "CALLED: swapInterstitialForSection: " + section);
		
		// If this is not already shown 
		Boolean shown = this.interstitialsShown.get(section);
		// A missing entry means the section was never handled; it is marked before the swap, so a
		// second call for the same section does nothing until reset.
		if (shown == null || shown == false) {
			this.interstitialsShown.put(section, true);
			
			// Swap out
			AdManager.getInstance().swapInterstitialForBanner(topView, adToSwap);
			Log.d("AdDisplayLogic", "EXECUTED: swapInterstitialForBanner");
		}
		
	}
	
	public void reset() {
		Log.d("AdDisplayLogic", "CALLED: Reset interstitialsShown");
		this.interstitialsShown.clear();
	}

}
