package com.renravel.parenting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.Gallery;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.parenting.adapters.CarouselAdapter;
import com.renravel.woven.ContentItem;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The start command, no test: it plays the host (the phone) for the app. It starts the stand-in
 * server, lets Robolectric create Parenting from the manifest, launches the launcher activity with
 * the MAIN/LAUNCHER intent, gives its window focus and runs the main loop until it starts the home
 * screen, brings that up, writes target/start-home.png and prints what the screen shows. Each run
 * is a first run: the welcome dialog (target/start-first-run.png) gets the user's "No thanks". Run:
 *
 *     mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	static final String PKG = "com.renravel.parenting";

	/** The launcher's intent, with the component it resolves to. */
	static Intent launcherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG);
		// Takes the first activity the manifest offers for MAIN/LAUNCHER. With none, get(0) throws
		// IndexOutOfBoundsException; with several, the first one listed wins.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
		// The explicit component makes the build below create exactly that activity. NEW_TASK
		// marks the launch as coming from outside any task.
		return intent.setComponent(new ComponentName(PKG, launcher.activityInfo.name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/** Starts the server and the launcher activity, whose window then gets focus. */
	static ActivityController<LoadingActivity> launch() throws Exception {
		StubServer.start();
		ActivityController<LoadingActivity> loading = build(LoadingActivity.class, launcherIntent()).setup();
		// Focus is reported apart from setup(), as a device reports it once the window is shown.
		loading.windowFocusChanged(true);
		return loading;
	}

	/**
	 * Builds an activity as the system does. Robolectric names the new activity's component after
	 * Application.getPackageName(), which Parenting answers with null until the loading screen
	 * inits it: for that step only, the host lends it the manifest's package, then puts back the
	 * app's own value.
	 */
	static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) throws Exception {
		Field name = RenravelApplicationBase.class.getDeclaredField("packagename");
		name.setAccessible(true);
		Object own = name.get(RuntimeEnvironment.getApplication());
		// The package is lent before buildActivity, because that is where the component gets
		// named.
		name.set(RuntimeEnvironment.getApplication(), PKG);
		try {
			return Robolectric.buildActivity(type, intent);
		} finally {
			// Put back in finally, so the app's own value returns even when the build throws.
			name.set(RuntimeEnvironment.getApplication(), own);
		}
	}

	/** Runs the main loop, letting timers and downloads work, until an activity is started (null after timeoutMs). */
	static Intent awaitStarted(long timeoutMs) throws InterruptedException {
		// This is a wall-clock deadline, because idle() sleeps in real time. 60000 ms allow at
		// most about 3000 passes of 20 ms.
		long end = System.currentTimeMillis() + timeoutMs;
		Intent next = null;
		while (next == null && System.currentTimeMillis() < end) {
			idle(20);
			// Each call takes the intent off the queue. It is null while nothing has been started.
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return next;
	}

	static void idle(long ms) throws InterruptedException {
		// The sleep gives background threads real time to work. idleFor then moves the main
		// looper's clock by the same amount, so messages posted with delays fire.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The home screen as in the previous screen's intent, resumed and focused. */
	static ActivityController<MainActivity> bringUp(Intent intent) {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main.windowFocusChanged(true);
		return main;
	}

	@Test
	public void start() throws Exception {
		ActivityController<LoadingActivity> loading = launch();
		Intent next = awaitStarted(60000);
		if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("the loading screen started " + next + " instead of the home screen");
		}
		// The old screen is paused, the new one set up, then the old one stopped and destroyed.
		// This is the order the platform follows when one activity starts another.
		loading.pause();
		MainActivity main = bringUp(next).get();
		loading.stop().destroy();
		// Three seconds, of both real and looper time, for the home screen to load and any
		// first-run dialog to appear.
		idle(3000);

		// The latest dialog may already be dismissed, hence the isShowing check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("First run: the welcome dialog asks to customize; the user answers \"No thanks\" (target/start-first-run.png).");
			write(main, "target/start-first-run.png");
			dialog.findViewById(R.id.dlgFirstTimeNoThanks).performClick();
			idle(3000);
		}
		write(main, "target/start-home.png");

		System.out.println("Home screen (target/start-home.png):");
		Gallery carousel = (Gallery) main.findViewById(R.id.mainNavGallery);
		Adapter cards = carousel.getAdapter();
		Field featuredField = CarouselAdapter.class.getDeclaredField("mTopArticleMap");
		featuredField.setAccessible(true);
		// The map is a static field, so it is read with a null instance.
		Map<String, ContentItem> featured = (Map<String, ContentItem>) featuredField.get(null);
		// A gallery with no adapter prints no cards.
		for (int i = 0; cards != null && i < cards.getCount(); i++) {
			ContentItem section = (ContentItem) cards.getItem(i);
			ContentItem article = featured.get(section.getAppUniqueKey());
			System.out.println((i == carousel.getSelectedItemPosition() ? " > " : "   ") + section.getTitle()
					+ (article != null ? ": " + article.getTitle() : ""));
		}
		System.out.println("search button " + shown(main, R.id.searchButton) + ", \"I had my baby\" " + shown(main, R.id.mainHadBaby)
				+ ", home ad " + shown(main, R.id.imageAd) + ", gallery drawer " + shown(main, R.id.zgallery));
	}

	static String shown(Activity activity, int id) {
		View v = activity.findViewById(id);
		// isShown also requires every ancestor to be visible. A view laid out with zero height
		// counts as hidden too.
		return v.isShown() && v.getHeight() > 0 ? "shown" : "hidden";
	}

	/** Draws the window, and a dialog in front of it, to a PNG. */
	static void write(Activity activity, String path) throws Exception {
		View window = activity.getWindow().getDecorView();
		// The decor view must already be laid out, because a zero width or height makes
		// createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		window.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View front = dialog.getWindow().getDecorView();
			// Dims the screen behind the dialog with black at alpha 0x99, about 60 percent.
			canvas.drawColor(0x99000000);
			// Centres the dialog: a 480 px screen and a 400 px dialog give an offset of 40.
			// Integer division drops any half pixel.
			canvas.translate((screen.getWidth() - front.getWidth()) / 2, (screen.getHeight() - front.getHeight()) / 2);
			front.draw(canvas);
		}
		FileOutputStream out = new FileOutputStream(new File(path));
		// PNG is lossless, so the quality argument is ignored.
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
