/*
 * Contract for registering ad views and firing tracking URL requests.
 */
package com.renravel.adslib;

public interface IAdManager {
	public void registerAd( AdView adView );
	public void hitTrackingURL( String url );
}
