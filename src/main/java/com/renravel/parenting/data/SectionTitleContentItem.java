/*
 * A heading row in a result list that carries its own title, a match count and position values,
 * with list item type 2 marking it apart from item rows.
 */
package com.renravel.parenting.data;

import com.renravel.woven.ContentItem;

public class SectionTitleContentItem extends ContentItem {

    private String mTitle;
    /**
     * Stays 0 until setResultCount; SearchTask sets it to the number of items that follow the
     * heading.
     */
    private int mResultCount = 0;
    /**
     * Plain stored values: the start position is 0 and the flag false until set.
     */
    private int mStartPosition;
    private boolean mCustomizedPosition;

    private static final String TAG = "SectionTitleContentItem";
    
    public SectionTitleContentItem(String title) {
        super();
        mTitle = title;
        listItemType = 2;
    }

    /**
     * Returns the heading text given to the constructor instead of the superclass title.
     */
    @Override
    public String getTitle() {
        return mTitle;
    }

    public void setResultCount(int resultCount) {
        mResultCount = resultCount;
    }
    
    public int getResultCount() {
        return mResultCount;
    }

    public void setStartPosition(int startPosition) {
        mStartPosition = startPosition;
    }

    public int getStartPosition() {
        return mStartPosition;
    }

    public void setCustomizedPosition(boolean customizedPosition) {
        mCustomizedPosition = customizedPosition;
    }

    public boolean isCustomizedPosition() {
        return mCustomizedPosition;
    }
}
