package com.renravel.woven;

import android.view.View;

/**
 * An abstract view formatter
 *
 */
public interface ContentItemFormatter
{
	/**
	 * convertView may be a view that can be reused in place of a new one.
	 */
	abstract public View getView(View convertView, ContentItem item);
}
