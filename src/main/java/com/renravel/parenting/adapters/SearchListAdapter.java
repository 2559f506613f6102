/*
 * Feeds search results into a list view that mixes section title rows with article and reference
 * rows. Each row type is built from its own layout, chosen by the item's listItemType. The
 * constructor passes only the non-title items to ContentItemDetailActivity's shared article list.
 * As title rows are drawn they record their positions. Other rows then look up their enclosing
 * title and use its start position and result count to choose a rounded background for the first,
 * last, only or middle row. Tapping a non-title row opens DetailActivity with the item's key and
 * the search terms.
 */
package com.renravel.parenting.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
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
import com.renravel.parenting.data.SectionTitleContentItem;
import com.renravel.utilityviews.RemoteImageView;
import com.renravel.utilityviews.TextViewMultilineEllipse;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;
import com.renravel.woven.ContentItemDetailActivity;

import java.util.ArrayList;
import java.util.Date;

/**
 * Each item's listItemType must be 0, 1 or 2, the three row types reported by getViewTypeCount.
 * Items of type 2 must be SectionTitleContentItem instances, since they are cast when drawn.
 */
public class SearchListAdapter extends ArrayAdapter<ContentItem> implements AdapterView.OnItemClickListener{
    
    private static final String TAG = "StagesListAdapter";
    
    private Context mContext;
    private LayoutInflater mInflator;
    private int mResourceId;
    /**
     * Holds the titles seen so far, sorted by start position. setBackground searches only this
     * list, so a row is matched only against titles whose rows have already been drawn.
     */
    private ArrayList<SectionTitleContentItem> mSectionTitleContentItems;
    /**
     * Passed unchanged to the detail screen on each tap.
     */
    private String mSearchTerms;
    
    public SearchListAdapter(Context context, int viewResourceId, ArrayList<ContentItem> objects, String searchTerms) {
        super(context, viewResourceId, objects);
        
        this.mContext = context;
        this.mResourceId = viewResourceId;
        this.mInflator = LayoutInflater.from(mContext);
        this.mSearchTerms = searchTerms;
        
        // Title rows are left out of the list handed to the detail screen; the other items keep
        // their result order.
        ArrayList<ContentItem> items = new ArrayList<ContentItem>();
        for(ContentItem temp: objects){
            if(!(temp instanceof SectionTitleContentItem)){
                items.add(temp);
            }
                
        }
        
        ContentItemDetailActivity.setArticleList(items);
        // This list fills lazily as title rows are drawn in getView, each title once and in order
        // of position.
        mSectionTitleContentItems = new ArrayList<SectionTitleContentItem>();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        
        ContentItem thisItem = getItem(position);
        
        // DEVELOPER NOTE : Different layouts for these and set background as applicable
        if(convertView == null){
            switch(getItemViewType(position)){
            case 0:
                convertView = mInflator.inflate(mResourceId, null);
                break;
            case 1:
                convertView = mInflator.inflate(R.layout.stages_row_ref, null);
                break;
            case 2:
                convertView = mInflator.inflate(R.layout.search_row_title, null);
                break;
            default:
                // Any listItemType outside 0 to 2 throws here rather than binding the wrong
                // layout.
                throw new RuntimeException("Unknown item view type");
            }   
        }
        
        View view;
        
        // Binding runs on every call, for new and recycled views alike, so each builder must reset
        // every view it touches.
        switch(getItemViewType(position)){
        case 0:
            view = buildContentItemView(convertView, thisItem, position);
            break;
        case 1:
            view = buildReferenceContentItemView(convertView, thisItem, position);
            break;
        case 2:
            view = buildSectionContentItemView(thisItem, convertView, position);
            break;
        default:
            throw new RuntimeException("Unknown item view type");
        }
        return view;
    }
    
    private View buildSectionContentItemView(ContentItem thisItem, View convertView, int position) {
        ((SectionTitleContentItem) thisItem).setStartPosition(position);
        if (!mSectionTitleContentItems.contains(thisItem)) {
            // Inserts before the first title whose start is not below this one, which keeps the
            // list sorted. For example, starts [0, 8] plus a title drawn at 4 give [0, 4, 8].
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

    private View buildReferenceContentItemView(View convertView, ContentItem thisItem, int position) {
        // Needs the enclosing title, which comes only from titles already recorded by
        // buildSectionContentItemView.
        setBackground(convertView, position);
        
        TextViewMultilineEllipse title = (TextViewMultilineEllipse) convertView.findViewById(R.id.title);
        title.setText(thisItem.getTitle());
        
        RemoteImageView thumb = (RemoteImageView) convertView.findViewById(R.id.thumb);
        
        // A remote URL wins over embedded icon bytes, and with neither the thumbnail is hidden.
        // Every branch sets visibility because a recycled view may still carry the other state.
        if (thisItem.getIconUrl() != null) {
            thumb.loadWithImageAtUrl(thisItem.getIconUrl());
            thumb.setVisibility(View.VISIBLE);
        } else if (thisItem.getIconData() != null) { 
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 decodes at half width and half height, a quarter of the pixels, using
            // a 16 KB scratch buffer.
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
    

    private View buildContentItemView(View convertView, ContentItem thisItem, int position) {
        setBackground(convertView, position);
        
        TextViewMultilineEllipse titleView = (TextViewMultilineEllipse) convertView.findViewById(R.id.title);
        TextView date = (TextView) convertView.findViewById(R.id.date);
        RemoteImageView thumb = (RemoteImageView) convertView.findViewById(R.id.thumb);
        String title = thisItem.getTitle();
        
        titleView.setText(title);
        
        
        ContentItemDetail detail = DataHelper.getInstance(mContext).getDetailByContentItem(thisItem);
        
        // Rows with no stored detail show the fixed text "Recently" instead of a date.
        if(detail != null) {
            // time is read as seconds since the epoch. Multiplying by 1000L gives milliseconds in
            // long arithmetic, as Date expects.
            date.setText(Parenting.ARTICLE_DATE_FORMAT.format(new Date(detail.time * 1000L)));
        } else {
            date.setText("Recently");
        }
        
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
    
    @Override
    public int getViewTypeCount(){
        // Must exceed the largest listItemType, since the list view keeps one recycle bin per
        // value returned by getItemViewType.
        return 3;
    }
    
    @Override
    public int getItemViewType(int position){
        ContentItem item = getItem(position);
        
        return item.listItemType;
    }
    
    // Finds the section title whose range of rows contains the given position
    private SectionTitleContentItem getSectionTitleContentItem(int position) {
        for (int i = 0; i < mSectionTitleContentItems.size(); i++) {
            // With titles starting at 0 and 5, position 3 returns the first title, because the
            // next start (5) is beyond 3. Position 7 skips to the second title, which is last and
            // so is returned. A position before every start falls through to the first title.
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
        
        // A title with no results leaves the background as the layout or recycled view had it.
        // With a title at 4 and three results, row 5 gets the rounded top, row 6 none and row 7
        // the rounded bottom. A single result at row 5 is rounded on all sides.
        if(titleItem.getResultCount() >= 1){
            if (titleItem.getResultCount() == 1 && position == titleItem.getStartPosition() + 1) {
                view.setBackgroundResource(R.drawable.bg_rounded_all); 
            } else if (position == titleItem.getStartPosition() + 1) {
                view.setBackgroundResource(R.drawable.bg_rounded_top);
            } else if (position == titleItem.getResultCount() + titleItem.getStartPosition()) {
                view.setBackgroundResource(R.drawable.bg_rounded_bottom);
            } else {
                view.setBackgroundResource(R.drawable.bg_rounded_none);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContentItem clickedItem = getItem(position);

        // Title rows ignore taps.
        if (!(clickedItem instanceof SectionTitleContentItem)) {
            Intent intent = new Intent(mContext, DetailActivity.class);
            intent.putExtra("EXTRA_ARTICLE_ID", clickedItem.getPrimaryKey());
            // Every result carries the fixed section key "Search", with the search terms alongside
            // it.
            intent.putExtra("sectionKey", "Search");
            intent.putExtra("EXTRA_SEARCH_TERM", mSearchTerms);

            mContext.startActivity(intent);
        }

    }

}
