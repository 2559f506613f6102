/*
 * Declares what a list model over ContentItems must supply: adapter-style count, view types and
 * enabled state per position, plus the article list and its root item.
 */
package com.renravel.woven;

import java.util.ArrayList;

/**
 * An interface for models that read ContentItems
 */
public interface ContentItemDataSource
{
	public abstract int getCount();

	public abstract int getItemViewType(int position);

	public abstract int getViewTypeCount();

	public abstract boolean areAllItemsEnabled();
	
	public abstract boolean isEnabled(int position);

	public abstract ArrayList<ContentItem> getArticles();
	
	public abstract ContentItem getRoot();

}
