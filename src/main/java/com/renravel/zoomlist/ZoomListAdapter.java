package com.renravel.zoomlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renravel.adslib.R;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDataSource;
import com.renravel.woven.GroupFormatter;

/**
 * <b>File:</b> ZoomListAdapter.java<br/>
 *
 * A <code>ZoomListAdapter</code> object is a simple implementation of BaseAdapter that
 * will create summary views for each <code>ContentItem</code> object in the <code>ContentItemDataSource</code>
 * object for this <code>ZoomListAdapter</code>.  To determine how each summary view appears the
 * <code>GroupFormatter</code> is used, which will provide instructions on how to create and format
 * a summary view.
 */
public class ZoomListAdapter extends BaseAdapter {

  private ContentItemDataSource dataSource;
  private GroupFormatter formatter;

  /**
   * Both collaborators are stored as given and never replaced; every adapter callback delegates to
   * them, so neither may be null when the list first queries the adapter.
   */
  public ZoomListAdapter(ContentItemDataSource dataSource, GroupFormatter formatter) {
    this.dataSource = dataSource;
    this.formatter = formatter;
  }

  @Override
  public int getCount() {
    return this.dataSource.getCount();
  }

  @Override
  public long getItemId(int position) {
    // The row id is the item's primary key, so ids stay tied to content rather than to list
    // position.
    return this.dataSource.getArticles().get(position).getPrimaryKey();
  }

  @Override
  public Object getItem(int position) {
    return this.dataSource.getArticles().get(position);
  }

  @Override
  public int getViewTypeCount() {
    // The ListView recycles rows by view type, so the data source must keep this count and
    // getItemViewType consistent or recycled rows may be handed to the wrong formatter.
    return this.dataSource.getViewTypeCount();
  }

  @Override
  public int getItemViewType(int position) {
    return this.dataSource.getItemViewType(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ContentItem contentItem = (ContentItem) getItem(position);

    if (convertView == null) {
      // The formatter is asked only when there is no recycled row; a returned null falls through
      // to the standard layout below.
      convertView = this.formatter.createSummaryView(convertView, parent.getContext());
    }

    // Fall back to the standard cell layout when the formatter provides no view
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflating with a null parent means the cell's root layout parameters from the XML are not
      // applied.
      convertView = inflater.inflate(R.layout.standard_table_view_cell, null);
    }

    return this.formatter.formatSummaryView(convertView, contentItem);
  }

  @Override
  public boolean areAllItemsEnabled() {
    return this.dataSource.areAllItemsEnabled();
  }

  @Override
  public boolean isEnabled(int position) {
    return this.dataSource.isEnabled(position);
  }

  /*
   PUBLIC METHODS
  */
  public ContentItemDataSource getDataSource() {
    return this.dataSource;
  }
}
