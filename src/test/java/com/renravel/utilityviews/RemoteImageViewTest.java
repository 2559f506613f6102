package com.renravel.utilityviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;

import com.renravel.adslib.AdManager;
import com.renravel.caching.HTTPResponseListener;
import com.renravel.caching.ImageListener;
import com.renravel.caching.MediaCache;
import com.renravel.caching.TextfileListener;
import com.renravel.corelib.RenravelApplicationBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import javax.imageio.ImageIO;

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

	/**
	 * A failed load stores null, so a failure still adds a key and raises the size that
	 * waitForLoads counts.
	 */
	private final HashMap<Object, Bitmap> loaded = new HashMap<Object, Bitmap>();
	/**
	 * A set of threads, so a one-element set means every progress call came in on the same thread.
	 */
	private final HashSet<Thread> progressThreads = new HashSet<Thread>();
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
				progressThreads.add(Thread.currentThread());
			}

			public void onImageLoadFail(Object identifier) {
				loaded.put(identifier, null);
			}
		});
	}

	/** Notes each text or request answer: the text it brought, or "fail". */
	private static class Answers extends ArrayList<String> implements TextfileListener, HTTPResponseListener {
		public void onTextLoadSuccess(String text, String path) {
			add(text);
		}

		public void onTextLoadProgress(float progress) {
		}

		public void onTextLoadFail() {
			add("fail");
		}

		public void onHTTPLoadSuccess(String output, String url) {
			add(output);
		}

		public void onHTTPLoadFail() {
			add("fail");
		}

		public void onHTTPLoadProgress(float progress) {
		}
	}

	/**
	 * Gives up after 400 rounds of 25 ms, about ten seconds, and then the assertion reports the
	 * count actually reached.
	 */
	private static void waitFor(ArrayList<String> answers, int count) throws InterruptedException {
		for (int i = 0; i < 400 && answers.size() < count; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, answers.size());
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
		// The server saw exactly one request for the path.
		assertEquals(1, StubServer.requests(path).size());
		// download progress is reported on the main thread
		assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), progressThreads);
	}

	@Test
	public void aRetryFromAFailedLoadsCallbackGetsItsOwnAnswer() throws Exception {
		final URL missing = new URL("http://127.0.0.1:8089/missing" + System.nanoTime() + ".png");
		MediaCache.getInstance().asyncImageForURL(missing, new ImageListener() {
			public void onImageLoadSuccess(Object identifier, Bitmap bmp) {
			}

			public void onImageLoadProgress(Object identifier, float p) {
			}

			public void onImageLoadFail(Object identifier) {
				loaded.put(identifier, null);
				// The retry is started from inside the first load's failure callback, and must
				// still be answered on its own, under "retry".
				MediaCache.getInstance().asyncImageForURL(missing, thumb, "retry");
			}
		}, "first");
		waitForLoads(2);
		assertTrue(loaded.containsKey("retry"));
	}

	@Test
	public void aCancelledDownloadOrRequestFailsAndTheNextOneForItsUrlIsAnswered() throws Exception {
		Answers answers = new Answers();
		URL text = new URL("http://127.0.0.1:8089" + image("cancelled"));
		// A download cancelled at once reports "fail", and the next request for the same URL is
		// still downloaded. The PNG bytes contain the letters "PNG" in their signature.
		MediaCache.getInstance().asyncTextfileForURL(text, answers, true).cancel(true);
		waitFor(answers, 1);
		MediaCache.getInstance().asyncTextfileForURL(text, answers, true);
		waitFor(answers, 2);
		assertEquals("fail", answers.get(0));
		assertTrue(answers.get(1).contains("PNG"));

		AdManager.getInstance().setUserAgent(new WebView(RuntimeEnvironment.getApplication()));
		String request = "http://127.0.0.1:8089" + image("request");
		MediaCache.getInstance().asyncHTTPRequest(request, answers).cancel(true);
		waitFor(answers, 3);
		MediaCache.getInstance().asyncHTTPRequest(request, answers);
		waitFor(answers, 4);
		assertEquals("fail", answers.get(2));
		assertTrue(answers.get(3).contains("PNG"));
		// a request whose address lacks its scheme fails at once
		MediaCache.getInstance().asyncHTTPRequest("127.0.0.1:8089" + image("request"), answers);
		assertEquals("fail", answers.get(4));
	}

	@Test
	public void aCachedTextKeepsItsLineBreaks() throws Exception {
		Field dir = MediaCache.class.getDeclaredField("cacheDir");
		dir.setAccessible(true);
		URL notes = new URL("http://127.0.0.1:8089/notes" + System.nanoTime() + ".txt");
		// Seeds the cache file under the URL's safe file name through the private cacheDir, so the
		// text is served from disk and answered before asyncTextfileForURL returns.
		Files.write(new File((File) dir.get(MediaCache.getInstance()), MediaCache.getSafeFilename(notes)).toPath(), "one\ntwo\n".getBytes("UTF-8"));
		Answers answers = new Answers();
		MediaCache.getInstance().asyncTextfileForURL(notes, answers);
		assertEquals(Collections.singletonList("one\ntwo\n"), answers);
	}

	@Test
	public void aNewImageAfterAPinchTakesItsOwnSize() throws Exception {
		thumb.loadWithImageAtUrl("http://127.0.0.1:8089" + image("small"));
		waitForLoads(1);
		ScaleGestureDetector pinch = new ScaleGestureDetector(RuntimeEnvironment.getApplication(), thumb);
		thumb.onScaleBegin(pinch);
		thumb.onScaleEnd(pinch);
		// After the pinch begins and ends on the first image, bmpWidth is the small image's width
		// of 48.
		assertEquals(48, thumb.bmpWidth, 0);
		// a larger image, already in the cache, shows next
		Field dir = MediaCache.class.getDeclaredField("cacheDir");
		dir.setAccessible(true);
		URL large = new URL("http://127.0.0.1:8089" + image("large"));
		// A 96-pixel PNG already in the cache shows as soon as it is loaded, and the next pinch
		// must use 96 rather than the earlier 48.
		ImageIO.write(new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB), "png", new File((File) dir.get(MediaCache.getInstance()), MediaCache.getSafeFilename(large)));
		thumb.loadWithImageAtUrl(large.toString());
		assertEquals(96, shown().getWidth());
		thumb.onScaleBegin(pinch);
		assertEquals(96, thumb.bmpWidth, 0);
	}

	@Test
	public void aPlainStateViewGroupMeasuresToItsSpec() {
		StateViewGroup group = new StateViewGroup(RuntimeEnvironment.getApplication());
		// An empty group with EXACTLY specs measures to exactly 120 by 40.
		group.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		assertEquals(120, group.getMeasuredWidth());
		assertEquals(40, group.getMeasuredHeight());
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
