package com.renravel.adslib;

/**
 * Static holder that lets other code reach the manager through IAdManager; AdManager's static
 * initializer fills it in.
 */
public class AdManagerAbstractor {

	/**
	 * Set this to be some manager.
	 */
	public static IAdManager manager;
	
}
