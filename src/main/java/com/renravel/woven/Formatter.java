/*
 * Contract for named formatters that style a view from a content item.
 */
package com.renravel.woven;

import android.view.View;

import java.util.HashMap;

public interface Formatter {
    String getName();
    String getOriginalType();
    View formatView(View view, ContentItem item);
    HashMap<String,Object> getData();
}
