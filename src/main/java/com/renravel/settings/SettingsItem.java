/*
 * Holds one settings row's view type, layout resource id, and a listener that formats its cell and
 * handles its clicks.
 */
package com.renravel.settings;

import android.view.View;
import android.view.ViewGroup;

public class SettingsItem {

	public int type;
	public int layoutId;
	public ItemEventListener listener;
	
	public static interface ItemEventListener {
		
		public void onItemClick(SettingsItem item, View cell, ViewGroup parent);
		public View onFormat(SettingsItem item, View cell, ViewGroup parent);
		
	}
}
