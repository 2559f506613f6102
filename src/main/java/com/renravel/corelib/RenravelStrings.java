/*
 * Holds fixed English texts for user-facing toasts and dialogs about stale data, lost
 * connectivity, video errors, unavailable data and the review prompt, kept in code rather than in
 * localized resources.
 */
package com.renravel.corelib;

/**
 * Each field is a compile-time constant that Java inlines into the classes using it, so changing a
 * text needs those classes recompiled.
 */
public class RenravelStrings {
	public static final String STUE_TOAST = "Updated data unavailable. Some content may be out of date or unavailable.";
	public static final String NETWORK_UNAVAILABLE_CLOSE = "Close";
	public static final String NETWORK_UNAVAILABLE_MESSAGE = "You must have connectivity to use this feature.";
	public static final String NETWORK_UNAVAILABLE_TITLE = "Network Unavailable";
	public static final String VIDEO_SERVER_ERROR_MESSAGE = "Sorry, there was a server error. This video cannot be played.";
	public static final String VIDEO_ERROR_MESSAGE = "Sorry, this video cannot be played.";
	public static final String VIDEO_ERROR_TITLE = "Video error";
	public static final String FTUI_ERROR_MESSAGE = "The data used by this application is momentarily unavailable.  Please close the app and visit again when you are online.";
	public static final String FTUI_ERROR_TITLE = "Data Unavailable";
	public static final String IOEXCEPTION_MESSAGE = "Unable to access content, please try again later.";
	public static final String REVIEW_MESSAGE = "Would you like to review this app in the marketplace?";
}
