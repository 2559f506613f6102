/*
 * Word-wraps a single string into at most maxLines lines and draws them one under another.
 * onMeasure decides the width, calls breakLines to fill the lines list at that width less padding,
 * and stores the baseline offset and line height; onDraw only draws what onMeasure left. So
 * setText must be followed by a new measure before the text can change on screen. The measured
 * height counts only the lines that were kept.
 */
package com.renravel.utilityviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.renravel.corelib.R;

import java.util.ArrayList;

/**
 * A text view that word-wraps its text to at most maxLines lines and ends the last shown line
 * with an ellipsis when the text does not fit. Its height is that of the lines it shows.
 */
public class TextViewMultilineEllipse extends View {

	/**
	 * Its width is reserved at the end of the last kept line when the text is cut.
	 */
	private static final String ELLIPSIS = "\u2026";

	private TextPaint paint;
	private String text = "";
	private int maxLines;
	private float lineSpacingMultiplier;
	/**
	 * Rebuilt from scratch on each measure; onDraw reads it as it stands.
	 */
	private ArrayList<String> lines = new ArrayList<String>();
	/**
	 * Kept positive: the distance from a line's top down to its baseline.
	 */
	private int ascent;
	/**
	 * Pixel step between baselines: the font's full height times lineSpacingMultiplier, rounded.
	 */
	private int lineHeight;

	public TextViewMultilineEllipse(Context context) {
		this(context, null);
	}

	public TextViewMultilineEllipse(Context context, AttributeSet attrs) {
		// Passes the style attribute so a theme can give defaults for every attribute read below.
		this(context, attrs, R.attr.textViewMultilineEllipseStyle);
	}

	public TextViewMultilineEllipse(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewMultilineEllipse, defStyle, 0);
		paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(a.getDimension(R.styleable.TextViewMultilineEllipse_textSize,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics())));
		paint.setColor(a.getColor(R.styleable.TextViewMultilineEllipse_textColor, Color.BLACK));
		maxLines = a.getInt(R.styleable.TextViewMultilineEllipse_maxLines, Integer.MAX_VALUE);
		lineSpacingMultiplier = a.getFloat(R.styleable.TextViewMultilineEllipse_lineSpacingMultiplier, 1.0f);

		// typeface: normal, sans, serif, monospace; textStyle: the Typeface.BOLD and ITALIC bits
		Typeface[] families = { Typeface.DEFAULT, Typeface.SANS_SERIF, Typeface.SERIF, Typeface.MONOSPACE };
		// Index into families; 0, the default, picks Typeface.DEFAULT.
		int family = a.getInt(R.styleable.TextViewMultilineEllipse_typeface, 0);
		paint.setTypeface(Typeface.create(families[family], a.getInt(R.styleable.TextViewMultilineEllipse_textStyle, Typeface.NORMAL)));

		String t = a.getString(R.styleable.TextViewMultilineEllipse_text);
		a.recycle();
		// Goes through setText after recycle so a null text attribute becomes the empty string.
		setText(t);
	}

	public void setText(String text) {
		this.text = (text == null) ? "" : text;
		// requestLayout is required because the lines are only rebuilt in onMeasure; invalidate
		// alone would redraw the old lines.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int padding = getPaddingLeft() + getPaddingRight();
		// Asks for the whole text on one line plus padding; resolveSize takes the smaller width
		// under AT_MOST. For example, text 300 px wide, 20 px padding and AT_MOST 200 give width
		// 200, so lines break at 180 px.
		int width = resolveSize((int) Math.ceil(paint.measureText(text)) + padding, widthMeasureSpec);
		breakLines(width - padding);

		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// With a font ascent of -14 and descent of 4, ascent becomes 14 and a multiplier of 1.5
		// gives lineHeight round(18 × 1.5) = 27.
		ascent = -fm.ascent;
		lineHeight = Math.round((fm.descent - fm.ascent) * lineSpacingMultiplier);
		// Measured after breakLines, so the list is already cut to maxLines.
		int height = lines.size() * lineHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	/**
	 * Fills lines word by word; a word wider than the line is split where it stops fitting. Past
	 * maxLines the rest is dropped and the last kept line ends with the ellipsis.
	 */
	private void breakLines(float width) {
		lines.clear();
		String line = "";
		// Splits on single spaces; two spaces in a row give an empty word, which keeps an extra
		// space inside the joined line.
		String[] words = text.split(" ");
		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			String joined = (line.length() == 0) ? word : line + " " + word;
			if (paint.measureText(joined) <= width) {
				line = joined;
				continue;
			}
			// The current line is flushed before the word that did not fit starts a new one; it is
			// empty only when the first word is already too wide.
			if (line.length() > 0) {
				lines.add(line);
			}
			// A word wider than the line is cut into full-width pieces, one line each. Math.max(1,
			// …) takes at least one character per pass, so the loop moves forward even when not
			// one character fits. The last piece then starts the next line.
			while (word.length() > 1 && paint.measureText(word) > width) {
				int fit = Math.max(1, paint.breakText(word, true, width, null));
				lines.add(word.substring(0, fit));
				word = word.substring(fit);
			}
			line = word;
		}
		if (line.length() > 0) {
			lines.add(line);
		}

		// Example: maxLines 2 with 4 lines gives two kept lines. The second is cut to what fits in
		// the width minus the ellipsis, trailing spaces are trimmed, and the ellipsis is appended.
		if (lines.size() > maxLines) {
			String last = lines.get(maxLines - 1);
			int fit = paint.breakText(last, true, width - paint.measureText(ELLIPSIS), null);
			lines.subList(maxLines, lines.size()).clear();
			lines.set(maxLines - 1, last.substring(0, fit).trim() + ELLIPSIS);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The first baseline sits one ascent below the top padding; each next one is lineHeight
		// lower.
		float y = getPaddingTop() + ascent;
		for (int i = 0; i < lines.size(); i++) {
			canvas.drawText(lines.get(i), getPaddingLeft(), y, paint);
			y += lineHeight;
		}
	}
}
