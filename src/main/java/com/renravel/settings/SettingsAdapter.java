/*
 * Backs a settings ListView and also serves as its item click listener, so it has to be registered
 * both as the adapter and with setOnItemClickListener. The constructor reads the config and adds a
 * built-in row only when that row's layout resolves. Each SettingsItem carries a listener that
 * both builds the row's view in getView and handles its click in onItemClick. The about rows start
 * aboutClass with the config key that AboutActivity reads. The feedback row builds an email
 * chooser from the SendFeedback config map.
 */
package com.renravel.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.renravel.corelib.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List of settings rows. The built-in rows appear in a fixed order (about partner, about Renravel,
 * send feedback), each only if its config names an existing layout. App-specific rows added later
 * follow them.
 */
public class SettingsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	/**
	 * Entry names inside the SendFeedback config map; all three must be present or sending is
	 * skipped.
	 */
	public static final String SEND_FEEDBACK_BODY_KEY = "Body";
	public static final String SEND_FEEDBACK_SUBJECT_KEY = "Subject";
	public static final String SEND_FEEDBACK_TO_KEY = "To";
	public static final String SEND_FEEDBACK_KEY = "SendFeedback";
	/**
	 * View type ids; they must stay below 4 because getViewTypeCount reports four types.
	 */
	private static final int TYPE_ABOUT_PARTNER = 0;
	private static final int TYPE_ABOUT_RENRAVEL = 1;
	private static final int TYPE_SEND_FEEDBACK = 2;
	private static final int TYPE_APP_SPECIFIC = 3;
	private static final String TAG = "SettingsAdapter";

	private ArrayList<SettingsItem> items;
	private Activity context;
	/**
	 * Activity started for both about rows; it receives the config key as
	 * AboutActivity.EXTRA_CONFIG_KEY.
	 */
	private Class aboutClass;
	
	public SettingsAdapter(Activity context, Class aboutClass){
		Resources r = context.getResources();
		this.context = context;
		this.aboutClass = aboutClass;
		items = new ArrayList<SettingsItem>();
		int layoutId;
		
		// A result of 0 means no usable layout, so the row is left out and the rows after it move
		// up.
		layoutId = getLayoutId(AboutActivity.ABOUT_PARTNER_CONFIG_KEY, r);
		if(layoutId != 0){
			SettingsItem item = new SettingsItem();
			item.type = TYPE_ABOUT_PARTNER;
			item.layoutId = layoutId;
			item.listener = new SettingsItem.ItemEventListener(){

				public void onItemClick(SettingsItem item, View cell, ViewGroup parent) {
					SettingsAdapter.this.onAboutPartnerClick();
				}

				public View onFormat(SettingsItem item, View cell,
						ViewGroup parent) {
					return SettingsAdapter.this.formatAboutCell(item, cell);
				}
				
			};
			items.add(item);
		}

		layoutId = getLayoutId(AboutActivity.ABOUT_RENRAVEL_CONFIG_KEY, r);
		if(layoutId != 0){
			SettingsItem item = new SettingsItem();
			item.type = TYPE_ABOUT_RENRAVEL;
			item.layoutId = layoutId;
			item.listener = new SettingsItem.ItemEventListener(){

				public void onItemClick(SettingsItem item, View cell, ViewGroup parent) {
					SettingsAdapter.this.onAboutRenravelClick();
				}

				public View onFormat(SettingsItem item, View cell,
						ViewGroup parent) {
					return SettingsAdapter.this.formatAboutCell(item, cell);
				}
				
			};
			items.add(item);
		}

		layoutId = getLayoutId(SEND_FEEDBACK_KEY, r);
		if(layoutId != 0){
			SettingsItem item = new SettingsItem();
			item.type = TYPE_SEND_FEEDBACK;
			item.layoutId = layoutId;
			item.listener = new SettingsItem.ItemEventListener(){

				public void onItemClick(SettingsItem item, View cell, ViewGroup parent) {
					SettingsAdapter.this.onSendFeedbackClick();
				}

				public View onFormat(SettingsItem item, View cell,
						ViewGroup parent) {
					return SettingsAdapter.this.formatAboutCell(item, cell);
				}
				
			};
			items.add(item);
		}
	}
	
	/**
	 * Reads the "Layout" name from the config map named by layoutKey and resolves it as a layout
	 * resource in the app's own package. It returns 0 when the map or entry is missing or the name
	 * matches no layout; for example "settings_feedback" resolves to R.layout.settings_feedback.
	 */
	private int getLayoutId(String layoutKey, Resources r){
		int layoutId;
		HashMap<?, ?> config = ConfigManager.getInstance().hashmapForKey(layoutKey);
		if(config == null) return(0);
		Object layout = config.get("Layout");
		if(layout == null) return(0);
		layoutId = r.getIdentifier(layout.toString(), "layout", context.getPackageName());
		return(layoutId);
	}

	public int getCount() {
		return(items.size());
	}

	public Object getItem(int position) {
		return(items.get(position));
	}

	/**
	 * Every row reports id 0; clicks are dispatched by position, not id.
	 */
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View cell, ViewGroup parent) {
		SettingsItem item = items.get(position);
		// A row without a listener gets back the cell passed in, unchanged.
		if(item.listener != null)
			cell = item.listener.onFormat(item, cell, parent);
		return(cell);
	}

	public int getViewTypeCount() {
		// One recycling pool per type constant, so each built-in row only ever receives its own
		// recycled cells.
		return(4);
	}
	
	public int getItemViewType (int position){
		SettingsItem item = items.get(position);
		return(item.type);
	}

	/**
	 * App-specific rows are appended after the built-in rows, in call order. They all share
	 * TYPE_APP_SPECIFIC, so onFormat may receive a cell recycled from a different app-specific
	 * row.
	 */
	public void addSettingsItem(int layoutId, SettingsItem.ItemEventListener listener){
		SettingsItem item = new SettingsItem();
		item.type = TYPE_APP_SPECIFIC;
		item.layoutId = layoutId;
		item.listener = listener;
		items.add(item);
	}
	
	/**
	 * Inflates only when no cell was recycled. A recycled cell is returned as-is because its pool
	 * holds only this row type's layout.
	 */
	private View formatAboutCell(SettingsItem item, View cell){
		if(cell == null){
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cell = inflater.inflate(item.layoutId, null);
		}
		return(cell);
	}
	
	public void onItemClick(AdapterView<?> parent, View cell, int position, long id) {
		SettingsItem item = items.get(position);
		// The listener is called without a null check, so every clickable row needs one.
		item.listener.onItemClick(item, cell, parent);
	}

	private void onAboutPartnerClick(){
		Intent i = new Intent(context, aboutClass);
		// The extra tells the started activity which config map to display.
		i.putExtra(AboutActivity.EXTRA_CONFIG_KEY, AboutActivity.ABOUT_PARTNER_CONFIG_KEY);
		context.startActivity(i);		
	}

	private void onAboutRenravelClick(){
		Intent i = new Intent(context, aboutClass);
		i.putExtra(AboutActivity.EXTRA_CONFIG_KEY, AboutActivity.ABOUT_RENRAVEL_CONFIG_KEY);
		context.startActivity(i);		
	}

	private void onSendFeedbackClick(){
		// A missing map or entry throws inside the try block; the error is logged and no chooser
		// opens.
		HashMap<?, ?> config = ConfigManager.getInstance().hashmapForKey(SEND_FEEDBACK_KEY);
		try{
			String to = config.get(SEND_FEEDBACK_TO_KEY).toString();
			String subject = config.get(SEND_FEEDBACK_SUBJECT_KEY).toString();
			String body = config.get(SEND_FEEDBACK_BODY_KEY).toString();
			
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("plain/text");
			// EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped.
			i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			i.putExtra(Intent.EXTRA_TEXT, body);

			context.startActivity(Intent.createChooser(i, "Send feedback"));
		}catch(Exception ex){
			Log.d(TAG, "Problem sending feedback", ex);
		}
	}
}
