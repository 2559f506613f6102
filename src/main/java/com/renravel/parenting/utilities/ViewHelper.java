package com.renravel.parenting.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renravel.parenting.R;
import com.renravel.woven.ContentItem;

/**
 * Fills a screen's section header.
 */
public class ViewHelper {

	/**
	 * Puts the overlay layout into the activity's R.id.overlay: the section's title, its image
	 * (drawable named by the lower-cased key) and its logo ("<key>_logo"), each shown only when
	 * there is such a drawable; with no section, the app's logo stands in the middle.
	 */
	public static void initOverlay(Context context, Activity activity, ContentItem section) {
		RelativeLayout overlay = (RelativeLayout) activity.findViewById(R.id.overlay);
		// Cleared first, so calling this again replaces the header instead of stacking a second
		// one.
		overlay.removeAllViews();
		// Inflated against the container but not attached, so the root gets RelativeLayout params.
		// It is then added by hand.
		View view = LayoutInflater.from(context).inflate(R.layout.overlay, overlay, false);
		overlay.addView(view);

		// With no section, the title, image and logo stay as the layout inflates them.
		if (section == null) {
			view.findViewById(R.id.overlayCenterLogo).setVisibility(View.VISIBLE);
			return;
		}
		((TextView) view.findViewById(R.id.overlayTitle)).setText(section.getTitle());
		// Drawable resource names are lower case, so a key such as "Pregnancy" looks up
		// "pregnancy" and "pregnancy_logo".
		String key = section.getAppUniqueKey().toLowerCase();
		setImage(context, (ImageView) view.findViewById(R.id.overlayImage), key);
		setImage(context, (ImageView) view.findViewById(R.id.overlayLogo), key + "_logo");
	}

	private static void setImage(Context context, ImageView image, String name) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		// getIdentifier gives 0 when there is no such drawable. The view is then left as inflated.
		if (id != 0) {
			image.setImageResource(id);
			image.setVisibility(View.VISIBLE);
		}
	}
}
