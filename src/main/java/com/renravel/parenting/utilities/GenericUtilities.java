package com.renravel.parenting.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.renravel.parenting.Parenting;
import com.renravel.parenting.R;
import com.renravel.parenting.data.Child;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Static helpers shared by the screens: passing push and birthday extras on, the reference
 * database assembly, the carousel card image and the network check.
 */
public class GenericUtilities {

	/**
	 * Copies the push message extras of the activity's intent onto the next intent.
	 * @return true when there were any
	 */
	public static boolean passThroughAirMail(Activity from, Intent to) {
		Bundle extras = from.getIntent().getExtras();
		boolean passed = false;
		// Each extra is copied on its own, so a message without an extra is still passed.
		if (extras != null && extras.containsKey(Parenting.UA_MESSAGE)) {
			to.putExtra(Parenting.UA_MESSAGE, extras.getString(Parenting.UA_MESSAGE));
			passed = true;
		}
		if (extras != null && extras.containsKey(Parenting.UA_EXTRA)) {
			to.putExtra(Parenting.UA_EXTRA, extras.getString(Parenting.UA_EXTRA));
			passed = true;
		}
		return passed;
	}

	/**
	 * Copies the child of a birthday notification onto the next intent.
	 */
	public static void passThroughBirthdayNotify(Activity from, Intent to) {
		Bundle extras = from.getIntent().getExtras();
		if (extras != null && extras.containsKey(Parenting.INTENT_RQST_CHILD)) {
			to.putExtra(Parenting.INTENT_RQST_CHILD, extras.getSerializable(Parenting.INTENT_RQST_CHILD));
		}
	}

	public static boolean isDatabaseExist(File database) {
		return database.exists();
	}

	/**
	 * Joins the assets named by partPattern (0, 1, 2, ... until one is missing) into target. The
	 * parts are written to a temporary file first, so a failed assembly leaves no target behind.
	 */
	public static void reassembleDatabase(Context context, File target, String partPattern) throws IOException {
		AssetManager assets = context.getAssets();
		// The temp file sits beside target, so the final renameTo stays on one file system.
		File temp = new File(target.getAbsolutePath() + ".temp");
		OutputStream out = new FileOutputStream(temp);
		byte[] buffer = new byte[8192];
		try {
			// Parts are numbered from 0: "ref.db.%d" opens ref.db.0, ref.db.1 and so on, until a
			// number has no asset.
			for (int part = 0; ; part++) {
				InputStream in;
				try {
					in = assets.open(String.format(partPattern, part));
				} catch (FileNotFoundException e) {
					// A missing first part means there is no database and is an error. A later
					// missing part ends the list.
					if (part == 0) {
						throw e;
					}
					break;
				}
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				in.close();
			}
			// Closed before the rename, so all bytes are in the file when it gets the target's
			// name.
			out.close();
		} catch (IOException e) {
			out.close();
			temp.delete();
			throw e;
		}
		if (!temp.renameTo(target)) {
			temp.delete();
			throw new IOException("Unable to move " + temp + " to " + target);
		}
	}

	/**
	 * Shows a push that arrives while a screen is up; Read opens it as a tap on the notification
	 * does.
	 */
	public static AirMailHelper.OnNotificationReceivedListener createOnNotificationReceivedListener(final Activity activity) {
		return new AirMailHelper.OnNotificationReceivedListener() {

			@Override
			public void onReceive(final String message, final String extra) {
				// The dialog is always built and shown on the UI thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(message)
						       .setPositiveButton(activity.getString(R.string.read), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   // A click listener must be registered with AirMailHelper by
						        	   // the time Read is pressed.
						        	   AirMailHelper.getInstance().getOnNotificationClickListener().onClick(message, extra);
						           }
						       })
						       .setNegativeButton(activity.getString(R.string.close), null);
						builder.create().show();
					}
				});
			}
		};
	}

	/**
	 * Draws a carousel card: the background (none when backgroundResId is 0), the title at its
	 * foot, the children's photos along its top, and a fading mirror image below it.
	 */
	public static Drawable generateReflectedBitmapWithTextAndPhotos(Context context, int backgroundResId, String title, ArrayList<Child> children) {
		float density = context.getResources().getDisplayMetrics().density;
		Bitmap background = backgroundResId != 0 ? BitmapFactory.decodeResource(context.getResources(), backgroundResId) : null;
		// With no background the card is 160x200 dp, e.g. 320x400 px at density 2.
		int width = background != null ? background.getWidth() : (int) (160 * density);
		int height = background != null ? background.getHeight() : (int) (200 * density);
		// The mirror is a third of the card. For a 400 px card at density 2 that is 133 px, plus a
		// 4 px gap, giving a 537 px bitmap.
		int reflectionHeight = height / 3;
		int gap = (int) (2 * density);

		Bitmap result = Bitmap.createBitmap(width, height + gap + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		if (background != null) {
			canvas.drawBitmap(background, 0, 0, null);
		} else {
			Paint card = new Paint();
			card.setColor(Color.DKGRAY);
			canvas.drawRect(0, 0, width, height, card);
		}

		int padding = (int) (8 * density);
		int photoSize = (int) (48 * density);
		int left = padding;
		if (children != null) {
			for (Child child : children) {
				Bitmap photo = child.getPhoto(context);
				// Missing photos take no slot, and photos that would pass the right edge are left
				// out. On a 320 px card at density 2, photos start at 16 and 128; a third at 240
				// would end at 336, so only two fit.
				if (photo != null && left + photoSize <= width) {
					canvas.drawBitmap(photo, null, new Rect(left, padding, left + photoSize, padding + photoSize), null);
					left += photoSize + padding;
				}
			}
		}

		if (title != null) {
			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextSize(14 * density);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setShadowLayer(2 * density, 0, 0, Color.BLACK);
			StaticLayout text = new StaticLayout(title, textPaint, width - 2 * padding, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
			canvas.save();
			// The text block ends padding above the card's bottom edge and grows upward as lines
			// are added.
			canvas.translate(padding, height - padding - text.getHeight());
			text.draw(canvas);
			canvas.restore();
		}

		Matrix mirror = new Matrix();
		mirror.preScale(1, -1);
		// Taken from the bottom third of the finished card, title included, and flipped upside
		// down.
		Bitmap reflection = Bitmap.createBitmap(result, 0, height - reflectionHeight, width, reflectionHeight, mirror, false);
		canvas.drawBitmap(reflection, 0, height + gap, null);
		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, height + gap, 0, result.getHeight(), 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		// DST_IN keeps the reflection's pixels scaled by the gradient's alpha, from 0x70 (about
		// 44%) at its top to clear at its bottom.
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height + gap, width, result.getHeight(), fade);

		return new BitmapDrawable(context.getResources(), result);
	}

	/**
	 * Says whether a network is up, and otherwise tells the user that there is none.
	 */
	public static boolean isNetworkAvailableDialog(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		// A network still connecting counts as none.
		if (info != null && info.isConnected()) {
			return true;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.network_unavailable))
		       .setMessage(context.getString(R.string.network_unavailable_text))
		       .setPositiveButton(context.getString(R.string.close), null);
		builder.create().show();
		return false;
	}
}
