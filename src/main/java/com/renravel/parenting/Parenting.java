package com.renravel.parenting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.parenting.utilities.AirMailHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Application class for Parenting, holding constants shared across the application.
 */
public class Parenting extends RenravelApplicationBase {

	/**
	 * HH is the 24-hour field, so 09:00 and 21:00 format apart.
	 */
	public static final SimpleDateFormat BDAY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	/**
	 * These formats are shared static SimpleDateFormat instances, which are not thread-safe, so
	 * concurrent use from several threads can corrupt output.
	 */
	public static final SimpleDateFormat ARTICLE_DATE_FORMAT = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
	public static final SimpleDateFormat TWEET_DATE_FORMAT = new SimpleDateFormat("h:mma MMMM d, yyyy", Locale.getDefault());

	private static final String TAG = "MainApplication";

	// intent extras
	public static final String INTENT_RQST_FEATURED_ID = "INTENT_RQST_FEATURED_ID";
	public static final String INTENT_RQST_SECTION_ID = "INTENT_RQST_SECTION_ID";
	public static final String INTENT_RQST_CHILD = "INTENT_RQST_CHILD";
	public static final String INTENT_RQST_NOTIFY = "INTENT_RQST_NOTIFY";
	
	public static final String UA_MESSAGE = "UA_MESSAGE";
	public static final String UA_EXTRA = "UA_EXTRA";

	// section keys (used for consistency across application)
	public static final String SECTION_KEY_REFERENCE = "Reference";
	public static final String SECTION_KEY_PREGNANCY = "Pregnancy";
	public static final String SECTION_KEY_PARENTING_POST = "ParentingPost";
	public static final String SECTION_KEY_FIRSTYEAR = "FirstYear";
	public static final String SECTION_KEY_SECONDYEAR = "SecondYear";
	public static final String SECTION_KEY_EARLYYEARS = "EarlyYears";
	public static final String SECTION_KEY_SCHOOLYEARS = "SchoolYears";
	public static final String SECTION_KEY_BLOGS = "Blogs";
	public static final String SECTION_KEY_PROJECT_PREG = "ProjectPregnancy";
	public static final String SECTION_KEY_PRODUCT_RECALLS = "ProductRecalls";
	public static final String SECTION_KEY_POP_CULTURE = "PopCulture";
	public static final String SECTION_KEY_TWITTER = "Twitter";
	public static final String SECTION_KEY_SEARCH = "Search";
	public static final String SECTION_KEY_SHOW_TELL = "ShowAndTell";

	public static final String ABOUT_PARTNER = "about_partner";
	public static final String ABOUT_RENRAVEL = "about_renravel";
	
	private static final String PREF_CUSTOMIZE_ARTICLES = "prefCustomizeArticles";
	private static final String PREF_DAY_OF_YEAR = "prefDayOfYear";

	public Parenting() {
		// Set in the constructor so the loading screen class is known before any activity is
		// created.
		RenravelActivityBase.LOADING_CLASS = LoadingActivity.class;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// set up the push notification helper
		AirMailHelper.setContext(this);
		final AirMailHelper amh = AirMailHelper.getInstance();
		// Loads the push configuration from a raw resource before the click listener and tags are
		// set.
		amh.autoLoad(R.raw.ua);
		amh.setOnNotificationClickListener(new AirMailHelper.OnNotificationClickListener() {

			@Override
			public void onClick(String message, String extra) {
				final Intent intent = new Intent();
				// Relaunches through the loading screen in a new task, because the application
				// context has no task of its own; message and extra are attached only when not
				// null.
				intent.setClassName("com.renravel.parenting", "com.renravel.parenting.LoadingActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (message != null) {
					intent.putExtra(UA_MESSAGE, message);
				}
				if (extra != null) {
					intent.putExtra(UA_EXTRA, extra);
				}
				startActivity(intent);
			}
		});
		
		final ArrayList<String> tags = new ArrayList<String>();
		// Every install subscribes to the product recalls tag.
		tags.add(SECTION_KEY_PRODUCT_RECALLS);
		amh.updatePushedTags(tags);

	}

	/**
	 * Outlet to retrieve user preference for customized articles.
	 * 
	 * @param context
	 *            the calling activity
	 * @return user preference towards customizing articles
	 */
	public static boolean isCustomizeArticles(final Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so customizing is on until the user turns it off.
		return sharedPref.getBoolean(PREF_CUSTOMIZE_ARTICLES, true);
	}

	/**
	 * Outlet to set user preference for customized articles.
	 * 
	 * @param context
	 *            the calling activity
	 * @param setState
	 *            true/false
	 */
	public static void setCustomizeArticles(final Context context, final boolean setState) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(PREF_CUSTOMIZE_ARTICLES, setState);
		editor.commit();
	}

	/**
	 * Outlet to check if the calling class has been opened on a new day in the
	 * year.
	 * 
	 * @param context
	 *            the calling activity
	 * @return true if first opened on new day
	 */
	public static boolean isNewDayInYear(final Context context) {
		// This call also records today, so a second call on the same day returns false; it reports
		// a new day only once per day.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		final int lastDayInYear = sharedPref.getInt(PREF_DAY_OF_YEAR, -1);

		Calendar cal = Calendar.getInstance();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(PREF_DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR));
		editor.commit();
		// Only the day of year is compared, so the same day number in a different year counts as
		// not new; -1 means never recorded and always returns true.
		return (lastDayInYear < 0) ? true : (lastDayInYear != cal.get(Calendar.DAY_OF_YEAR));
	}

}
