/*
 * Home screen: unless checkForUpdateFromDeath handles the start, it hooks the ZGallery open/close
 * metrics, forwards an AirMail message to StagesActivity, shows a birthday wish when launched with
 * a child extra, and registers for children updates with ManageChildActivity and
 * EditChildrenActivity. On the first run a FirstRunDialog decides which parts are built; otherwise
 * the search box, section carousel, had-baby button and home-screen ad are set up at once.
 * onUpdate rebuilds the carousel, search box and had-baby button on the main thread when children
 * change. Default shared preferences hold the first-run flag and the last selected carousel
 * position.
 */
package com.renravel.parenting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Gallery;
import android.widget.ImageButton;

import com.renravel.adslib.HomescreenAdView;
import com.renravel.corelib.Metrics;
import com.renravel.parenting.adapters.CarouselAdapter;
import com.renravel.parenting.data.Child;
import com.renravel.parenting.data.DataHelper;
import com.renravel.parenting.utilities.FirstRunDialog;
import com.renravel.parenting.utilities.GenericUtilities;
import com.renravel.woven.ContentItem;
import com.renravel.zgallery.ZGallery;

import java.util.ArrayList;

public class MainActivity extends BaseParentingActivity implements ManageChildActivity.OnUpdateChildrenListener {

	private static final String TAG = "MainActivity";
	private static final String PREF_LAST_SELECTED_SECTION = "PrefLastSelectedSection";
	private static final String PREF_FIRST_TIME_RUN = "PrefFirstTimeRun";
	/**
	 * Returned by getSavedSectionId when no position has been saved, and used as the carousel's
	 * starting selection.
	 */
	private static final int SECTION_ID_DEFAULT = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main); 
        
        if (!this.checkForUpdateFromDeath()) {
		
			this.sectionName = "Home";
			this.adSectionName = "Home";
			
			this.prepareZGallery();
			
			this.interceptAirmailMessage();
			this.interceptBirthdayNotify();
			
	        // Both static lists keep this activity until onDestroy removes it.
	        ManageChildActivity.addListener(this);
	        EditChildrenActivity.addListener(this);
	        
	        // On a first run the dialog's callbacks do the setup: onNoThanks builds the search
	        // box, carousel and ad, while onCustomize opens ManageChildActivity and shows the ad.
	        if (isFirstTimeRun(this)) {
	        	this.prepareFirstTimeRunDialog(this);
	        } else {
				this.initSearchBox();
				this.initMainCarousel();
		        this.initHadBabyButton();
		        this.initHomeScreenAd();
	        }
	        
		}
	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Without removal the static lists would keep calling onUpdate on a destroyed screen.
		ManageChildActivity.removeListener(this);
		EditChildrenActivity.removeListener(this);
		
	}
	
	private void initHomeScreenAd() {
		HomescreenAdView imageAd = (HomescreenAdView) this.findViewById(R.id.imageAd);
		imageAd.setVisibility(View.VISIBLE);
	}
	
	private void prepareFirstTimeRunDialog(final Context context) {
		
        FirstRunDialog dialog = new FirstRunDialog(context, R.style.transparentDialog);
        // Not cancelable, so the back key cannot dismiss it without a choice.
        dialog.setCancelable(false);
        dialog.setFinishActivity(this);
        
        dialog.setOnDialogClickListener(new FirstRunDialog.OnDialogClickListener() {
        	
			@Override
			public void onNoThanks() {
				MainActivity.this.initSearchBox();
				MainActivity.this.initMainCarousel();
		        MainActivity.this.initHomeScreenAd();
		        // The flag is cleared only after a choice, so leaving without one brings the
		        // dialog back on the next launch.
		        MainActivity.this.setFirstTimeRun(context, false);
		        
			}
			@Override
			public void onCustomize() {
				MainActivity.this.launchManageChildActivity(null);
				MainActivity.this.initHomeScreenAd();
				MainActivity.this.setFirstTimeRun(context, false);
			}
			
		});
        
        dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);

        if (!dialog.isShowing()) {
            dialog.show();
        }
        
	}
	
	private void initHadBabyButton() {
		
        ImageButton hadBabyButton = (ImageButton) this.findViewById(R.id.mainHadBaby);
        
        // Null when no unborn child is stored; the button then stays hidden.
        final Child child = DataHelper.getInstance(this).selectFirstUnbornChild();
		if (child == null) {
			hadBabyButton.setVisibility(View.GONE);
			
		} else {
			
	        hadBabyButton.setVisibility(View.VISIBLE);
	        
	        hadBabyButton.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					MainActivity.this.showIHadMyBabyDialog(child);
				}
	        	
	        });
			
		}
		
	}
	
	private void initSearchBox() {
    	ImageButton searchButton = (ImageButton) this.findViewById(R.id.searchButton);
    	searchButton.setVisibility(View.VISIBLE);
    	searchButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MainActivity.this.launchSearchActivity();
			}
    		
    	});
    }
    
	private void initMainCarousel() {
        ArrayList<ContentItem> items = DataHelper.getInstance(this).getTopLevelContentItems();
        CarouselAdapter adapter = new CarouselAdapter(this, R.layout.main_nav_item, items);
        
        Gallery gallery = (Gallery) this.findViewById(R.id.mainNavGallery);
        gallery.setAdapter(adapter);
        gallery.setOnItemClickListener(adapter);
        // Selects the saved gallery position, or SECTION_ID_DEFAULT when none is saved.
        gallery.setSelection(MainActivity.getSavedSectionId(this), true);
	}
	
	private void launchSearchActivity() {
		Intent intent = new Intent(this, SearchActivity.class);
		this.startActivity(intent);
	}
	
	private void launchManageChildActivity(Child child) {
		Intent intent = new Intent(this, ManageChildActivity.class);
		if (child != null) {
			intent.putExtra("INTENT_RQST_CHILD", child);
		}
		this.startActivity(intent);
	}
	
	private void showIHadMyBabyDialog(final Child child) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Resources res = this.getResources();
		builder.setMessage(res.getString(R.string.i_had_my_baby))
		       .setCancelable(false)
		       .setPositiveButton(res.getString(R.string.close), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // dismiss dialog
		           }
		       }).setNegativeButton(res.getString(R.string.enter_it_now), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   MainActivity.this.launchManageChildActivity(child);
			           }
			       });

		AlertDialog alert = builder.create();
		alert.show();
	
	}
	
	private void launchSettings(){
		Intent intent = new Intent(this, SettingsActivity.class);
		this.startActivity(intent);
	}
	
	private void prepareZGallery() {
		
		ZGallery galleryIntegration = (ZGallery) this.findViewById(R.id.zgallery);
		
		galleryIntegration.setOnZGalleryActionListener(new ZGallery.OnZGalleryActionListener() {
			
			public void onOpen() {
				Metrics.getInstance().recordView("/ContentView/ZGallery");
				// The inherited mZGalleryOpen flag tracks whether the gallery is open, alongside
				// the metrics view recorded here.
				mZGalleryOpen = true;
			}
		
			public void onClose() {
				Metrics.getInstance().recordView("/ContentView/Home");
				mZGalleryOpen = false;
			}
			
		});
		
	}
	
	private boolean isFirstTimeRun(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A missing key reads as true, so a fresh install counts as a first run.
		return prefs.getBoolean(PREF_FIRST_TIME_RUN, true);
	
	}
	
	private void setFirstTimeRun(Context context, boolean isFirstTime) {
	    
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	    
		editor.putBoolean(PREF_FIRST_TIME_RUN, isFirstTime);
	    // commit writes synchronously, so the flag is stored before the dialog callback returns.
	    editor.commit();
	    
	}
	
	public static int getSavedSectionId(Context context) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    return prefs.getInt(PREF_LAST_SELECTED_SECTION, SECTION_ID_DEFAULT);
	}
	
	public static void setSavedSectionId(Context context, int sectionId) {
	    
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
	    editor.putInt(PREF_LAST_SELECTED_SECTION, sectionId);
	    editor.commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.settings:
			this.launchSettings();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	private void interceptBirthdayNotify() {
		Bundle extras = this.getIntent().getExtras();
		
		if (extras != null && extras.containsKey("INTENT_RQST_CHILD")) {
			
			Child child = (Child) extras.get("INTENT_RQST_CHILD");
			
			// A null or empty name falls back to the generic your_child string.
			String name = child.getName() != null && !child.getName().equals("") ? child.getName() : this.getString(R.string.your_child);
			CharSequence messageText = String.format(this.getString(R.string.happy_birthday_wish), name);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(messageText)
			       .setCancelable(true)
			       .setPositiveButton(this.getString(R.string.close), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // dismiss dialog
			           }
			       });

			AlertDialog alert = builder.create();
			alert.show();
			
		}
		
	}
	
	private void interceptAirmailMessage() {
		
		// The intent is built first so passThroughAirMail can copy the message onto it; it is
		// started only if that call returns true.
		Intent intent = new Intent(this.getApplication(), StagesActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		boolean passOn = GenericUtilities.passThroughAirMail(this, intent);
		
		if (passOn) {
			intent.putExtra("INTENT_RQST_SECTION_ID", 
				DataHelper.getInstance(this).getContentItemBySection("ProductRecalls").getPrimaryKey());
			this.startActivity(intent);
		}
		
	}

	@Override
	public void onUpdate() {	
		
		// onUpdate can arrive on EditChildrenActivity's background removal thread, so all view
		// work is posted to the main thread.
		this.runOnUiThread(new Runnable() {
		    public void run() {
		    	 // The carousel's image cache is reset before the carousel is rebuilt.
		    	 CarouselAdapter.setImageCacheMap(null);
		    	 MainActivity.this.initSearchBox();
		    	 MainActivity.this.initMainCarousel();
		        MainActivity.this.initHadBabyButton();
		    }
		});
		
	}
	
}
