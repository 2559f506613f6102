package com.renravel.parenting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renravel.adslib.AdManager;
import com.renravel.adslib.AdView;
import com.renravel.adslib.BannerAdView;
import com.renravel.corelib.Metrics;
import com.renravel.corelib.SharingUtil;
import com.renravel.database.DatabaseManager;
import com.renravel.parenting.data.DataHelper;
import com.renravel.parenting.data.RecentArticleFormatter;
import com.renravel.parenting.data.ReferenceArticleFormatter;
import com.renravel.parenting.data.ReferenceContentItem;
import com.renravel.parenting.utilities.AdDisplayLogic;
import com.renravel.parenting.utilities.ViewHelper;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;
import com.renravel.woven.ContentItemDetailActivity;
import com.renravel.woven.Formatter;

/**
 * Activity to handle the content item detail view.
 */
public class DetailActivity extends ContentItemDetailActivity
{
	/**
	 * Intent extra holding the primary key of the article to open first.
	 */
	public static final String EXTRA_ARTICLE_ID = "EXTRA_ARTICLE_ID";
	public static final String EXTRA_SEARCH_TERM = "EXTRA_SEARCH_TERM";

	private String mMetric;
	private static final int MENU_SETTINGS = Menu.FIRST + 4;
	private static final String TAG = "DetailActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);

		if (checkForUpdateFromDeath()) {
			return;
		}

		setWebContentView((WebView)findViewById(R.id.detailView));
		setViewFlipper((ViewFlipper)findViewById(R.id.detailFlipper));

		// On failure the position stays at its default and sectionName, adSectionName and mMetric
		// stay unset, so the view metric is recorded with a null path.
		try {
			setPosition(getPositionFromIntent());
			sectionName = sectionKey;
			adSectionName = sectionKey;
			mMetric = ("/ContentView/" + sectionKey) + "/Detail";
		} catch (Exception e) {
			// If we can't get the position / section just go on
		}

		// We have a special overlay for the search result detail screen
		if (!isSearchResultDetail()) {
			ViewHelper.initOverlay(this, this, DataHelper.getInstance(this).getContentItemBySection(sectionKey));
		}

		AdDisplayLogic.getInstance().swapInterstitialForSection((ViewGroup)findViewById(R.id.detailLayout),
																(BannerAdView)findViewById(R.id.detailAd),
																sectionName);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Metrics.getInstance().recordView(mMetric);
	}

	@Override
	public void onFlipDone(View v)
	{
		super.onFlipDone(v);

		// Report a new section screen if we just flipped
		Metrics.getInstance().recordView(mMetric);
		AdManager.getInstance().getNewBannerAd((RelativeLayout)findViewById(R.id.detailLayout),
												(AdView)findViewById(R.id.detailAd),
												sectionName);
	}

	/**
	 * Grab article Id out of intent so that we can determine the correct
	 * pager offset relative to all the articles based on having already
	 * filtered (if appropriate) to a particular section.
	 */
	@Override
	protected int getPositionFromIntent()
	{
		// With no extra the id is 0; when no article matches, position falls back to 0.
		int articleId = getIntent().getIntExtra(EXTRA_ARTICLE_ID, 0);

		// sectionKey is set here, before the caller in onCreate reads it.
		sectionKey = getSectionKeyFromIntent();
		int position = 0;

		// The loop does not stop at the first match, so with duplicate keys the last match wins.
		for (int iii=0; iii<articles.size(); ++iii) {
			ContentItem item = articles.get(iii);
			if (item.getPrimaryKey() == articleId) position = iii;
		}

		return position;
	}

    @Override
    protected void setDetail(WebView view, int itemPk) {
    	try{
    		// On any formatting error the page shows an inline error naming itemPk instead of
    		// leaving the view blank.
    		Formatter fmt = getDefaultFormatter(item);
    		fmt.formatView(view, item);
    	} catch(Exception e) {
    		view.loadData(String.format("<html><head></head><body>Error finding content item %d</body></html>", Integer.valueOf(itemPk)), "text/html", "utf-8");
    		Log.d(TAG, "Problem loading detail", e);
    	}
    }

	 /**
     * Detail formatter helper.
     *
     * @param item to get formatting.
     * @return the appropriate formatter for the item.
     */
    private Formatter getDefaultFormatter(ContentItem item) {

    	DatabaseManager dbm = ((Parenting)getApplication()).getDatabaseManager();

		// Reference items get their own formatter; every other item is treated as a recent
		// article.
		if (item instanceof ReferenceContentItem) {
			return new ReferenceArticleFormatter(dbm);
		} else {
			return new RecentArticleFormatter(dbm);
		}
    }


	/**
	 * Make this class's options menu
	 */
	@Override
	protected void makeOptionsMenu(Menu menu)
	{
		// Ids 0 and 1 are used for prev and next, and the settings id is offset from Menu.FIRST so
		// it doesn't clash with them.
		if (prevItemEnabled) {
			menu.add(0, MENU_PREV, 0, "Prev Article").setIcon(R.drawable.ic_menu_back);
		}

		if (nextItemEnabled) {
			menu.add(0, MENU_NEXT, 1, "Next Article").setIcon(R.drawable.ic_menu_forward);
		}

		menu.add(0, MENU_SETTINGS, 2, "Settings").setIcon(android.R.drawable.ic_menu_preferences);
	}

	@Override
	protected void onStartedFromBackground() {
		checkForUpdateNeeded(LoadingActivity.class);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}


	@Override
	protected void onShare()
	{
		ContentItemDetail detail = DataHelper.getInstance(this).getDetailByContentItem(item);
		SharingUtil share = new SharingUtil(this, sectionKey);
		share.onShare(item, detail);
	}


	@Override
	protected void onFontBigger()
	{
		// Font size steps run from -2 to 2 and are saved under "contentFontSize", so the choice
		// persists across launches.
		if (currentFontSize == 2) {
			return; // Font can't be any bigger
		}

		// For example, going up from 1 stores 2; a further tap does nothing.
		currentFontSize += 1;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		SharedPreferences.Editor edit = sharedPrefs.edit();
		edit.putInt("contentFontSize", currentFontSize);
		edit.commit();

		WebSettings settings = contentView.getSettings();
		settings.setTextSize(getTextSizeForInt(currentFontSize));
	}


	@Override
	protected void onFontSmaller()
	{
		// Lower bound of the -2..2 range; the step is stored before the WebView text size is
		// changed.
		if (this.currentFontSize == -2) {
			return;
		}

		currentFontSize -= 1;

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		SharedPreferences.Editor edit = sharedPrefs.edit();
		edit.putInt("contentFontSize", currentFontSize);
		edit.commit();

		WebSettings settings = contentView.getSettings();
		settings.setTextSize(getTextSizeForInt(this.currentFontSize));
	}

	/**
	 * Handle the menu selection via the item clicked
	 * @param item the selected menu item
	 */
	@Override
	protected void respondToOptionsMenu(MenuItem item)
	{
		switch (item.getItemId()) {
			case MENU_SETTINGS:
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				break;
			default:
				super.respondToOptionsMenu(item);
		}
	}

	/**
	 * Check our Intent to determine if this is a search result detail. If it is
	 * then we will set the overlay title for the search terms.
	 * @return True if this is a search result detail
	 */
	private boolean isSearchResultDetail()
	{
		// The search term's presence alone marks this screen as a search result.
		Bundle extras = getIntent().getExtras();
		RelativeLayout newOverlayView = null;
		boolean search = false;

		if (extras != null &&
			extras.containsKey(EXTRA_SEARCH_TERM)) {

			String searchTerms = extras.getString(EXTRA_SEARCH_TERM);
			search = true;

			RelativeLayout overlay = (RelativeLayout)(findViewById(R.id.overlay));
			overlay.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(this);
			newOverlayView = (RelativeLayout)inflater.inflate(R.layout.overlay, null);
			overlay.addView(newOverlayView);

			TextView title = (TextView)newOverlayView.findViewById(R.id.overlayTitle);
			// The title is filled from a format string resource with the search terms.
			title.setText(String.format(getString(R.string.articles_relating_to), searchTerms));
			Log.d(TAG, "SEARCH: This is a search result detail!");
		}
		else {
			Log.d(TAG, "SEARCH: Not a search result detail!");
		}

		return search;
	}

	@Override
	protected void onLinkClick(String url) {
		// Open mail links with the article title as the subject
		if(url.contains("mailto")) {
			try {
				final Uri mailUri = Uri.parse(url);
				final Intent intent = new Intent(Intent.ACTION_SENDTO, mailUri);
				intent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
				startActivity(intent);
				return;
			} catch(Exception e) {}
		}

		super.onLinkClick(url);
	}

}
