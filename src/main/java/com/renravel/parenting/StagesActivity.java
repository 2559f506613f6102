/*
 * Lists the articles under one section, named by the INTENT_RQST_SECTION_ID extra. The section's
 * child items come from DataHelper. If the section has none, it is swapped for its reference form
 * and the list is built from reference items, together with an optional featured item from
 * INTENT_RQST_FEATURED_ID. The same list is stored on ContentItemDetailActivity before the adapter
 * is made, and the row layout depends on whether the section is a reference item. On first
 * creation only, an Airmail extra can forward straight to a product recall article.
 */
package com.renravel.parenting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.renravel.parenting.adapters.StagesListAdapter;
import com.renravel.parenting.data.DataHelper;
import com.renravel.parenting.data.ReferenceContentItem;
import com.renravel.parenting.utilities.ViewHelper;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetailActivity;

import java.util.ArrayList;

/**
 * View for a list of articles from a particular stage/type
 */
public class StagesActivity extends BaseParentingActivity {

    @SuppressWarnings("unused")
    private static final String TAG = "StagesActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stages);

        if (checkForUpdateFromDeath()) return;

        // getSectionContentItem throws when the intent lacks the section extra, so this screen
        // cannot open without one.
        ContentItem sectionItem = getSectionContentItem();

        sectionName = sectionItem.getAppUniqueKey();

        // initListView may replace its local section with the reference form, but the overlay and
        // search button below still receive the original section item.
        initListView(sectionItem);
        ViewHelper.initOverlay(this, this, sectionItem);
        initSearchButton(this, sectionItem);

        // Runs after the list is built, so this screen stays under any recall article it opens;
        // a screen recreated from saved state has opened it already.
        if (savedInstanceState == null) interceptAirmailMessage();
    }

    /**
     * Attempts to read an Airmail message and forwards it to the matching
     * product recall article. Does nothing if no message.
     */
    private void interceptAirmailMessage() {

        // Both UA_EXTRA and UA_MESSAGE must be present. UA_EXTRA holds a source URL that is
        // lowercased and trimmed before the lookup, so " ABC " is looked up as "abc".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("UA_EXTRA") && extras.containsKey("UA_MESSAGE")) {

                Intent intent = new Intent(getApplication(), DetailActivity.class);
                // If a DetailActivity is already in the task's back stack, the activities above it
                // are finished and it is brought forward instead of being stacked again.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // we need both section and article
                ContentItem section = DataHelper.getInstance(this).getContentItemBySection("ProductRecalls");
                ContentItem recall = DataHelper.getInstance(this).getContentItemBySourceUrl(extras.getString("UA_EXTRA").toLowerCase().trim());

                // Both lookups must succeed; otherwise the miss is only logged and the user stays
                // on this list.
                if (section != null && recall != null) {
                    intent.putExtra("EXTRA_ARTICLE_ID", recall.getPrimaryKey());
                    intent.putExtra("sectionKey", section.getAppUniqueKey());

                    this.startActivity(intent);
                } else {
                    Log.d(TAG, "Unable to locate requested product recall: [" + extras.getString("UA_EXTRA").toLowerCase().trim() + "]");
                }
            }
        }
    }

    /**
     * The listener captures the section passed in, so each search is scoped by that section's
     * primary key.
     */
    private void initSearchButton(final Context context, final ContentItem contentItem) {
            ImageButton button = (ImageButton)findViewById(R.id.searchButton);
            button.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, SearchActivity.class);
                    intent.putExtra("INTENT_RQST_SECTION_ID", contentItem.getPrimaryKey());
                    context.startActivity(intent);
                }
            });
        
    }

    private void initListView(ContentItem sectionItem) {

        ArrayList<ContentItem> articles = DataHelper.getInstance(this).getContentItemsByParent(sectionItem);

        // An empty child list means the section holds reference content. The section is replaced
        // by its reference form, which also makes getRowLayoutId below choose stages_row_ref.
        if (articles.size() < 1) {
            sectionItem = DataHelper.getInstance(this).getReferenceContentItemBySection(sectionItem);
            // getFeaturedContentItem returns null when no featured extra was sent, and that null
            // is passed in as is.
            articles    = DataHelper.getInstance(this).getReferenceContentItemsByParent(sectionItem, getFeaturedContentItem());
        }

        // Stored statically before the adapter is built, so the detail screen receives the same
        // list that backs these rows.
        ContentItemDetailActivity.setArticleList(articles);

        StagesListAdapter adapter = new StagesListAdapter(this, getRowLayoutId(sectionItem), articles);

        ListView listView = (ListView)findViewById(R.id.stagesList);
        // The adapter also serves as the row click listener.
        listView.setOnItemClickListener(adapter);
        // Header and footer views are added before setAdapter so the ListView can wrap the adapter
        // to account for them.
        initHeaderForListView(listView);
        initFooterForListView(listView);

        listView.setAdapter(adapter);

        // With customized articles on, the list scrolls so the row at the adapter's reported
        // position sits at the top edge, offset 0.
        if (Parenting.isCustomizeArticles(this)) {
            listView.setSelectionFromTop(adapter.getViewPosition(), 0);
        }
    }

    /**
     * Adds nothing; the list has no header view.
     */
    private void initHeaderForListView(ListView listView) {
    }

    private void initFooterForListView(ListView listView) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The faux row is a footer, not one of the articles. Inflating it with a null parent means
        // its root layout params are not taken from the ListView.
        View footer = inflater.inflate(R.layout.stages_row_faux, null);
        listView.addFooterView(footer);
    }

    private ContentItem getSectionContentItem() {
        ContentItem sectionItem = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("INTENT_RQST_SECTION_ID")) {
            int sectionKey = extras.getInt("INTENT_RQST_SECTION_ID");
            sectionItem = DataHelper.getInstance(this).getContentItemByKey(sectionKey);
        } else {
            throw new RuntimeException("Missing section key; unable to start activity");
        }

        return sectionItem;
    }

    /**
     * Returns null when the featured extra is absent or has no matching reference item.
     */
    private ContentItem getFeaturedContentItem() {
        ContentItem featuredItem = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("INTENT_RQST_FEATURED_ID")) {
            int featuredKey = extras.getInt("INTENT_RQST_FEATURED_ID");
            featuredItem = DataHelper.getInstance(this).getReferenceContentItemByKey(featuredKey);
        }

        return featuredItem;
    }

    private int getRowLayoutId(ContentItem sectionItem) {
        // The -1 start value is always overwritten by one of the two branches below.
        int layoutId = -1;

        if (sectionItem instanceof ReferenceContentItem) {
            layoutId = R.layout.stages_row_ref;
        } else {
            layoutId = R.layout.stages_row_recent;
        }

        return layoutId;
    }
}
