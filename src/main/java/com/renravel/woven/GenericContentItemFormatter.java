/*
 * Builds or reuses a list row for a content item. When no view is passed in, it inflates the
 * layout given at construction. It then puts the title and subtitle into the first two text lines
 * and shows a bundled default thumbnail while the item's icon URL loads into the image view. Each
 * child lookup by id is null-checked, so a layout without one of these children is still accepted.
 */
package com.renravel.woven;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renravel.adslib.R;
import com.renravel.utilityviews.RemoteImageView;

public class GenericContentItemFormatter implements ContentItemFormatter {
	
	public static int CELL_LINE_ONE_ID;
	public static int CELL_LINE_TWO_ID;
	public static int CELL_THUMBNAIL_ID;
	public static int CELL_THUMBNAIL_DEFAULT_IMAGE_ID;
	
	private int viewResourceId;
	private Bitmap defaultIcon;
	
	private Context context;
	
	public GenericContentItemFormatter(Context context, int viewResourceId) {
		this.viewResourceId = viewResourceId;
		this.context = context;
	}
	
	public View getView(View convertView, ContentItem article) {
		View view = convertView;
		
		if (null != article) {
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(viewResourceId, null);
			}
			
			// The default bitmap is decoded again on every call, and it is set before the remote
			// load starts, so a recycled row does not keep the image from its earlier item.
			defaultIcon = BitmapFactory.decodeResource(view.getResources(), R.drawable.thumbnail_default);
			
			TextView textView = (TextView) view.findViewById(R.id.cell_line_one);

			if(null != textView) {
				textView.setText(article.getTitle() );
			}
			
			textView = (TextView) view.findViewById(R.id.cell_line_two);

			if (null != textView) {
				textView.setText(article.getSubtitle() );
			}

			RemoteImageView imageView = (RemoteImageView)view.findViewById(R.id.cell_thumbnail);
			if (imageView != null) {
				imageView.setImageBitmap(defaultIcon);
			
				if (article.getIconUrl() != null) {
					imageView.loadWithImageAtUrl(article.getIconUrl());
				}
			}
		} else if (view == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(viewResourceId, null);
		}
			
		return view;
	}	
}
