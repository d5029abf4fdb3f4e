package de.ixvavan.engravinghelperlite;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import de.ixvavan.capturephotolite.CapturePicActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's part in tests and in the start: its storage, and the other apps (gallery,
 * camera, crop) that answer the intents the app starts.
 */
public final class Device {

	/**
	 * Not a platform constant, only the action the crop app is installed for.
	 */
	public static final String CROP = "com.android.camera.action.CROP";

	private Device() {
	}

	/** Registers the storage and the camera and crop apps; AsyncTasks run in order on the main thread. */
	public static void setUp() {
		// 1 << 30 bytes, which is 262144 blocks of 4096.
		setUp(1L << 30);
	}

	public static void setUp(long freeBytes) {
		registerStorage(freeBytes);
		// AsyncTasks run at once in submission order, so a test sees their results after idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		installApp(MediaStore.ACTION_IMAGE_CAPTURE, "camera", null);
		installApp(CROP, "crop", "image/*");
		// Registered under the MediaStore authority, so media content URIs resolve to Gallery.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	/** The device's external and internal storage, with this many bytes free. */
	public static void registerStorage(long freeBytes) {
		// At 4096 bytes per block the int cast holds up to about 8 TiB. Total is one block more
		// than free.
		int blocks = (int) (freeBytes / 4096);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks + 1, blocks, blocks);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks + 1, blocks, blocks);
	}

	/** Installs an app that handles the action (and, if given, the data type). */
	public static void installApp(String action, String name, String type) {
		ComponentName app = new ComponentName("device." + name, "device." + name + ".Main");
		IntentFilter filter = new IntentFilter(action);
		// Implicit starts only match filters that carry the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			if (type != null) {
				// addDataType throws a checked exception for a malformed type, hence the try.
				filter.addDataType(type);
			}
			// "IfNotPresent" lets setUp run more than once in one test.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the launcher activity as Android does, accepts the EULA and declines the manual. */
	public static EngravingHelperMainActivity startMain() {
		setUp();
		EngravingHelperMainActivity main = Robolectric.setupActivity(EngravingHelperMainActivity.class);
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		// The EULA shows only when not yet accepted. Accepting it opens the manual offer, which is
		// declined.
		if (eula != null && eula.isShowing()) {
			eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
		}
		return main;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The user opens the spinner's list and taps an item, or leaves the list with back (position -1). */
	public static void choose(Spinner spinner, int position) {
		spinner.performClick();
		idle();
		// The list is read before cancel, because cancel dismisses the dialog that holds it.
		ListView list = dialog().getListView();
		if (position < 0) {
			dialog().cancel();
		} else {
			// as on a device, tapping the shown item fires no selection
			System.setProperty("robolectric.useRealSpinnerSelection", "true");
			list.performItemClick(list.getChildAt(position), position, position);
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
		idle();
	}

	public static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** Types the text into the field of the dialog shown and presses OK. */
	public static void answer(String text) {
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/** A finger goes down on the first point, moves through the others and lifts at the last. */
	public static void drag(View view, float... xy) {
		// xy holds x,y pairs and needs at least one. An odd length throws.
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[i], xy[i + 1], 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		idle();
	}

	/** The gallery answers the pick the activity started, its crop screen has the crop app crop it, the result goes back. */
	public static void pickAndCrop(Activity from, Bitmap picture) {
		// The same file is written on every call, so a later pick replaces the earlier picture.
		answerPick(from, writePng(new File(Environment.getExternalStorageDirectory(), "DCIM/pick.png"), picture));
		CapturePicActivity crop = launch(from, CapturePicActivity.class);
		crop.findViewById(R.id.photo_activity_capture_button).performClick();
		answerImageApp(crop, picture);
		returnResult(from, crop);
	}

	/** Starts the activity that the given one started last, with the intent it was started with. */
	public static <T extends Activity> T launch(Activity from, Class<T> cls) {
		// Peek first so the assertion can report an empty queue, then consume the start so the
		// next launch sees the one after it.
		Intent started = shadowOf(from).peekNextStartedActivity();
		assertNotNull("nothing was started", started);
		shadowOf(from).getNextStartedActivity();
		// The started intent is reused, so the activity gets the extras its starter sent.
		T activity = Robolectric.buildActivity(cls, started).setup().get();
		idle();
		return activity;
	}

	/** Hands the finished activity's result to the one that started it for a result. */
	public static void returnResult(Activity from, Activity started) {
		ShadowActivity done = shadowOf(started);
		// Matched to the pending request by the started activity's own intent.
		shadowOf(from).receiveResult(started.getIntent(), done.getResultCode(), done.getResultIntent());
		idle();
	}

	/** The gallery: answers the next ACTION_PICK with a content URI whose DATA is the file. */
	public static void answerPick(Activity from, File picture) {
		// Consumes the pending request, so each pick is answered once.
		Intent pick = shadowOf(from).getNextStartedActivityForResult().intent;
		Uri uri = Gallery.add(picture);
		shadowOf(from).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}

	/** The camera or the crop app: writes the picture to the output the intent names and answers OK. */
	public static Intent answerImageApp(Activity from, Bitmap picture) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("no app was asked", started);
		Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Android hands a camera a media-store URI for a file:// output (apps targeting below 30)
		writePng("content".equals(output.getScheme()) ? Gallery.rows.get(output.toString()) : new File(output.getPath()), picture);
		shadowOf(from).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(output));
		idle();
		return started.intent;
	}

	public static Bitmap image(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		return bitmap;
	}

	public static File writePng(File file, Bitmap bitmap) {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return file;
	}

	/** The device's media store: each picked picture is a row with DATA and TITLE. */
	public static class Gallery extends ContentProvider {
		/**
		 * Keyed by URI string. Ids count from size + 1, so they stay distinct while rows are only
		 * added.
		 */
		private static final Map<String, File> rows = new HashMap<String, File>();

		/** MediaStore.scanFile, which Android calls for a camera's file:// output: a row for the file. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// arg is the scanned file's path. The new row's URI is returned under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
			return out;
		}

		static Uri add(File file) {
			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(rows.size() + 1));
			rows.put(uri.toString(), file);
			return uri;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			File file = rows.get(uri.toString());
			MatrixCursor cursor = new MatrixCursor(projection);
			// An unknown URI gives an empty cursor, not null.
			if (file != null) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// DATA gets the full path, and every other requested column (TITLE) the file
					// name.
					row[i] = MediaStore.Images.Media.DATA.equals(projection[i]) ? file.getPath() : file.getName();
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
