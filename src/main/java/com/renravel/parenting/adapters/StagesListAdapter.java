/*
 * Lists stage content as section titles followed by article, reference and featured reference
 * rows, each built from its own layout. The constructor hands the non-title items to
 * ContentItemDetailActivity's shared article list. It also notes whether a featured article title
 * exists and remembers a customised view position. Title rows record their positions as they are
 * drawn. Other rows find their enclosing title, or a title-less item spanning the whole list when
 * none is recorded yet, and use it to pick a rounded background. Featured rows also show an author
 * parsed from the item's HTML, and a tap opens DetailActivity with the article key and its
 * parent's key.
 */
package com.renravel.parenting.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renravel.parenting.DetailActivity;
import com.renravel.parenting.Parenting;
import com.renravel.parenting.R;
import com.renravel.parenting.data.DataHelper;
import com.renravel.parenting.data.ReferenceContentItem;
import com.renravel.parenting.data.SectionTitleContentItem;
import com.renravel.utilityviews.RemoteImageView;
import com.renravel.utilityviews.TextViewMultilineEllipse;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;
import com.renravel.woven.ContentItemDetailActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has four row types: listItemType 0 to 2 as stored on each item, plus type 3 for a featured
 * reference row, which getItemViewType assigns itself.
 */
public class StagesListAdapter extends ArrayAdapter<ContentItem> implements AdapterView.OnItemClickListener {

    private static final String TAG = "StagesListAdapter";
    /**
     * DOTALL lets the author span line breaks. The leading greedy .* skips to the last <p><i> in
     * the fragment, where the author closes it, and the reluctant (.*?) stops at its </i></p>.
     */
    private static final Pattern AUTHOR_PATTERN = Pattern.compile(".*<p><i>(.*?)</i></p>", Pattern.DOTALL);

    private Context mContext;
    private LayoutInflater mInflator;
    private int mResourceId;
    /**
     * Holds the titles seen so far, sorted by start position. While it is empty, setBackground
     * treats the whole list as one section.
     */
    private ArrayList<SectionTitleContentItem> mSectionTitleContentItems;
    private ArrayList<ContentItem> mArticles;
    /**
     * Index of the last customised-position title found beyond index 0 in the constructor,
     * otherwise 0. Outside the constructor it is only set and read through the accessors.
     */
    private int mViewPosition = 0;
    /**
     * Set when any title's text equals the featured_article string. It enables the featured layout
     * for row 1.
     */
    private boolean mHasFeaturedArticle = false;

    public StagesListAdapter(Context context, int viewResourceId, ArrayList<ContentItem> objects) {
        super(context, viewResourceId, objects);

        this.mContext = context;
        this.mResourceId = viewResourceId;
        this.mInflator = LayoutInflater.from(mContext);

        ArrayList<ContentItem> items = new ArrayList<ContentItem>();
        for (int i = 0, listSize = objects.size(); i < listSize; i++) {
            ContentItem temp = objects.get(i);
            if (!(temp instanceof SectionTitleContentItem)) {
                items.add(temp);
            } else {
                // A customised title at index 0 is ignored, so mViewPosition stays 0 unless a
                // later one exists. When there are several, the last one wins.
                if (((SectionTitleContentItem) temp).isCustomizedPosition()) {
                    if (i > 0) {
                        mViewPosition = i;
                    }
                }
                
                // The title must match the localised featured_article resource text exactly.
                if (temp.getTitle().equals(context.getString(R.string.featured_article))) {
                    mHasFeaturedArticle = true;
                }
            }
        }

        // Only non-title items are handed to the detail screen's article list, here and again on
        // each tap, since a search started from this screen replaces that list.
        mArticles = items;
        ContentItemDetailActivity.setArticleList(items);
        mSectionTitleContentItems = new ArrayList<SectionTitleContentItem>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ContentItem thisItem = getItem(position);
        // Views are inflated only when none is recycled. The four types from getViewTypeCount keep
        // each recycled view paired with its own layout.
        if (convertView == null) {
            switch (getItemViewType(position)) {
                case 0:
                    convertView = mInflator.inflate(mResourceId, null);
                    break;
                case 1:
                    convertView = mInflator.inflate(R.layout.stages_row_ref, null);
                    break;
                case 2:
                    convertView = mInflator.inflate(R.layout.search_row_title, null);
                    break;
                case 3:
                    convertView = mInflator.inflate(R.layout.stages_row_ref_featured, null);
                    break;
                default:
                    // Any type outside 0 to 3 throws.
                    throw new RuntimeException("Unknown item view type");
            }
        }

        View view;

        switch (getItemViewType(position)) {
            case 0:
                view = buildContentItemView(convertView, thisItem, position);
                break;
            case 1:
                view = buildReferenceContentItemView(convertView, thisItem, position);
                break;
            case 2:
                view = buildSectionContentItemView(thisItem, convertView, position);
                break;
            case 3:
                view = buildFeaturedReferenceContentItemView(convertView, thisItem, position);
                break;
            default:
                throw new RuntimeException("Unknown item view type");
        }

        return view;
    }

    private View buildFeaturedReferenceContentItemView(View convertView, ContentItem thisItem, int position) {
        // The author is set first. The shared reference binding then fills the background, title
        // and thumbnail, using the same title and thumb ids in the featured layout.
        setAuthorText(thisItem, convertView);

        return buildReferenceContentItemView(convertView, thisItem, position);
    }

    private View buildContentItemView(View convertView, ContentItem thisItem, int position) {
        setBackground(convertView, position);
        
        TextViewMultilineEllipse titleView = (TextViewMultilineEllipse) convertView.findViewById(R.id.title);
        TextView date = (TextView) convertView.findViewById(R.id.date);
        RemoteImageView thumb = (RemoteImageView) convertView.findViewById(R.id.thumb);
        String title = thisItem.getTitle();
        
        titleView.setText(title);
        ContentItemDetail detail = DataHelper.getInstance(mContext).getDetailByContentItem(thisItem);
        
        Log.d(TAG, "This item: " + thisItem.getPrimaryKey());
        Log.d(TAG, "This item detail: " + detail.pk);
        
        // detail.time is taken as seconds. Multiplying by 1000L gives milliseconds as a long for
        // Date.
        date.setText(Parenting.ARTICLE_DATE_FORMAT.format(new Date(detail.time * 1000L)));    

        // A URL takes precedence over embedded bytes, and with neither the thumbnail is hidden.
        // Visibility is set in each branch because the view may be recycled.
        if (thisItem.getIconUrl() != null) {
            thumb.loadWithImageAtUrl(thisItem.getIconUrl());
            thumb.setVisibility(View.VISIBLE);
        } else if (thisItem.getIconData() != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTempStorage = new byte[16 * 1024];
            // Decodes at half width and half height to save memory, using a 16 KB scratch buffer.
            options.inSampleSize = 2;
            thumb.setImageBitmap(BitmapFactory.decodeByteArray(thisItem.getIconData(), 0,
                    thisItem.getIconData().length, options));
            thumb.setVisibility(View.VISIBLE);
        } else {
            thumb.setVisibility(View.GONE);
        }

        return convertView;
    }

    private View buildReferenceContentItemView(View convertView, ContentItem thisItem, int position) {
        setBackground(convertView, position);

        TextViewMultilineEllipse title = (TextViewMultilineEllipse) convertView.findViewById(R.id.title);
        title.setText(thisItem.getTitle());

        RemoteImageView thumb = (RemoteImageView) convertView.findViewById(R.id.thumb);

        // Same precedence as above: URL, then embedded bytes, else the thumbnail is hidden.
        if (thisItem.getIconUrl() != null) {
            thumb.loadWithImageAtUrl(thisItem.getIconUrl());
            thumb.setVisibility(View.VISIBLE);
        } else if (thisItem.getIconData() != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTempStorage = new byte[16 * 1024];
            options.inSampleSize = 2;
            thumb.setImageBitmap(BitmapFactory.decodeByteArray(thisItem.getIconData(), 0,
                    thisItem.getIconData().length, options));
            thumb.setVisibility(View.VISIBLE);
        } else {
            thumb.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Records this title's position for later background lookups. Each title is kept once, in
     * order of position, however often its row is redrawn.
     */
    private View buildSectionContentItemView(ContentItem thisItem, View convertView, int position) {
        ((SectionTitleContentItem) thisItem).setStartPosition(position);
        if (!mSectionTitleContentItems.contains(thisItem)) {
            // For example, recorded starts [0, 9] plus a title drawn at 5 give [0, 5, 9].
            int index = 0;
            while (index < mSectionTitleContentItems.size()
                    && mSectionTitleContentItems.get(index).getStartPosition() < position) {
                index++;
            }
            mSectionTitleContentItems.add(index, (SectionTitleContentItem) thisItem);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);

        title.setText(thisItem.getTitle());

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Covers listItemType values 0 to 2 plus the featured type 3.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        ContentItem item = getItem(position);

        // Only row 1 can be featured. It must be a reference item, and a featured_article title
        // must have been found in the constructor, for example the featured title at row 0 with
        // its reference at row 1.
        if (item instanceof ReferenceContentItem && position == 1 && mHasFeaturedArticle) {
            return 3;
        } else {
            return item.listItemType;
        }
    }

    private void setAuthorText(ContentItem thisItem, View view) {
        TextView authorView = (TextView) view.findViewById(R.id.author);

        // The author comes from the reference detail's HTML fragment, read from its last
        // <p><i>…</i></p> block.
        String rawText = DataHelper.getInstance(mContext).getReferenceDetailByContentItem(thisItem).htmlFragment;
        String author;
        Matcher matcher = AUTHOR_PATTERN.matcher(rawText);
        // group() throws IllegalStateException below when nothing was found
        matcher.find();
        try {
            // by_author is a format string that takes the name as its argument.
            author = String.format(mContext.getString(R.string.by_author), matcher.group(1));
            author.replace("By ", "");
        } catch (IllegalStateException e) {
            // With no match, the default_author string fills the same format.
            author = String
                    .format(mContext.getString(R.string.by_author), mContext.getString(R.string.default_author));
        }

        authorView.setText(author);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContentItem clickedItem = getItem(position);

        // Title rows ignore taps.
        if (!(clickedItem instanceof SectionTitleContentItem)) {
            ContentItem parentItem;
            // Reference items and regular items find their parent through different lookups. The
            // parent's app-unique key becomes the section key for the detail screen.
            if (clickedItem instanceof ReferenceContentItem) {
                parentItem = DataHelper.getInstance(mContext).getReferenceParentContentItemByChild(clickedItem);
            } else {
                parentItem = DataHelper.getInstance(mContext).getParentContentItemByChild(clickedItem);
            }

            ContentItemDetailActivity.setArticleList(mArticles);
            Intent intent = new Intent(mContext, DetailActivity.class);
            intent.putExtra("EXTRA_ARTICLE_ID", clickedItem.getPrimaryKey());
            intent.putExtra("sectionKey", parentItem.getAppUniqueKey());

            mContext.startActivity(intent);
        }

    }

    // Finds the section title whose range of rows contains the given position,
    // or a title-less placeholder covering the whole list when there are no titles
    private SectionTitleContentItem getSectionTitleContentItem(int position) {
        if (mSectionTitleContentItems.size() < 1) {
            SectionTitleContentItem fauxItem = new SectionTitleContentItem(null);
            // A new title-less item is built on each call while no title has been drawn. Its null
            // title tells setBackground to count rows from 0, and its count covers every row,
            // titles included.
            fauxItem.setResultCount(getCount());
            fauxItem.setStartPosition(0);
            return fauxItem;
        }

        for (int i = 0; i < mSectionTitleContentItems.size(); i++) {
            // With titles at 0 and 6, position 4 returns the first title because the next start
            // (6) is beyond 4. Position 8 reaches the second title, which is last and so is
            // returned. A position before every start falls through to the first title.
            if (position < mSectionTitleContentItems.get(i).getStartPosition()) {
                if ((i - 1) > -1) {
                    return mSectionTitleContentItems.get(i - 1);
                }
            } else if (position >= mSectionTitleContentItems.get(i).getStartPosition()) {
                if ((i + 1) < mSectionTitleContentItems.size()) {
                    if (position >= mSectionTitleContentItems.get(i + 1).getStartPosition()) {
                        continue;
                    } else {
                        return mSectionTitleContentItems.get(i);
                    }
                } else {
                    return mSectionTitleContentItems.get(i);
                }
            }
        }
        return mSectionTitleContentItems.get(0);
    }
    
    private void setBackground(View view, int position) {

        SectionTitleContentItem titleItem = getSectionTitleContentItem(position);
        
        // A section with no results leaves the background unchanged.
        if (titleItem.getResultCount() >= 1) {
            // In a real section the first result sits one row below the title and the last at
            // start + count. Without a title, results run from the start to start + count − 1. For
            // example, with no titles and 4 rows, row 0 gets the top, row 3 the bottom and rows 1
            // and 2 none. A title at 2 with 2 results gives row 3 the top and row 4 the bottom.
            int articleStart = 1;
            int articleEnd = 0;
            
            // if titleItem.getTitle() == null, titleItem is not a real titleItem
            if (titleItem.getTitle() == null) {
                articleStart = 0;
                articleEnd = -1;
            }
            
            if (titleItem.getResultCount() == 1 && position == titleItem.getStartPosition() + articleStart) {
                view.setBackgroundResource(R.drawable.bg_rounded_all); 
                
            // DEVELOPER NOTE : results start 1 when a title exists, but 0 when it doesn't, thus the articleStart
            } else if (position == titleItem.getStartPosition() + articleStart) {
                view.setBackgroundResource(R.drawable.bg_rounded_top);
            
            // DEVELOPER NOTE : results are 0 indexed when a title exists, but 1 indexed when it doesn't, thus the articleEnd
            } else if (position == titleItem.getResultCount() + titleItem.getStartPosition() + articleEnd) {
                view.setBackgroundResource(R.drawable.bg_rounded_bottom);
            } else {
                view.setBackgroundResource(R.drawable.bg_rounded_none);
            }
        }
    }
    
    /**
     * Lets callers replace the position found in the constructor. The adapter does not read it
     * when drawing rows.
     */
    public void setViewPosition(int viewPosition) {
        this.mViewPosition = viewPosition;
    }
    
    public int getViewPosition() {
        return mViewPosition;
    }

}
