package com.renravel.adslib;

import android.view.View;
import android.view.animation.Animation;

import java.util.HashMap;

/**
 * This class describes the contract that the classes performing ad fetching must abide by
 * 
 * * DO NOT use this class directly. Create a concrete 
 * subclass and implement your own ad view controller. 
 *
 */

public abstract class AdViewController
{
	/**
	 * Raw maps whose keys and values are defined by subclasses.
	 */
	protected HashMap ourConfiguration;
	protected HashMap openXConfiguration;
	protected HashMap openXParameters;
	protected AdManager.AdType adType;
	protected int clickThruType;
	protected int adState;
	
	/**
	 * This method instructs the AdViewController to request an ad from the server
	 */
	public abstract void requestAnAd();
	
	
	/**
	 * Constructor for the AdViewController taking the sectionName and the adType.
	 * @param sectionName
	 * @param adType
	 */
	public AdViewController(String sectionName, AdManager.AdType adType) {
		// Both arguments are ignored, and adType is not set here.
		this();
	}
	
	/**
	 * Default constructor
	 */
	public AdViewController() {
	}
	
	public void setup(){
		
	}
	
	
	
	public void animateAdOnScreen(final View adView, Animation.AnimationListener listener){
	}
	
	public void resetAdToOffscreen(final View adView){
		
	}
	
	public void animateAdOffScreen(final View adView, Animation.AnimationListener listener){
	}

	protected void callAdDelegateWithSuccess(){
		
	}
	
	protected void callAdDelegateWithFailure(){
		
	}
	


	protected void launchToWebsite(String urlString){
		
	}
	
	protected void launchToBrandBlast(String arg){
		
	}
	
	
	
	protected void handleAdClick(String clickActionUrl){
		
	}
	
}
