/*
 * Builds carousel cards for a list of sections and opens the matching screen when a card is
 * tapped. Three static maps, keyed by each section's app unique key, are shared by every instance:
 * soft-referenced card images, the featured article for each section, and the children shown on
 * each card. The constructor rebuilds them only when at least one map is null, and the static
 * setters let callers supply the maps instead. getView draws a card from the cached image or
 * renders and caches a new one. A tap uses the featured article map to pass a featured id.
 */
package com.renravel.parenting.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.renravel.parenting.BlogsActivity;
import com.renravel.parenting.MainActivity;
import com.renravel.parenting.Parenting;
import com.renravel.parenting.StagesActivity;
import com.renravel.parenting.TwitterActivity;
import com.renravel.parenting.data.Child;
import com.renravel.parenting.data.DataHelper;
import com.renravel.parenting.utilities.GenericUtilities;
import com.renravel.woven.ContentItem;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Carousel adapter that pairs each section graphic with its featured article title
 * and the photos of the children in that stage, caching the generated images.
 */
public class CarouselAdapter extends ArrayAdapter<ContentItem> implements AdapterView.OnItemClickListener {

    private static final String TAG = "CarouselAdapter";
    private Context mContext;
    private static HashMap<String, SoftReference<Drawable>> mImageMap;
    private static HashMap<String, ContentItem> mTopArticleMap;
    private static HashMap<String, ArrayList<Child>> mChildMap;
    private LayoutInflater mInflater;
    private int mViewId;

    public CarouselAdapter(Context context, int viewId, ArrayList<ContentItem> objects) {
        super(context, viewId, objects);
        mInflater = LayoutInflater.from(context);
        mViewId = viewId;
        mContext = context;

        // Any null map triggers a rebuild of the image and child maps. When all three are set, the
        // constructor leaves them as they are, so a new section list does not refresh them.
        if (mImageMap == null || mTopArticleMap == null || mChildMap == null) {
            mImageMap = new HashMap<String, SoftReference<Drawable>>();

            // Featured articles are picked again only when the map is missing or isNewDayInYear
            // returns true. Otherwise the old map is kept and the loop skips filling it, so each
            // section keeps its pick.
            boolean populateTopArticles = (mTopArticleMap == null || Parenting.isNewDayInYear(context));
            if (populateTopArticles) {
                mTopArticleMap = new HashMap<String, ContentItem>();
            }

            mChildMap = new HashMap<String, ArrayList<Child>>();

            for (ContentItem temp : objects) {
                DataHelper dbHelper = DataHelper.getInstance(context);

                ContentItem featuredArticle = null;
                if (temp.getAppUniqueKey().equals("ProductRecalls")) {
                    // Product recalls always feature their first article
                    featuredArticle = dbHelper.getFirstArticleForSection(temp);
                } else {
                    featuredArticle = dbHelper.getRandomArticleForSection(temp);
                }

                if (populateTopArticles) {
                    mTopArticleMap.put(temp.getAppUniqueKey(), featuredArticle);
                }

                // Sections outside the photo stages get an empty list rather than null, so the
                // photo count loop in getView runs zero times for them.
                ArrayList<Child> children = new ArrayList<Child>();
                if (processPhotosForSection(temp)) {
                    children = dbHelper.selectChildrenByStageViaSectionItem(temp);
                }
                mChildMap.put(temp.getAppUniqueKey(), children);
            }
        }
    }

    /**
     * Each setter replaces a shared static map; passing null makes the next constructor rebuild
     * the maps.
     */
    public static void setImageCacheMap(HashMap<String, SoftReference<Drawable>> imageCacheMap) {
        mImageMap = imageCacheMap;
    }

    public static void setTopArticleCacheMap(HashMap<String, ContentItem> topArticleMap) {
        mTopArticleMap = topArticleMap;
    }

    public static void setChildCacheMap(HashMap<String, ArrayList<Child>> childMap) {
        mChildMap = childMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mViewId, null);
        }

        final ContentItem section = getItem(position);
        // A cache hit needs the soft reference to still hold its drawable; once the garbage
        // collector clears it, the card is rendered again.
        Drawable drawable = getCachedImage(section);
        if (drawable != null) {
            Log.d(TAG, "Using cached carousel image");
            convertView.setBackgroundDrawable(drawable);
        }
        else {
            Log.d(TAG, "Creating new carousel image");
            ArrayList<Child> children = mChildMap.get(section.getAppUniqueKey());

            // For the key FirstYear the name starts as firstyear_card_uncustomized and becomes
            // firstyear_card_customized when at least one child has a photo; only zero versus
            // nonzero photos matters.
            String backgroundAssetName = section.getAppUniqueKey().toLowerCase() + "_card_uncustomized";
            int photoCount = 0;
            for (Child child : children) {
                if (child.getPhoto() != null) {
                    photoCount ++;
                }
            }

            if (photoCount > 0) {
                backgroundAssetName = section.getAppUniqueKey().toLowerCase() + "_card_customized";
            }

            // getIdentifier resolves the name at run time and returns 0 when no such drawable
            // exists.
            int backgroundAssetId = mContext.getResources().getIdentifier(backgroundAssetName, "drawable", mContext.getPackageName());
            String articleTitle = null;
            // The title stays null when no featured article was found for the section.
            if (mTopArticleMap.get(section.getAppUniqueKey()) != null) {
                articleTitle = mTopArticleMap.get(section.getAppUniqueKey()).getTitle();
            }

            drawable = GenericUtilities.generateReflectedBitmapWithTextAndPhotos(mContext, backgroundAssetId, articleTitle, children);
            convertView.setBackgroundDrawable(drawable);
            setCachedImage(section, drawable);
        }

        return convertView;
    }

    private static Drawable getCachedImage(ContentItem section) {
        Drawable drawable = null;

        // Both a present key and a non-null reference are required before the reference is read.
        if (mImageMap.containsKey(section.getAppUniqueKey()) && (mImageMap.get(section.getAppUniqueKey()) != null)) {
            SoftReference<Drawable> ref = mImageMap.get(section.getAppUniqueKey());
            drawable = (ref == null) ? null : ref.get();
        }

        return drawable;
    }

    private static void setCachedImage(ContentItem section, Drawable drawable) {
        mImageMap.put(section.getAppUniqueKey(), new SoftReference<Drawable>(drawable));
    }

    /**
     * Whether the section's carousel card shows children's photos.
     */
    public static boolean processPhotosForSection(ContentItem section) {

        // True only for Pregnancy, FirstYear, SecondYear, EarlyYears and SchoolYears; every other
        // key, including ProductRecalls, Twitter and Blogs, gives false.
        return (section.getAppUniqueKey().equals("Pregnancy") ? true :
                (section.getAppUniqueKey().equals("FirstYear") ? true :
                    (section.getAppUniqueKey().equals("SecondYear") ? true :
                        (section.getAppUniqueKey().equals("EarlyYears") ? true :
                            (section.getAppUniqueKey().equals("SchoolYears") ? true : false)))));
    }

    private void launchSectionActivity(ContentItem selectedItem) {
        // Twitter opens only when isNetworkAvailableDialog returns true, and Blogs opens with no
        // extras. Every other section opens StagesActivity with its primary key.
        if (selectedItem.getAppUniqueKey().equals("Twitter")) {
            if (GenericUtilities.isNetworkAvailableDialog(mContext)) {
                Intent intent = new Intent(mContext, TwitterActivity.class);
                mContext.startActivity(intent);
            }
        } else if (selectedItem.getAppUniqueKey().equals("Blogs")) {
            Intent intent = new Intent(mContext, BlogsActivity.class);
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent(mContext, StagesActivity.class);
            intent.putExtra("INTENT_RQST_SECTION_ID", selectedItem.getPrimaryKey());

            // The featured id is sent only when the section has a featured article, which
            // StagesActivity reads as INTENT_RQST_FEATURED_ID.
            if (mTopArticleMap.get(selectedItem.getAppUniqueKey()) != null) {
                intent.putExtra("INTENT_RQST_FEATURED_ID", mTopArticleMap.get(selectedItem.getAppUniqueKey()).getPrimaryKey());
            }

            mContext.startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContentItem selectedItem = getItem(position);
        launchSectionActivity(selectedItem);
        // Saves the tapped list position rather than the section key, so the saved value depends
        // on the section order staying the same.
        MainActivity.setSavedSectionId(mContext, position);
    }
}
