package com.renravel.woven;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renravel.adslib.R;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DataObjectException;
import com.renravel.database.DatabaseManager;
import com.renravel.utilityviews.RemoteImageView;

import java.util.ArrayList;

public class StandardListViewFormatter extends AbstractFormatter implements GroupFormatter {
	private final static String TAG = StandardListViewFormatter.class.getSimpleName();
	
	/**
	 * Keys into the getData() map. Names holding % are templates: with line "2",
	 * TableViewCellLine%FontSize becomes TableViewCellLine2FontSize.
	 */
	protected static final String CONFIG_TABLE_BACKGROUND_COLOR = "BackgroundColor";
	protected static final String CONFIG_SEPARATOR_COLOR = "TableViewSeparatorColor";

	protected static final String CONFIG_CELL_THUMBNAIL_FRAME_COLOR = "TableViewCellThumbnailFrameColor";
	protected static final String CONFIG_CELL_THUMBNAIL_BORDER_COLOR = "TableViewCellThumbnailBorderColor";
	protected static final String CONFIG_CELL_BACKGROUND_COLOR = "TableViewCellBackgroundColor";
	protected static final String CONFIG_SELECTED_CELL_BACKGROUND_COLOR = "TableViewCellSelectedBackgroundColor";
	protected static final String CONFIG_SELECTED_CELL_OVERLAY_COLOR = "TableViewCellSelectedOverlayColor";

	protected static final String CONFIG_CELL_HEIGHT = "TableViewCellHeight";
	protected static final String CONFIG_CELL_LINE_FONT_SIZE = "TableViewCellLine%FontSize";
	protected static final String CONFIG_CELL_NUMBER_OF_LINES = "TableViewCellLine%NumberOfLines";
	protected static final String CONFIG_CELL_LINE_TEXT_COLOR = "TableViewCellLine%TextColor";
	protected static final String CONFIG_CELL_LINE_HIGHLIGHT_TEXT_COLOR = "TableViewCellLine%TextHighlightColor";
	protected static final String CONFIG_CELL_LINE_FONT_NAME = "TableViewCellLine%FontName";
	protected static final String CONFIG_CELL_LINE_TEXT_ALIGNMENT = "TableViewCellLine%TextAlignment";
	protected static final String CONFIG_CELL_LINE_BREAK_MODE = "TableViewCellLine%LineBreakMode";
	protected static final String CONFIG_CELL_THUMBNAIL_VISIBLE = "TableViewCellThumbnailVisible";
	protected static final String CONFIG_CELL_LINE_VISIBLE = "TableViewCellLine%Visible";
	protected static final String CONFIG_CELL_LINE_TEXT_SOURCE = "TableViewCellLine%TextSource";
	protected static final String CONFIG_CELL_LAYOUT = "TableViewCellLayout";

	protected static final String COMPUTED_TABLE_BACKGROUND_COLOR = "_ComputedBackgroundColor";
	protected static final String COMPUTED_SEPARATOR_COLOR = "_ComputedTableViewSeperatorColor";

	protected static final String COMPUTED_CELL_THUMBNAIL_FRAME_COLOR = "_ComputedTableViewCellThumbnailFrameColor";
	protected static final String COMPUTED_CELL_THUMBNAIL_BORDER_COLOR = "_ComputedTableViewCellThumbnailBorderColor";
	protected static final String COMPUTED_CELL_BACKGROUND_COLOR = "_ComputedTableViewCellBackgroundColor";
	protected static final String COMPUTED_SELECTED_CELL_BACKGROUND_COLOR = "_ComputedTableViewCellSelectedBackgroundColor";
	protected static final String COMPUTED_SELECTED_CELL_OVERLAY_COLOR = "_ComputedTableViewCellSelectedOverlayColor";
	protected static final String COMPUTED_CELL_LINE_TEXT_COLOR = "_ComputedTableViewCellLine%TextColor";
	protected static final String COMPUTED_CELL_LINE_HIGHLIGHT_TEXT_COLOR = "_ComputedTableViewCellLine%TextHighlightColor";

	protected static final double DEFAULT_CELL_HEIGHT = 44.0;

	protected static final int DEFAULT_TABLE_BACKGROUND_COLOR = Color.GRAY;
	protected static final int DEFAULT_SEPARATOR_COLOR = Color.BLACK;
	
	protected static final int DEFAULT_CELL_BACKGROUND_COLOR = Color.TRANSPARENT;
	protected static final int DEFAULT_SELECTED_CELL_BACKGROUND_COLOR = Color.TRANSPARENT;
	protected static final int DEFAULT_SELECTED_CELL_OVERLAY_COLOR = Color.TRANSPARENT;
	
	protected static final int DEFAULT_CELL_LINE_TEXT_COLOR = Color.WHITE;

	protected static final int DEFAULT_CELL_THUMBNAIL_FRAME_COLOR = Color.TRANSPARENT;
	protected static final int DEFAULT_CELL_THUMBNAIL_BORDER_COLOR = Color.TRANSPARENT;
	
	protected static final String DEFERRED_IMAGE_DOWNLOAD_TABLE_CELL = "tableCell";
	protected static final String DEFERRED_IMAGE_DOWNLOAD_URL = "imageURL";

	
	/**
	 * Decoded on the first formatSummaryView call that has a view, then reused for every later row
	 * styled by this formatter.
	 */
	private Bitmap defaultIcon = null;
	
	public StandardListViewFormatter(SQLiteCursor cursor, DatabaseManager databaseManager) throws DataObjectException {
		super(cursor, databaseManager);
	}

	public View formatView(View view, ContentItem contentItem) {
		// The view must be a ListView or the cast throws. Using the background color as the cache
		// color hint fills scrolling frames with that same color.
		ListView listView = (ListView)view;
		int backgroundColor = getListViewBackgroundColor();
		listView.setBackgroundColor(backgroundColor);
		listView.setCacheColorHint(backgroundColor);
		
		return view;
	}

	public View formatSummaryView(View view, ContentItem contentItem) {
		// A null item or null view is returned as passed, with no styling.
		if(null == contentItem || null == view){
			return view;
		}

		if (defaultIcon == null) {
			defaultIcon = BitmapFactory.decodeResource(view.getResources(), R.drawable.thumbnail_default);
		}

		int backgroundColor = getColorForKey(CONFIG_CELL_BACKGROUND_COLOR, DEFAULT_CELL_BACKGROUND_COLOR);
		view.setBackgroundColor(backgroundColor);
		
		try {
			// The height must be stored as an Integer. Any other type throws ClassCastException,
			// which is caught and logged, and the shim then keeps its height. The height goes on
			// the height_shim child, not on the row itself.
			Integer cellHeight = (Integer)getData().get(CONFIG_CELL_HEIGHT);
			if (cellHeight != null) {
				View heightShim = view.findViewById(R.id.height_shim);
				if (heightShim != null) {
					ViewGroup.LayoutParams heightShimLayoutParams = heightShim.getLayoutParams();
					if (heightShimLayoutParams != null) {
						heightShimLayoutParams.height = cellHeight;
						heightShim.setLayoutParams(heightShimLayoutParams);
					}
				}
			}
		} catch (ClassCastException cce) {
			Log.d(TAG, String.format("Invalid cell height for formatter %s used by content item = %s", getName(), contentItem.getTitle()));
		}

		// usedLines stays true only while every line found in the layout is visible, and
		// wrappedLines only while formatLine reports each line as shown. Because of the
		// short-circuit &&, once a line comes back hidden, formatLine is not called for the lines
		// after it, and their visibility is read as it already was.
		boolean usedLines = true;
		boolean wrappedLines = true;
		ArrayList<TextView> textViews = new ArrayList<TextView>();
		
		TextView textView = (TextView) view.findViewById(R.id.cell_line_one);
		if (null != textView) {
			wrappedLines = wrappedLines && formatLine(textView, contentItem, "1");
			usedLines = usedLines && (textView.getVisibility() == View.VISIBLE);
			textViews.add(textView);
		}
	
		textView = (TextView) view.findViewById(R.id.cell_line_two);
		if (null != textView) {
			wrappedLines = wrappedLines && formatLine(textView, contentItem, "2");
			usedLines = usedLines && (textView.getVisibility() == View.VISIBLE);
			textViews.add(textView);
		}
	
		textView = (TextView) view.findViewById(R.id.cell_line_three);
		if (null != textView) {
			wrappedLines = wrappedLines && formatLine(textView, contentItem, "3");
			usedLines = usedLines && (textView.getVisibility() == View.VISIBLE);
			textViews.add(textView);
		}

		// And now set up wrapping if all used.
		if (usedLines && wrappedLines) {
			// Only when every line present is shown is each one limited to a single line. This
			// overrides any NumberOfLines value that formatLine applied.
			for (TextView textViewX : textViews) {
				textViewX.setMaxLines(1);
			}
		}
		
		// A missing value or 1 shows the thumbnail; any other Integer hides the border container
		// instead. A value of another type throws ClassCastException here, and this one is not
		// caught.
		Integer thumbnailVisible = (Integer)getData().get(CONFIG_CELL_THUMBNAIL_VISIBLE);
		View oclListItemBorder = view.findViewById(R.id.list_item_border);
		
		if (thumbnailVisible == null || thumbnailVisible == 1) {
			RemoteImageView imageView = (RemoteImageView) view.findViewById(R.id.cell_thumbnail);
			if (imageView != null) {
				imageView.setVisibility(View.VISIBLE);

				imageView.setImageBitmap(defaultIcon);			
				if (contentItem.getIconUrl() != null) {
					imageView.loadWithImageAtUrl(contentItem.getIconUrl());
				}
			}

			// With a border color configured, the border view is painted in it; without one, its
			// padding is removed so it adds no space around the image.
			if (getData().containsKey(CONFIG_CELL_THUMBNAIL_BORDER_COLOR)) {
				int thumbnailBorderColor = getColorForKey(CONFIG_CELL_THUMBNAIL_BORDER_COLOR, DEFAULT_CELL_THUMBNAIL_BORDER_COLOR);
				oclListItemBorder.setBackgroundColor(thumbnailBorderColor);
			}
			else {
				oclListItemBorder.setPadding(0,0,0,0);
			}
			
			View oclListItemFrame = view.findViewById(R.id.list_item_frame);
			// The frame follows the same rule as the border, using its own color key.
			if (getData().containsKey(CONFIG_CELL_THUMBNAIL_FRAME_COLOR)) {
				int thumbnailFrameColor = getColorForKey(CONFIG_CELL_THUMBNAIL_FRAME_COLOR, DEFAULT_CELL_THUMBNAIL_FRAME_COLOR);
				oclListItemFrame.setBackgroundColor(thumbnailFrameColor);
			} 
			else {
				oclListItemFrame.setPadding(0,0,0,0);
			}
		}
		else {
			// In the hidden case only the border container is changed; the image view itself is
			// not touched.
			if (oclListItemBorder != null) {
				oclListItemBorder.setVisibility(View.GONE);
			}
		}
		
		return view;
	}

	public View createSummaryView(View view, Context context) {
		View result = null;
		
		// Returns null when no layout name is configured or when mapLayoutNameToResourceId gives
		// 0, so the caller then needs another way to create the row. The view argument is not
		// used.
		String cellLayout = (String)getData().get(CONFIG_CELL_LAYOUT);
		if (cellLayout != null) {
			int layoutResourceId = mapLayoutNameToResourceId(cellLayout, context);
			if (layoutResourceId != 0) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				result = vi.inflate(layoutResourceId, null);
			}
		}
		
		return result;
	}
	
	protected int getListViewBackgroundColor() {
		return getColorForKey(CONFIG_TABLE_BACKGROUND_COLOR, DEFAULT_TABLE_BACKGROUND_COLOR);
	}

	protected int getListViewSeparatorColor() {
		return getColorForKey(CONFIG_SEPARATOR_COLOR, DEFAULT_SEPARATOR_COLOR);
	}

	/**
	 * Replaces every % with the line label: ("TableViewCellLine%Visible", "3") gives
	 * "TableViewCellLine3Visible".
	 */
	protected String labelKey(String key, String line) {
		return key.replace("%",line);
	}

	// Returns whether the line is shown.
	protected boolean formatLine(TextView textLine, ContentItem contentItem, String line) {
		boolean lineVisible;
		String textSourceKey = labelKey(CONFIG_CELL_LINE_TEXT_SOURCE,line);
		String textSource = (String)getData().get(textSourceKey);
	    String textString = "";
	    
	    // Set the Text
	    ContentItemDAO contentItemDAO = ContentItemDAO.getInstance();
	    // The detail is looked up on every call, whatever the text source is.
	    ContentItemDetail detail = contentItemDAO.findDetail(contentItem, databaseManager);
	    
		// The recognized sources are title, subtitle, excerpt, content and timestamp. An unknown
		// name leaves the text empty, and the visibility test below then hides the line.
		if (textSource != null) {
			if (textSource.equals("title")) {
				textString = contentItem.getTitle();
			} else if (textSource.equals("subtitle")) {
				textString = contentItem.getSubtitle();
			} else if (textSource.equals("excerpt")) {
				textString = detail.excerpt;
			} else if (textSource.equals("content")) {
				textString = "By " + detail.excerpt;
			} else if (textSource.equals("timestamp")) {
				textString = BasicArticleFormatter.getDateString(contentItemDAO.getDateForContentItemDetail(detail));
			}
		} 
		else {		// Default situation, line1 uses title, line 2 uses subtitle, line 3 is blank.
			// These compare references, not contents. They match because formatSummaryView passes
			// string literals, which Java interns, so a label built at run time would fall through
			// and leave the text empty.
			if (line == "1") {
				textString = contentItem.getTitle();
			}
			else if (line == "2") {
				textString = contentItem.getSubtitle();
			}
		}

		// Set the visibility.	/ Visible by default for line one. 

		String visibleKey = labelKey(CONFIG_CELL_LINE_VISIBLE,line);
		Integer visibleInt = (Integer)getData().get(visibleKey);
		
		if ((null != textString && textString.length() == 0) || ((visibleInt != null) && (visibleInt != 1)) || ((visibleInt == null) && line != "1")) {
			textLine.setVisibility(View.GONE);
			lineVisible = false;
		} 
		else {
			textLine.setVisibility(View.VISIBLE);
			textLine.setText(textString);
		
			// Now set the style. 
			String fontSizeKey = labelKey(CONFIG_CELL_LINE_FONT_SIZE,line);
			// The font size must be an Integer; setTextSize with a single float uses scaled
			// pixels.
			Integer fontSize = (Integer)getData().get(fontSizeKey);
			
			if (fontSize != null) {
				textLine.setTextSize(fontSize.floatValue());
			}

			// Set lines and wrapping. 
			
			Integer maxLines;
			String maxLinesKey = labelKey(CONFIG_CELL_NUMBER_OF_LINES,line);
			maxLines = (Integer)getData().get(maxLinesKey);
			
			// The NumberOfLines setting can still be replaced by a limit of one line in
			// formatSummaryView when all the lines are shown.
			if (null != maxLines) {
				textLine.setMaxLines(maxLines);
			}
			
			// Determine the color of the text. 
			int textColor;

			String colorKey = labelKey(CONFIG_CELL_LINE_TEXT_COLOR,line);
			// When no color is configured, the text is white.
			textColor = getColorForKey(colorKey, DEFAULT_CELL_LINE_TEXT_COLOR);
			textLine.setTextColor(textColor);
	
			// Set Line Break Mode
			
			String lineBreakModeKey = labelKey(CONFIG_CELL_LINE_BREAK_MODE,line);
			String lineBreakMode = (String)getData().get(lineBreakModeKey);

			// Only the three truncate modes set an ellipsis position. Clip, both wrap modes,
			// unknown names and a missing key all clear it.
			if (null != lineBreakMode) {			
				if (lineBreakMode.equals("clip")) {
					textLine.setEllipsize(null);
				}
				else if (lineBreakMode.equals("character wrap")) {
					textLine.setEllipsize(null);
				}
				else if (lineBreakMode.equals("word wrap")) {
					textLine.setEllipsize(null);
				}
				else if (lineBreakMode.equals("truncate head")) {
					textLine.setEllipsize(TextUtils.TruncateAt.START);
				}
				else if (lineBreakMode.equals("truncate middle")) {
					textLine.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				}
				else if (lineBreakMode.equals("truncate tail")) {
					textLine.setEllipsize(TextUtils.TruncateAt.END);
				}
				else {
					textLine.setEllipsize(null);
				}
			}
			else {	// Default is word wrap.
				textLine.setEllipsize(null);
			}
			
			String textAlignmentKey = labelKey(CONFIG_CELL_LINE_TEXT_ALIGNMENT,line);
			String textAlignment = (String)getData().get(textAlignmentKey);

			// An unknown alignment name or a missing key leaves the gravity unchanged, so a
			// recycled row keeps whatever gravity it had before.
			if (null != textAlignment) {			
				if (textAlignment.equals("left")) {
					textLine.setGravity(Gravity.LEFT);
				}
				else if (textAlignment.equals("center")) {
					textLine.setGravity(Gravity.CENTER_HORIZONTAL);
				}
				else if (textAlignment.equals("right")) {
					textLine.setGravity(Gravity.RIGHT);
				}
			} 
			lineVisible = true;
		}
		
		return lineVisible;
	}
}
