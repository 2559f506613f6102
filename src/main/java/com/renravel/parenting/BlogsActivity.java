/*
 * Shows the Blogs section screen with its overlay and five image buttons. Each of four buttons
 * looks up a content item by a fixed section key and opens StagesActivity with that item's primary
 * key. The search button opens SearchActivity with the key of the Blogs section itself.
 */
package com.renravel.parenting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.renravel.parenting.data.DataHelper;
import com.renravel.parenting.utilities.ViewHelper;
import com.renravel.woven.ContentItem;

public class BlogsActivity extends BaseParentingActivity implements View.OnClickListener {

	ImageButton mShowTell;
	ImageButton mProjectPreg;
	ImageButton mParentingPost;
	ImageButton mPopCulture;
	ImageButton mSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blogs);

		// An early return here leaves sectionName unset and the buttons without click listeners.
		if(checkForUpdateFromDeath()) {
			return;
		}

		// The base onResume reads this to record the "/ContentView/Blogs" view.
		sectionName = "Blogs";

		ContentItem sectionItem = DataHelper.getInstance(this).getContentItemBySection("Blogs");
		ViewHelper.initOverlay(this, this, sectionItem);
		initButtons();
	}

	private void initButtons() {
		mShowTell = (ImageButton)findViewById(R.id.blogsShowAndTell);
		mShowTell.setOnClickListener(this);
		mProjectPreg = (ImageButton)findViewById(R.id.blogsProjectPreg);
		mProjectPreg.setOnClickListener(this);
		mParentingPost = (ImageButton)findViewById(R.id.blogsParentingPost);
		mParentingPost.setOnClickListener(this);
		mPopCulture = (ImageButton)findViewById(R.id.blogsPopCulture);
		mPopCulture.setOnClickListener(this);
		mSearch = (ImageButton)findViewById(R.id.searchButton);
		mSearch.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Buttons are matched by identity against the fields that initButtons filled, so a click
		// can only be dispatched after initButtons has run.
		if (view == mShowTell) {
			ContentItem contentItem = DataHelper.getInstance(this).getContentItemBySection("ShowAndTell");
			launchSectionActivity(contentItem);

		} else if (view == mProjectPreg) {
			ContentItem contentItem = DataHelper.getInstance(this).getContentItemBySection("ProjectPregnancy");
			launchSectionActivity(contentItem);

		} else if (view == mParentingPost) {
			ContentItem contentItem = DataHelper.getInstance(this).getContentItemBySection("ParentingPost");
			launchSectionActivity(contentItem);

		} else if (view == mPopCulture) {
			ContentItem contentItem = DataHelper.getInstance(this).getContentItemBySection("PopCulture");
			launchSectionActivity(contentItem);

		} else if (view == mSearch){
			// Search is scoped to the whole Blogs section rather than to one blog.
			ContentItem sectionItem = DataHelper.getInstance(this).getContentItemBySection("Blogs");
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("INTENT_RQST_SECTION_ID", sectionItem.getPrimaryKey());
			startActivity(intent);

		}
	}

	private void launchSectionActivity(ContentItem contentItem) {
		// StagesActivity reads the section's primary key from "INTENT_RQST_SECTION_ID", the same
		// extra name that SearchActivity gets.
		Intent i = new Intent(this, StagesActivity.class);
		i.putExtra("INTENT_RQST_SECTION_ID", contentItem.getPrimaryKey());
		startActivity(i);
	}
}
