/*
 * Draws a carousel card for the FirstYear section and checks its pixels, then checks what the
 * section overlay shows. The card test saves a child with a red photo file, takes the bitmap the
 * adapter sets as the card's background, and finds the card's body by its last fully opaque row.
 * It then checks the photo, a band of text above the body's bottom, and a mirror below it that
 * fades toward the bottom and matches the background colour. The overlay test builds a
 * RelativeLayout with the overlay id and calls ViewHelper.initOverlay for a section, another
 * section and null.
 */
package com.renravel.parenting.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renravel.parenting.ParentingData;
import com.renravel.parenting.R;
import com.renravel.parenting.adapters.CarouselAdapter;
import com.renravel.parenting.data.Child;
import com.renravel.parenting.data.DataHelper;
import com.renravel.woven.ContentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarouselCardTest {

	@Test
	public void stageCardShowsPhotoTitleAndFadingMirror() throws Exception {
		ParentingData.install();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DataHelper data = DataHelper.getInstance(activity);
		Child ada = new Child();
		ada.setBirthday(new Date(System.currentTimeMillis() - 100L * 24 * 60 * 60 * 1000));
		ada.setPhoto(Uri.parse("content://photo"));
		ada.setId(data.insertChild(ada));
		// A solid red 60 by 60 photo is saved in the files directory under PHOTO_FILE_PREFIX plus
		// the child's id, which is where the card is expected to read it from.
		Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), Child.PHOTO_FILE_PREFIX + ada.getId()));
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		ArrayList<ContentItem> sections = data.getTopLevelContentItems();
		CarouselAdapter.setImageCacheMap(null);
		CarouselAdapter adapter = new CarouselAdapter(activity, R.layout.main_nav_item, sections);
		int firstYear = 0;
		// Looks for the FirstYear card by its key; if no section has that key, the loop runs past
		// the end of the list.
		while (!sections.get(firstYear).getAppUniqueKey().equals("FirstYear")) {
			firstYear++;
		}
		Bitmap card = ((BitmapDrawable) adapter.getView(firstYear, null, null).getBackground()).getBitmap();

		int right = card.getWidth() - 1;
		int height = card.getHeight() - 1;
		// Moves up the right-hand column from the bottom row until it finds a fully opaque pixel.
		// Adding one then makes height the first row below the card body, the row where the mirror
		// starts.
		while (Color.alpha(card.getPixel(right, height)) != 255) {
			height--;
		}
		height++;
		assertEquals(Color.RED, card.getPixel(10, 10));
		int background = card.getPixel(right, height - 1);
		int text = 0;
		// Counts the pixels in the 60 rows above the body's bottom that differ from the right-edge
		// pixel of the same row. More than 50 means text was drawn there.
		for (int y = height - 60; y < height; y++) {
			for (int x = 0; x < right; x++) {
				text += card.getPixel(x, y) != card.getPixel(right, y) ? 1 : 0;
			}
		}
		assertTrue(text > 50);

		// The mirror is sampled one third of the body height up from the card's bottom, and again
		// in the last row.
		int mirrorTop = card.getPixel(right, card.getHeight() - height / 3);
		int mirrorBottom = card.getPixel(right, card.getHeight() - 1);
		assertEquals(0, Color.alpha(card.getPixel(right, height)));
		// Alpha falls from between 0x40 and 0x70 near the top of the mirror to below 0x10 at the
		// bottom, while red and blue stay within 8 of the body's background.
		assertTrue(Color.alpha(mirrorTop) > 0x40 && Color.alpha(mirrorTop) <= 0x70);
		assertTrue(Color.alpha(mirrorBottom) < 0x10);
		assertTrue(Math.abs(Color.red(mirrorTop) - Color.red(background)) < 8);
		assertTrue(Math.abs(Color.blue(mirrorTop) - Color.blue(background)) < 8);
	}

	@Test
	public void overlayShowsTheSectionOrTheLogo() throws Exception {
		ParentingData.install();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout screen = new RelativeLayout(activity);
		screen.setId(R.id.overlay);
		activity.setContentView(screen);
		DataHelper data = DataHelper.getInstance(activity);

		ViewHelper.initOverlay(activity, activity, data.getContentItemBySection("FirstYear"));
		assertEquals("First Year", ((TextView) activity.findViewById(R.id.overlayTitle)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.overlayImage).getVisibility());
		assertTrue(((ImageView) activity.findViewById(R.id.overlayImage)).getDrawable() != null);
		assertEquals(View.GONE, activity.findViewById(R.id.overlayLogo).getVisibility());

		ViewHelper.initOverlay(activity, activity, data.getContentItemBySection("ShowAndTell"));
		// A second call leaves one child in the screen layout, so the overlay is reused instead of
		// stacked.
		assertEquals(1, screen.getChildCount());
		assertEquals("Show and Tell", ((TextView) activity.findViewById(R.id.overlayTitle)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.overlayLogo).getVisibility());

		// With no item, the overlay shows the centre logo and an empty title.
		ViewHelper.initOverlay(activity, activity, null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.overlayCenterLogo).getVisibility());
		assertEquals("", ((TextView) activity.findViewById(R.id.overlayTitle)).getText().toString());
	}
}
