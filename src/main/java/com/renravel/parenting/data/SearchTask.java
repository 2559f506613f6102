/*
 * Runs a search off the UI thread and returns a flat list in which each heading item is followed
 * by its matching items. onPostExecute hands the list to the listener on the UI thread. When the
 * section item's key is "Blogs", every child blog of that section is searched under its own
 * heading. Otherwise recent articles and then reference articles are searched within the section.
 * A group with no matches gets no heading, so an empty list means nothing matched.
 */
package com.renravel.parenting.data;

import android.content.Context;
import android.os.AsyncTask;

import com.renravel.parenting.R;
import com.renravel.woven.ContentItem;

import java.util.ArrayList;

public class SearchTask extends AsyncTask<Void, Void, ArrayList<ContentItem>> {

    /**
     * May be null, which sends the search down the recent-and-reference path with a null section.
     */
    private ContentItem mSectionItem;
    private Context mContext;
    private String mSearchTerm;
    private SearchTaskListener mListener;

    private static final String TAG = "SearchTask";

    public SearchTask(Context context, String searchTerm, ContentItem sectionItem, SearchTaskListener listener) {
        mContext = context;
        mSearchTerm = searchTerm;
        mSectionItem = sectionItem;
        mListener = listener;
    }

    @Override
    protected ArrayList<ContentItem> doInBackground(Void... v) {
        ArrayList<ContentItem> results = new ArrayList<ContentItem>();
        // The null check must come before getAppUniqueKey; the key match is case-sensitive.
        if (mSectionItem != null && mSectionItem.getAppUniqueKey().equals("Blogs")) {
            searchBlogsTopLevel(results);
        }
        else {
            searchRecentAndReferenceArticles(results);
        }
        return results;
    }

    /**
     * Headings follow the order in which getContentItemsByParent returns the blogs, and each
     * heading's count equals the number of items placed after it.
     */
    private void searchBlogsTopLevel(ArrayList<ContentItem> results) {
        ArrayList<ContentItem> blogs = DataHelper.getInstance(mContext).getContentItemsByParent(mSectionItem);

        for (ContentItem blog : blogs) {
            ArrayList<ContentItem> recentContentItems = DataHelper.getInstance(mContext).getContentItemsBySearchTermUnified(mSearchTerm, blog);

            if (recentContentItems.size() > 0) {
                String blogTitle = blog.getTitle();
                SectionTitleContentItem blogHeading = new SectionTitleContentItem(blogTitle);
                blogHeading.setResultCount(recentContentItems.size());
                results.add(blogHeading);
                results.addAll(recentContentItems);
            }
        }
    }

    private 
    void searchRecentAndReferenceArticles(ArrayList<ContentItem> results) {
        // Recent matches always come before reference matches in the list.
        ArrayList<ContentItem> recentContentItems = DataHelper.getInstance(mContext).getContentItemsBySearchTermUnified(mSearchTerm, mSectionItem);

        if (recentContentItems.size() > 0) {
            String recentTitle = mContext.getResources().getString(R.string.recent_articles);
            SectionTitleContentItem recent = new SectionTitleContentItem(recentTitle);
            recent.setResultCount(recentContentItems.size());
            results.add(recent);
            results.addAll(recentContentItems);
        }

        ArrayList<ContentItem> referenceContentItems = DataHelper.getInstance(mContext).getReferenceContentItemsBySearchTermUnified(mSearchTerm, mSectionItem);

        if (referenceContentItems.size() > 0) {
            String referenceTitle = mContext.getResources().getString(R.string.reference);
            SectionTitleContentItem reference = new SectionTitleContentItem(referenceTitle);
            reference.setResultCount(referenceContentItems.size());
            results.add(reference);
            results.addAll(referenceContentItems);
        }
    }

    /**
     * Runs on the UI thread; the listener must not be null.
     */
    @Override
    protected void onPostExecute(ArrayList<ContentItem> result) {
        mListener.searchComplete(result);
    }

    public interface SearchTaskListener {
        public void searchComplete(ArrayList<ContentItem> result);
    }
}
