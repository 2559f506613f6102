package com.renravel.utilityviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.renravel.caching.ImageListener;
import com.renravel.corelib.RenravelApplicationBase;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = RenravelApplicationBase.class)
public class RemoteImageViewTest {

	private final HashMap<Object, Bitmap> loaded = new HashMap<Object, Bitmap>();
	private RemoteImageView thumb;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		thumb = new RemoteImageView(RuntimeEnvironment.getApplication());
		thumb.setImageListener(new ImageListener() {
			public void onImageLoadSuccess(Object identifier, Bitmap bmp) {
				loaded.put(identifier, bmp);
			}

			public void onImageLoadProgress(Object identifier, float p) {
			}

			public void onImageLoadFail(Object identifier) {
				loaded.put(identifier, null);
			}
		});
	}

	/** A thumbnail path on the stand-in server that no earlier test has cached. */
	private static String image(String name) {
		return "/images/" + name + System.nanoTime() + ".png";
	}

	private void waitForLoads(int count) throws InterruptedException {
		for (int i = 0; i < 400 && loaded.size() < count; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, loaded.size());
	}

	private Bitmap shown() {
		return ((BitmapDrawable) thumb.getDrawable()).getBitmap();
	}

	@Test
	public void rowThumbnailLoadsFromItsUrl() throws Exception {
		String path = image("row");
		thumb.loadWithImageAtUrl("http://127.0.0.1:8089" + path);
		waitForLoads(1);
		assertEquals(48, shown().getWidth());
		assertSame(loaded.get("http://127.0.0.1:8089" + path), shown());
		assertEquals(1, StubServer.requests(path).size());
	}

	@Test
	public void aLateResultForAnEarlierUrlIsNotShown() throws Exception {
		String cached = "http://127.0.0.1:8089" + image("cached");
		thumb.loadWithImageAtUrl(cached);
		waitForLoads(1);
		// the earlier url downloads while the cached one shows at once
		thumb.loadWithImageAtUrl("http://127.0.0.1:8089" + image("earlier"));
		thumb.loadWithImageAtUrl(cached);
		waitForLoads(2);
		assertSame(loaded.get(cached), shown());

		// a url that is not fetched still drops the pending one
		thumb.loadWithImageAtUrl("http://127.0.0.1:8089" + image("dropped"));
		thumb.loadWithImageAtUrl("content://thumbs/1");
		waitForLoads(3);
		assertSame(loaded.get(cached), shown());
	}
}
