/*
 * Checks that TextViewMultilineEllipse, set up like a two-line bold serif row title, caps a long
 * title at two lines ending in an ellipsis and splits a too-long word mid-word. title() lays the
 * view out at a fixed width and records into shown the strings passed to drawText, so each test
 * can compare the drawn lines with its input.
 */
package com.renravel.utilityviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View.MeasureSpec;

import com.renravel.corelib.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
// real glyph widths: the legacy Paint measures a character as one pixel and breaks nowhere
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextViewMultilineEllipseTest {

	private static final int WIDTH = 120;
	private final ArrayList<String> shown = new ArrayList<String>();

	/** A row title as a layout declares it, laid out WIDTH wide; shown gets the lines it draws. */
	private TextViewMultilineEllipse title(String text) {
		TextViewMultilineEllipse view = new TextViewMultilineEllipse(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.maxLines, "2").addAttribute(R.attr.textSize, "14sp")
						.addAttribute(R.attr.typeface, "serif").addAttribute(R.attr.textStyle, "bold").build());
		view.setText(text);
		// The height spec is UNSPECIFIED, so the measured height follows from how many lines the
		// view decides to show.
		view.measure(MeasureSpec.makeMeasureSpec(WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, WIDTH, view.getMeasuredHeight());
		// Cleared before drawing, so shown holds only the lines of this call's draw.
		shown.clear();
		view.draw(new Canvas(Bitmap.createBitmap(WIDTH, 100, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				shown.add(text);
			}
		});
		return view;
	}

	@Test
	public void longTitleIsCutToMaxLinesWithAnEllipsisShortOneShowsWhole() {
		int oneLine = title("Sleep tips").getMeasuredHeight();
		assertEquals(Arrays.asList("Sleep tips"), shown);

		String text = "Ten things nobody tells you about the first weeks at home with a newborn and how to get through them";
		// Measuring twice the one-line height shows the maxLines cap of 2 held.
		assertEquals(2 * oneLine, title(text).getMeasuredHeight());
		assertEquals(2, shown.size());
		// The trailing space means the first line broke at a word boundary.
		assertTrue(text.startsWith(shown.get(0) + " "));
		assertTrue(shown.get(1).endsWith("\u2026"));
	}

	@Test
	public void aWordWiderThanTheLineIsSplitWhereItStopsFitting() {
		String word = "Pneumonoultramicroscopicsilicovolcanoconiosis";
		title(word);
		assertEquals(2, shown.size());
		assertTrue(shown.get(0).length() < word.length());
		// With the ellipsis removed, the two lines must still join into a prefix of the word.
		assertTrue(word.startsWith((shown.get(0) + shown.get(1)).replace("\u2026", "")));
	}
}
