package com.renravel.parenting.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.parenting.Parenting;
import com.renravel.woven.BasicArticleFormatter;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

public class RecentArticleFormatter extends BasicArticleFormatter {

    public RecentArticleFormatter(DatabaseManager mgr) {
        super(mgr);
    }

    @Override
    public View formatView(final View view, final ContentItem item) {
        // The view must be a WebView whose context is an Activity, since both casts below depend
        // on it.
        if (item instanceof ReferenceContentItem) {
            throw new RuntimeException("You should not be sending RefereceContentItems to this formatter!");
        }

        final DataHelper dataHelper = DataHelper.getInstance(view.getContext());
        final ContentItemDetail detail = dataHelper.getDetailByContentItem(item);

        // A non-empty jump URL wins: the page loads directly, with no template, date or font size
        // applied.
        if (detail.jumpUrl != null && !detail.jumpUrl.equals("")) {
            ((WebView)view).loadUrl(detail.jumpUrl);
        }
        else {
            // The body falls back from the HTML fragment to the excerpt, then the title, then a
            // fixed message.
            String data = detail.htmlFragment;
            String baseUrl = "file:///android_asset/";
            if ((data == null) || (data.length() == 0)) {
                data = detail.excerpt;
                if ((data == null) || (data.length() == 0)) {
                    data = item.getTitle();
                }
                if ((data == null) || (data.length() == 0)) {
                    data = "(no content to display)";
                }
            }

            data = this.formatHtml(data, item, databaseManager);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((Activity)view.getContext()).getApplication());
            // The default of -1 means no size was saved; only a positive size replaces
            // @font_size@, otherwise the placeholder stays in the HTML.
            final int fontSize = prefs.getInt("contentFontSize", -1);
            if (fontSize > 0) {
                data = data.replace("@font_size@", String.valueOf(fontSize));
            }
            ((WebView)view).loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
        }

        return view;
    }

    public String formatHtml(String body, ContentItem item, DatabaseManager mgr) {

        //
        // Insert the content into the header/footer template, then fill in the item's date.
        //
        mgr.openConnection();
        SQLiteCursor cursor = mgr.query("select * from blobs where name = ?", NAME_DETAIL_HEADER);
        String headerHtml = null;
        if (cursor.moveToFirst()) {

            byte[] bdata = cursor.getBlob(cursor.getColumnIndexOrThrow(COL_DATA));

            // new String(byte[]) decodes with the platform default charset.
            headerHtml = new String(bdata);
        }

        // Each cursor is closed before the next query reuses the variable.
        cursor.close();

        cursor = mgr.query("select * from blobs where name = ?", NAME_DETAIL_FOOTER);
        String footerHtml = null;
        if (cursor.moveToFirst()) {

            byte[] bdata = cursor.getBlob(cursor.getColumnIndexOrThrow(COL_DATA));

            footerHtml = new String(bdata);
        }

        cursor.close();
        mgr.closeConnection();

        StringBuilder sb = new StringBuilder();

        if (headerHtml != null) {
            sb.append(headerHtml);
        }
        sb.append(body);
        if (footerHtml != null) {
            sb.append(footerHtml);
        }

        return sb.toString().replace("@date@", Parenting.ARTICLE_DATE_FORMAT.format(ContentItemDAO.getInstance().getDateForContentItem(item, mgr)));
    }

    private static final String COL_DATA = "data";

    private static final String NAME_DETAIL_HEADER = "detail_template_header";
    private static final String NAME_DETAIL_FOOTER = "detail_template_footer";
}
