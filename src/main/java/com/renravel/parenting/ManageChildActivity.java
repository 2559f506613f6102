/*
 * Shows a form for adding a new child or editing one passed in the launching intent, with a name,
 * a birthday from a date picker and a photo from a gallery crop picker. The birthday lives in
 * mYear, mMonth and mDay, which prepareDatePicker seeds and the picker callback updates. Save and
 * Cancel each show a progress dialog and run an AsyncTask. The save task rebuilds a Child from the
 * form, stores it through DataHelper, writes the photo to app storage, registers the birthday
 * notice and calls every static listener. When a task ends, the bitmap is recycled by cleanup.
 */
package com.renravel.parenting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravel.parenting.data.Child;
import com.renravel.parenting.data.DataHelper;
import com.renravel.parenting.utilities.BirthdayNotifyManager;
import com.renravel.parenting.utilities.ParentingDatePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ManageChildActivity extends BaseParentingActivity implements View.OnClickListener {

	/**
	 * Only dialog id that createDialog knows.
	 */
	private static final int BDAY_PICKER_DIALOG = 0;
	private static final String TAG = "ManageChildActivity";

	private TextView mAddBirthday;
	private TextView mAddPhoto;
	private EditText mAddName;
	private Button mAddSave;
	private Button mAddCancel;
	private int mYear;
	private int mMonth;
	private int mDay;
	private Context mContext;
	private Child mEditChild;
	private Bitmap mPhoto;
	private ImageView mPhotoPreview;
	private ProgressDialog mProgressDialog;

	private static final int PHOTO_PICKER_INTENT_ID = 0;
	/**
	 * Appended to the photo label once a photo is set, so the user can see one is attached.
	 */
	private static final String PHOTO_PICK_INDICATOR = " (Image)";

	/**
	 * Width and height, in pixels, that the crop picker is asked for; they also set its aspect
	 * ratio.
	 */
	private static final int PHOTO_MAX_WIDTH = 250;
	private static final int PHOTO_MAX_HEIGHT = 161;

	/**
	 * Static, so it is shared by every instance of this screen; it is created lazily on the first
	 * addListener.
	 */
	private static ArrayList<OnUpdateChildrenListener> mListeners;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_child);

		// The fields are set up only when checkForUpdateFromDeath returns false; otherwise they
		// stay null.
		if(!checkForUpdateFromDeath()) {

			sectionName = "Settings/ManageChildren";
			mContext = this;
			
			Child child = null;

			// try to populate from intent
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null && bundle.containsKey(Parenting.INTENT_RQST_CHILD)) {
				child = (Child) bundle.get(Parenting.INTENT_RQST_CHILD);
				
				// Editing starts with Save enabled; in add mode it is enabled here only after a
				// date is chosen in the picker.
				Button addChildSave = (Button) findViewById(R.id.addChildSave);
				addChildSave.setEnabled(true);
				mEditChild = child;
				// Loading the existing photo means a save without a new pick writes the same
				// picture back.
				mPhoto = child.getPhoto(this);

				Log.d(TAG, "Edit child id: "+child.getId());
			}

			initFields(child);

			prepareDatePicker(child);
		}
	}

	private void initFields(Child child) {
		
		mAddBirthday = (TextView) findViewById(R.id.addBirthday);
		mAddBirthday.setOnClickListener(this);

		mAddName = (EditText) findViewById(R.id.addName);
		mAddName.setOnClickListener(this);
		mAddPhoto = (TextView) findViewById(R.id.addPhoto);
		mAddPhoto.setOnClickListener(this);

		mAddSave = (Button) findViewById(R.id.addChildSave);
		mAddSave.setOnClickListener(this);

		mAddCancel = (Button) findViewById(R.id.addChildCancel);
		mAddCancel.setOnClickListener(this);
		
		mPhotoPreview = (ImageView) findViewById(R.id.addChildImagePreview);

		if (child != null) { // editing
			// populate from child
			mAddBirthday.setText(Parenting.ARTICLE_DATE_FORMAT.format(child.getBirthday()));
			// An empty or null name leaves the field blank, so saving keeps the name null.
			if (child.getName() != null && !child.getName().equals("")) {
				mAddName.setText(child.getName());
			}
			if(child.getPhoto() != null) {
				mAddPhoto.setText(getString(R.string.add_child_photo) + PHOTO_PICK_INDICATOR);
				mPhotoPreview.setImageBitmap(child.getPhoto(this));
			}
		}
	}

	/**
	 * Prepare the date picker (but don't show it yet) by setting up the initial
	 * date.
	 * 
	 * @param child
	 *            the child being edited, or null to start from today
	 */
	private void prepareDatePicker(Child child) {
		final Calendar cal = Calendar.getInstance();

		if (child != null) {
			cal.setTime(child.getBirthday());
		}

		// These three fields seed the picker and are what the save uses; if the picker is never
		// opened in add mode, the save uses today's date. Month is zero-based, so 0 is January.
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDateDisplay();
			Button addChildSave = (Button) findViewById(R.id.addChildSave);
			addChildSave.setEnabled(true);
		}
	};

	/**
	 * Updates mAddBirthday with current date set by the picker.
	 */
	private void updateDateDisplay() {
		Calendar cal = Calendar.getInstance();
		// Uses the same 09:00:00 time as the save, so the shown date matches the stored one.
		cal.set(mYear, mMonth, mDay, 9, 0, 0);
		Date date = new Date(cal.getTimeInMillis());
		mAddBirthday.setText(Parenting.ARTICLE_DATE_FORMAT.format(date));
	}

	/**
	 * Create our own dialogs that contain a birthday picker view
	 */
	protected Dialog createDialog(int id) {
		// Any id other than BDAY_PICKER_DIALOG returns null, and onClick calls show on the result.
		Dialog dialog = null;
		switch (id) {
		case BDAY_PICKER_DIALOG:
			dialog = new ParentingDatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		}
		return dialog;
	}

	private Runnable saveChildRunnable = new Runnable() {
		public void run() {
			// convert the birthday selection into a date
			final Calendar cal = Calendar.getInstance();
			// Only fields down to seconds are set; milliseconds keep the value from
			// Calendar.getInstance.
			cal.set(mYear, mMonth, mDay, 9, 0, 0);
			Child child = new Child();
			child.setBirthday(new Date(cal.getTimeInMillis()));

			// save the name if available
			String name = null;
			// An empty field is stored as a null name rather than an empty string.
			if (mAddName.getEditableText() == null || mAddName.getEditableText().toString().equals("")) {
			} else {
				name = mAddName.getEditableText().toString();
			}
			child.setName(name);

			// flag as pregnancy if the child is unborn
			if (child.isUnborn()) {
				child.setPregnancy(true);
			} else {
				child.setPregnancy(false);
			}

			if (mEditChild != null) { // editing
				// A new Child reuses the edited child's id, so updateChild overwrites that record.
				child.setId(mEditChild.getId());
				// insert/update dB entry
				setChildPhoto(child, mPhoto);
				DataHelper.getInstance(mContext).updateChild(child);
				BirthdayNotifyManager.registerBirthdayReciever(mContext, child);
				notifyListeners();

			} else { // create new one
				// insert/update dB entry
				final long childId = DataHelper.getInstance(mContext).insertChild(child);
				child.setId(childId);
				setChildPhoto(child, mPhoto);
				DataHelper.getInstance(mContext).updateChild(child);
				BirthdayNotifyManager.registerBirthdayReciever(mContext, child);
				notifyListeners();
			}
		};
	};

	private void setChildPhoto(Child child, Bitmap sourcePhoto) {
		// A null bitmap clears the stored photo, so editing a child without a photo leaves the
		// record without one.
		if(sourcePhoto == null) {
			child.setPhoto(null);
		} else {
			Uri savedPhotoUri = null;
			try {
				savedPhotoUri = savePhoto(child, sourcePhoto);
			} catch (IOException e) {
				// A failed write leaves the URI null, so the child is still saved, just without a
				// photo.
				Log.e(TAG, "Unable to save photo; saving null");
			}
			child.setPhoto(savedPhotoUri);
		}
	}

	private Uri savePhoto(Child child, Bitmap sourcePhoto) throws IOException {

		// One file per child id in the app's private files directory; saving again for the same id
		// replaces it.
		File targetFile = new File(getFilesDir().getAbsoluteFile() + File.separator + "childPhoto_"
				+ child.getId());
		FileOutputStream out = new FileOutputStream(targetFile);
		sourcePhoto.compress(Bitmap.CompressFormat.PNG, 90, out);
		out.close();
		return Uri.fromFile(targetFile);
	}

	public void startPhotoPicker() {
		final Intent gallIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
		gallIntent.setType("image/*");
		// These extras ask the picker to crop to 250:161, scale to 250x161 and return the bitmap
		// itself in the result.
		gallIntent.putExtra("crop", "true");
		gallIntent.putExtra("aspectX", PHOTO_MAX_WIDTH);
		gallIntent.putExtra("aspectY", PHOTO_MAX_HEIGHT);
		gallIntent.putExtra("outputX", PHOTO_MAX_WIDTH);
		gallIntent.putExtra("outputY", PHOTO_MAX_HEIGHT);
		gallIntent.putExtra("return-data", true);
		startActivityForResult(Intent.createChooser(gallIntent, "Get photo!"), PHOTO_PICKER_INTENT_ID);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks change nothing; the earlier photo stays.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PHOTO_PICKER_INTENT_ID:
				// returns scaled bitmap as the "data" extra
				final Bundle bundle = data.getExtras();
				if (bundle != null) {
					// With no extras, mPhoto and the preview keep their previous values.
					mPhoto = (Bitmap) bundle.getParcelable("data");
					mAddPhoto.setText(getString(R.string.add_child_photo) + PHOTO_PICK_INDICATOR);
					mPhotoPreview.setImageBitmap(mPhoto);
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v == mAddSave) {
			// Indeterminate and not cancelable, so the user waits until the task's onPostExecute
			// dismisses it.
			mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.saving), true, false);
			new SaveChildTask(saveChildRunnable).execute();
		} else if (v == mAddCancel) {
			mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.cancelling), true, false);
			new CancelAddTask().execute();
		} else if (v == mAddBirthday) {
			createDialog(BDAY_PICKER_DIALOG).show();
		} else if (v == mAddPhoto) {
			startPhotoPicker();
		}
	}
	
	@Override
	protected void onDestroy() {
		// A task still running finishes after this screen is gone; its dialog goes with the screen.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Recycles the bitmap after saving or cancelling; mPhoto must not be drawn or saved again
	 * afterwards, so the preview lets go of it first.
	 */
	private void cleanup() {
		if(mPhoto != null) {
			mPhotoPreview.setImageDrawable(null);
			mPhoto.recycle();
		}
	}

	private void showSavedDialog(final Context context) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		Resources res = context.getResources();
		String childName = mAddName.getEditableText().toString();
		if(childName == null || childName.equals("")) {
			childName = res.getString(R.string.default_child);
		}
		int message = R.string.add_child_succeess;
		if(mEditChild != null) {
			message = R.string.edit_child_success;
		}
		// The positive button only closes this screen. The negative (OK) button opens a fresh
		// instance with no child extra, which is add mode, and closes this one.
		builder.setMessage(String.format(res.getString(message), childName)).setCancelable(false)
				.setPositiveButton(res.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton(res.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						final Intent intent = new Intent(context, ManageChildActivity.class);
						ManageChildActivity.this.startActivity(intent);
						ManageChildActivity.this.finish();
		            }
		        });
		AlertDialog alert = builder.create();
		alert.show();
	}

	public interface OnUpdateChildrenListener {
		public void onUpdate();
	}

	private static void notifyListeners() {
		if (mListeners != null) {
			for (OnUpdateChildrenListener listener : mListeners) {
				listener.onUpdate();
			}
		}
	}

	/**
	 * The same listener added twice is called twice per notification.
	 */
	public static void addListener(OnUpdateChildrenListener listener) {
		if (mListeners == null) {
			mListeners = new ArrayList<OnUpdateChildrenListener>();
		}
		mListeners.add(listener);
	}

	public static void removeListener(OnUpdateChildrenListener listener) {
		if (mListeners != null) {
			mListeners.remove(listener);
		}
	}

	private class CancelAddTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs in doInBackground, so listeners' onUpdate is called off the main thread, even
			// though nothing was saved.
			notifyListeners();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.dismiss();
			// The bitmap is recycled before finish, and the task does not save first.
			cleanup();
			finish();
		}
	}

	/**
	 * Wraps saveChildRunnable so the database and file work runs in the background. Completion
	 * then returns to the main thread for the dialogs.
	 */
	private class SaveChildTask extends AsyncTask<Void, Void, Void> {
		
		private Runnable saveRunnable;
		
		public SaveChildTask(Runnable runnable) {
			saveRunnable = runnable;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			saveRunnable.run();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.dismiss();
			// showSavedDialog reads the name field before cleanup, and the photo has already been
			// written, so recycling it here is done last.
			showSavedDialog(mContext);
			cleanup();
		}
	}

}
