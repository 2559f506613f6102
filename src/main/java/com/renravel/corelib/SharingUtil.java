package com.renravel.corelib;

import android.app.Activity;
import android.content.Intent;

import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

/**
 * Offers an article, or a subject and a link, to the apps that take shared text, and records the
 * share for the section.
 */
public class SharingUtil {

	private Activity activity;
	private String section;

	public SharingUtil(Activity activity, String section) {
		this.activity = activity;
		this.section = section;
	}

	/**
	 * The detail may be null; the article is then shared by its title alone.
	 */
	public void onShare(ContentItem item, ContentItemDetail detail) {
		// item must not be null. An empty url means no link.
		onShare(item.getTitle(), detail == null || detail.sourceUrl == null ? "" : detail.sourceUrl);
	}

	/**
	 * url must not be null. Pass an empty string for no link.
	 */
	public void onShare(String subject, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Without a url the text is the subject alone, with no trailing space.
		intent.putExtra(Intent.EXTRA_TEXT, url.length() == 0 ? subject : subject + " " + url);
		activity.startActivity(Intent.createChooser(intent, "Share"));
		// Recorded when the chooser opens, whether or not anything is then shared.
		Metrics.getInstance().recordView("/Share/" + section);
	}
}
