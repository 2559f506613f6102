/*
 * Extends Formatter with the creation and styling of per-item summary rows.
 */
package com.renravel.woven;

import android.content.Context;
import android.view.View;

public interface GroupFormatter extends Formatter {
    View formatSummaryView(View view, ContentItem item);
    View createSummaryView(View view, Context context);
}
