/*
 * Cursor-built content item marked with list item type 1; ReferenceArticleFormatter accepts only
 * this type.
 */
package com.renravel.parenting.data;

import android.database.sqlite.SQLiteCursor;

import com.renravel.woven.ContentItem;

public class ReferenceContentItem extends ContentItem {

	ReferenceContentItem(SQLiteCursor cursor) {
		super(cursor);
		listItemType = 1;
	}
}
