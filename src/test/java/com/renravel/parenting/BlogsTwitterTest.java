/*
 * Robolectric tests of the blogs and Twitter screens against the local StubServer. setUp starts
 * the server and installs the parenting data before each test, and both tests then drive real
 * activities and read the intents they start.
 */
package com.renravel.parenting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BlogsTwitterTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		ParentingData.install();
	}

	@Test
	public void blogButtonsOpenTheirSectionsAndSearchTheBlogs() {
		BlogsActivity blogs = Robolectric.buildActivity(BlogsActivity.class).setup().get();
		assertEquals("Blogs", ((TextView) blogs.findViewById(R.id.overlayTitle)).getText().toString());
		// Buttons and section ids pair up by index: the first four open StagesActivity and the
		// search button opens SearchActivity, and each intent carries its section id.
		int[] buttons = { R.id.blogsShowAndTell, R.id.blogsProjectPreg, R.id.blogsParentingPost, R.id.blogsPopCulture, R.id.searchButton };
		int[] sections = { 11, 12, 13, 14, 8 };
		for (int i = 0; i < buttons.length; i++) {
			blogs.findViewById(buttons[i]).performClick();
			Intent intent = shadowOf(blogs).getNextStartedActivity();
			assertEquals((i < 4 ? StagesActivity.class : SearchActivity.class).getName(), intent.getComponent().getClassName());
			// The default of 0 matches none of the ids, so a missing extra fails the assertion.
			assertEquals(sections[i], intent.getIntExtra(Parenting.INTENT_RQST_SECTION_ID, 0));
		}
	}

	@Test
	public void twitterFollowsTheRedirectWithTheWebViewsAgentAndOpensLinksOutside() throws Exception {
		// Baseline, so get(asked) below is the first request this test causes.
		int asked = StubServer.requests("/twitter").size();
		TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class).setup().get();
		WebView view = (WebView) twitter.findViewById(R.id.twitterWebView);
		// Polls for up to 250 × 20 ms = 5 s until the page is loaded, while idling the main looper
		// so that work posted to it can run.
		for (int i = 0; i < 250 && shadowOf(view).getLastLoadedUrl() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("http://127.0.0.1:8089/twitter/page", shadowOf(view).getLastLoadedUrl());
		Map<String, String> redirect = StubServer.requests("/twitter").get(asked);
		assertEquals("/twitter", redirect.get("path"));
		// The redirect request was sent with the WebView's own user agent, and the WebView ends up
		// at the redirect target.
		assertEquals(view.getSettings().getUserAgentString(), redirect.get("userAgent"));

		View loading = twitter.findViewById(R.id.twitterLoadingOverlay);
		// The loading overlay stays visible until the client's onPageFinished hides it.
		assertEquals(View.VISIBLE, loading.getVisibility());
		shadowOf(view).getWebViewClient().onPageFinished(view, "http://127.0.0.1:8089/twitter/page");
		assertEquals(View.GONE, loading.getVisibility());

		// A link tapped inside the page is sent out as an ACTION_VIEW intent instead of loading in
		// the WebView.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:8089/twitter/status/1");
		Intent link = shadowOf(twitter).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://127.0.0.1:8089/twitter/status/1", link.getDataString());
	}
}
