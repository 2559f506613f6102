/*
 * Drives the ZGallery drawer at the bottom of a vertical layout with synthetic vertical drags and
 * checks whether it ends open or closed, what page it loads and how its listener is called. setUp
 * gives the app a package name and a gallery URL in the config, then lays out a filler view above
 * the gallery. drag() sends a full gesture and lets the main looper run for 1.5 s before
 * returning. isOpen() counts the drawer open when it fills the parent and holds a WebView.
 */
package com.renravel.zgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.renravel.adslib.AdManager;
import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.R;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.RenravelApplicationBase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = RenravelApplicationBase.class)
public class ZGalleryTest {

	private static final String GALLERY_URL = "http://127.0.0.1:8089/zgallery";
	private LinearLayout parent;
	private ZGallery gallery;
	private int opened;
	private int closed;

	@Before
	public void setUp() throws Exception {
		// the name init would give the app (init itself needs the bundled config)
		RenravelApplicationBase app = (RenravelApplicationBase) RuntimeEnvironment.getApplication();
		Field name = RenravelApplicationBase.class.getDeclaredField("packagename");
		name.setAccessible(true);
		// This name comes back as the from_app parameter of the URL the drawer loads.
		name.set(app, "com.renravel.parenting");
		HashMap section = new HashMap();
		section.put("GalleryURL", GALLERY_URL);
		HashMap config = new HashMap();
		config.put("AndroidZGallery", section);
		ConfigManager.getInstance().configureWithHashMap(config);

		RenravelActivityBase activity = Robolectric.buildActivity(RenravelActivityBase.class).setup().get();
		parent = new LinearLayout(activity);
		parent.setOrientation(LinearLayout.VERTICAL);
		// The filler has height 0 and weight 1, so it takes whatever the wrap-content gallery
		// leaves and keeps the gallery at the bottom.
		parent.addView(new View(activity), new LinearLayout.LayoutParams(-1, 0, 1f));
		gallery = new ZGallery(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.logoPosition, "center").build());
		parent.addView(gallery, new LinearLayout.LayoutParams(-1, -2));
		activity.setContentView(parent);
		gallery.setOnZGalleryActionListener(new ZGallery.OnZGalleryActionListener() {
			public void onOpen() {
				opened++;
			}

			public void onClose() {
				closed++;
			}
		});
		// Running the looper lets the activity measure and lay out the views before a test reads
		// any height.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags the finger from raw y to toY in steps of dy pixels, stepMs apart, and lifts it there. */
	private void drag(int y, int toY, int dy, int stepMs) {
		long down = SystemClock.uptimeMillis();
		long time = down;
		send(down, time, MotionEvent.ACTION_DOWN, y);
		while (y != toY) {
			// Each step moves dy toward toY and the last one lands exactly on it, e.g. drag(20,
			// 200, 60, 10) sends moves at 80, 140 and 200, 10 ms apart. With y equal to toY no
			// move is sent, so the gesture is a tap.
			y = (Math.abs(toY - y) <= dy) ? toY : y + Integer.signum(toY - y) * dy;
			time += stepMs;
			send(down, time, MotionEvent.ACTION_MOVE, y);
		}
		// The UP carries the last move's time, so its speed is the one the final steps had.
		send(down, time, MotionEvent.ACTION_UP, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	private void send(long down, long time, int action, int y) {
		// Every event uses x 160 and a meta state of 0; only y varies.
		MotionEvent ev = MotionEvent.obtain(down, time, action, 160, y, 0);
		gallery.dispatchTouchEvent(ev);
		ev.recycle();
	}

	private boolean isOpen() {
		return gallery.getHeight() == parent.getHeight() && gallery.getChildAt(0) instanceof WebView;
	}

	@Test
	public void tapOpensOnTheGalleryUrlAndFlickDownCloses() {
		int bottom = parent.getHeight() - 20;
		// A tap 20 px above the parent's bottom lands on the closed drawer.
		drag(bottom, bottom, 1, 10);
		assertTrue(isOpen());
		assertEquals(1, opened);
		// The loaded URL is the configured GalleryURL with from_app, deviceid and from_campaign
		// appended.
		assertEquals(GALLERY_URL + "?from_app=com.renravel.parenting&deviceid=" + AdManager.getInstance().getUdid()
				+ "&from_campaign=zgallery", shadowOf((WebView) gallery.getChildAt(0)).getLastLoadedUrl());

		// released in the upper half, the flick's direction still decides
		drag(20, 200, 60, 10);
		assertEquals(1, closed);
		// 53 is the closed drawer's height; test 4 expects the same from a drawer built in code.
		assertEquals(53, gallery.getHeight());
		assertEquals(0, gallery.getChildCount());
	}

	@Test
	public void flickUpOpensAndSlowDragSettlesOnTheNearerHalf() {
		int bottom = parent.getHeight() - 20;
		// the display is 470 high: released in its lower half, a slow drag settles closed
		drag(bottom, 280, 4, 100);
		assertFalse(isOpen());
		assertEquals(53, gallery.getHeight());
		// The same path at 60 px per 10 ms is a flick upward, so the drawer opens although it is
		// released in the lower half.
		drag(bottom, 280, 60, 10);
		assertTrue(isOpen());
		// Released at 150, above 235, the slow drag leaves the drawer open.
		drag(20, 150, 4, 100);
		assertTrue(isOpen());
		drag(20, 300, 4, 100);
		assertFalse(isOpen());
		drag(bottom, 150, 4, 100);
		assertTrue(isOpen());
	}

	@Test
	public void withoutNetworkTheClosedDrawerShowsTheNetworkDialog() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the drawer shows the network dialog instead of opening, and
		// onOpen never runs.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		drag(parent.getHeight() - 20, parent.getHeight() - 20, 1, 10);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(isOpen());
		assertEquals(0, opened);
	}

	@Test
	public void aGalleryBuiltInCodeLaysOutLikeOneFromXml() {
		ZGallery coded = new ZGallery(parent.getContext());
		// a position out of range, set before the first measure, is ignored
		coded.setLogoPosition(ZGallery.LOGO_RIGHT + 1);
		parent.addView(coded, new LinearLayout.LayoutParams(-1, -2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(53, coded.getHeight());
	}
}
