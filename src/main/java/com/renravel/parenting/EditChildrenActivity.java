/*
 * Lists the stored children with two footers: an add row that opens ManageChildActivity for a new
 * child, and a row whose check box sets the customize-articles preference. The adapter reports the
 * children picked for removal through removeListener, which stores them in mRemoveChildren and
 * shows the remove/cancel bar. Remove shows a blocking progress dialog and runs
 * RemoveChildrenTask; its background runnable deletes each picked child, unregisters its birthday
 * receiver and notifies the static listeners, and onPostExecute then reloads the list. onResume
 * reloads the same way, so edits made in ManageChildActivity show on return.
 */
package com.renravel.parenting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renravel.parenting.adapters.EditChildrenListAdapter;
import com.renravel.parenting.data.Child;
import com.renravel.parenting.data.DataHelper;
import com.renravel.parenting.utilities.BirthdayNotifyManager;

import java.util.ArrayList;

public class EditChildrenActivity extends BaseParentingActivity {

	private static final String TAG = "EditChildrenActivity";

	/**
	 * Shared by every instance and filled through addListener; notifyListeners calls it from
	 * RemoveChildrenTask's background thread, so each listener must move its own UI work to the
	 * main thread.
	 */
	private static ArrayList<ManageChildActivity.OnUpdateChildrenListener> mListeners;

	private EditChildrenListAdapter mAdapter;
	/**
	 * Null or the children currently picked for removal; set by removeListener, cleared by cancel
	 * and by onPostExecute, and read on the background thread by removeChildrenRunnable.
	 */
	private ArrayList<Child> mRemoveChildren;
	private View mAddView;
	private View mCustomizeView;
	
	private ProgressDialog mProgressDialog;
	private Context mContext; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_children);
        
        // When checkForUpdateFromDeath returns true nothing below runs, so mAdapter stays null and
        // onResume skips its reload.
        if (!this.checkForUpdateFromDeath()) {
	        
	        this.sectionName = "Settings/EditChildren";
	        this.mContext = this;
	        this.initListView();
	        this.initRemoveControls(this);
	
        }

	}
	
	private void initListView(){
		
		ListView listView = (ListView) this.findViewById(R.id.editChildrenList);
		
		ArrayList<Child> items = DataHelper.getInstance(this).selectAllChildren();
		
		this.mAddView = this.getLayoutInflater().inflate(R.layout.edit_children_footer_add, null);
		this.mAddView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditChildrenActivity.this.launchManageChildActivity(null);
			}
		});
		// With at least one child row above it, the add footer drops its rounded corners; onResume
		// and onPostExecute redo this choice, and switch back to bg_rounded_top when the list is
		// empty.
		if (items.size() > 0) {
			mAddView.setBackgroundResource(R.drawable.bg_rounded_none);
		}
		
		listView.addFooterView(mAddView);
		
		this.mCustomizeView = this.getLayoutInflater().inflate(R.layout.edit_children_footer_customize, null);
		this.initCustomizeCheckBox(mCustomizeView);
		this.initCustomizeText(mCustomizeView);
		
		// Not selectable: a tap on the row itself is no item click, only its check box acts.
		listView.addFooterView(mCustomizeView, null, false);
		
		listView.setOnItemClickListener(this.createOnItemClickListener());
		
		// removeListener is a field initializer, so it is already set when onCreate builds the
		// adapter.
		this.mAdapter = new EditChildrenListAdapter(this, R.layout.edit_children_row, items, this.removeListener);
		listView.setAdapter(mAdapter);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Null only when onCreate skipped setup.
		if (this.mAdapter != null) {
			
			ArrayList<Child> items = DataHelper.getInstance(this).selectAllChildren();
			mAdapter.setObjects(items);
			mAdapter.notifyDataSetChanged();
			
			if (items.size() > 0) {
				mAddView.setBackgroundResource(R.drawable.bg_rounded_none);
			} else {
				mAddView.setBackgroundResource(R.drawable.bg_rounded_top);
			}
			
			// The footer wording depends on the child count, which may have changed while another
			// screen was open.
			this.initCustomizeText(mCustomizeView);
			
		}		
		
	}
	
	@Override
	protected void onDestroy() {
		// A removal still running finishes after this screen is gone; its dialog goes with the screen.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	private void initRemoveControls(Context context) {
		
		Button remove = (Button) this.findViewById(R.id.editChildrenRemove);
		remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Indeterminate and not cancelable, so the screen is blocked until onPostExecute
				// dismisses it.
				mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.removing), true, false);
				
				// A fresh task on each click, since an AsyncTask instance can execute only once.
				RemoveChildrenTask removeChildrenTask = new RemoveChildrenTask(removeChildrenRunnable);
				removeChildrenTask.execute();
				
			}
		});
		
		Button cancel = (Button) this.findViewById(R.id.editChildrenCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter's own selection is cleared first, so the redrawn rows show no picks
				// when the bar hides.
				mAdapter.clearRemoveChildren();
				mRemoveChildren = null;
				mAdapter.notifyDataSetChanged();
				toggleRemoveControls(mRemoveChildren);
			}
		});

	}
	
	private void toggleRemoveControls(ArrayList<Child> candidates) {
		
		RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.removeControls);
		
		// Null and empty lists both hide the bar, e.g. after cancel or after a removal finishes.
		if (candidates == null || candidates.size() < 1) {
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
		}
		
	}
	
	private AdapterView.OnItemClickListener createOnItemClickListener() {
		
		return new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The add footer handles its own clicks and the customize footer is not selectable,
				// so only child rows reach this listener.
				Child child = (Child) parent.getAdapter().getItem(position);
				EditChildrenActivity.this.launchManageChildActivity(child);
			}
        };
		
	}
	
	private void initCustomizeCheckBox(View view) {
		
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.customizeArticlesCheckBox);
		
		// The saved value is applied before the listener is attached, so this initial setChecked
		// does not write it back.
		checkBox.setChecked(Parenting.isCustomizeArticles(this));
		
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Parenting.setCustomizeArticles(EditChildrenActivity.this.getApplicationContext(), isChecked);
			}
		});
		
	}
	
	private void initCustomizeText(View view) {
		
		ArrayList<Child> children = DataHelper.getInstance(this).selectAllChildren();
		
		TextView textView = (TextView) view.findViewById(R.id.customizeArticlesText);
		// Zero or one child gives the single-child text; two or more give the plural one.
		if (children.size() < 2) {
			textView.setText(this.getString(R.string.customize_articles));
		} else {
			textView.setText(this.getString(R.string.customize_articles_multiple));
		}
		
	}
	
	private void launchManageChildActivity(Child child) {
		Intent intent = new Intent(this, ManageChildActivity.class);
		// Without the extra, ManageChildActivity is opened for a new child.
		if (child != null) {
			intent.putExtra("INTENT_RQST_CHILD", child);
		}
		this.startActivity(intent);
	}
	
	private static void notifyListeners() {
		if (EditChildrenActivity.mListeners != null) {
			for (ManageChildActivity.OnUpdateChildrenListener listener : EditChildrenActivity.mListeners) {
				listener.onUpdate();
			}
		}
	}
	
	public static void addListener(ManageChildActivity.OnUpdateChildrenListener listener) {
		// Created lazily; duplicates are not checked, so a listener added twice is notified twice.
		if (EditChildrenActivity.mListeners == null) {
			EditChildrenActivity.mListeners = new ArrayList<ManageChildActivity.OnUpdateChildrenListener>();
		}
			
		EditChildrenActivity.mListeners.add(listener);	
	}
	
	public static void removeListener(ManageChildActivity.OnUpdateChildrenListener listener) {
		if (EditChildrenActivity.mListeners != null) {
			EditChildrenActivity.mListeners.remove(listener);
		}
	}
	
	private class RemoveChildrenTask extends AsyncTask<Void, Void, Void> {
		
        private Runnable removeRunnable;
        
        public RemoveChildrenTask(Runnable removeRunnable) {
            this.removeRunnable = removeRunnable;
        }

        @Override
        protected Void doInBackground(Void... params) {
        	// Runs off the main thread; the UI is touched only afterwards in onPostExecute.
        	removeRunnable.run();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        	// Nulled before toggleRemoveControls below, so the remove bar hides.
        	mRemoveChildren = null;
        	mAdapter.clearRemoveChildren();
        	
        	ArrayList<Child> items = DataHelper.getInstance(mContext).selectAllChildren();
        	mAdapter.setObjects(items);
        	mAdapter.notifyDataSetChanged();
			if (items.size() > 0) {
				mAddView.setBackgroundResource(R.drawable.bg_rounded_none);
			} else {
				mAddView.setBackgroundResource(R.drawable.bg_rounded_top);
			}
			// Dismissed before the bar hides.
			mProgressDialog.dismiss();
			toggleRemoveControls(mRemoveChildren);
			
			initCustomizeText(mCustomizeView);
        }
    }
    
    // Runs on the background thread of RemoveChildrenTask
    private Runnable removeChildrenRunnable = new Runnable() {
        public void run() {

        	// The remove button is reachable only while the bar is visible, which needs a
        	// non-empty candidate list, so this loop has something to iterate.
        	for (Child child : mRemoveChildren) {
        		
        		Log.d(TAG, "Removing child: " + String.valueOf(child.getId()));
        		DataHelper.getInstance(mContext).deleteChild(child);
        		
        		BirthdayNotifyManager.unRegisterBirthdayReciever(mContext, child);
        		
        	}
        	
        	// Listeners are told once, after every deletion is done.
        	EditChildrenActivity.notifyListeners();

        }
    };
    
    /**
     * Called by the adapter whenever the set of picked children changes.
     */
    private EditChildrenListAdapter.OnRemoveItemsSelectedListener removeListener = new EditChildrenListAdapter.OnRemoveItemsSelectedListener() {
		public void removeTheseChildren(ArrayList<Child> candidates) {
			mRemoveChildren = candidates;
			toggleRemoveControls(candidates);
		}
	};

}
