/*
 * Obtains a picture for a calling activity by chaining the device's camera and crop apps, then
 * returns the cropped file's location. onCreate reads the OPTION extra once into mShootPhoto. That
 * flag picks the screen texts, what the capture button starts and which result key is used. In
 * shoot mode the camera writes to mPhotoFile, and a successful camera result passes that file to
 * cropImage; in crop-only mode the button crops the given path directly. A successful crop has
 * written mCroppedFile, whose file URI is returned before the activity finishes.
 */
package de.ixvavan.capturephotolite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.ixvavan.engravinghelperlite.R;

import java.io.File;

/*****************************
 * Gets a picture for the caller
 *
 *    - OPTION "SHOOT_PHOTO": camera, then crop; result PICTURE_CAPTURED
 *    - OPTION "CROP_IMAGE_ONLY": crop of IMAGE_TO_CROP_URI (a file path); result IMAGE_CROPPED
 *    - results are file:// URI strings; cancel gives RESULT_CANCELED without data
 */
public class CapturePicActivity extends Activity {

	private TextView mMessageView;
	private Button mCaptureButton;
	private Button mCancelButton;

	/**
	 * Request codes that tell the camera's result apart from the crop's in onActivityResult.
	 */
	private int TAKE_PHOTO = 1;
	private int CROP_PHOTO = 2;

	/**
	 * True only when OPTION is exactly "SHOOT_PHOTO"; a missing or different value means
	 * crop-only, because equals on the literal gives false for null.
	 */
	private boolean mShootPhoto;
	/**
	 * Both files are set just before the external app starts and are read back in
	 * onActivityResult, since the result intent's data is never used.
	 */
	private File mPhotoFile;
	private File mCroppedFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, whose findViewById calls look in it.
		setContentView(R.layout.get_picture_activity_layout);

		mShootPhoto = "SHOOT_PHOTO".equals(getIntent().getStringExtra("OPTION"));

		init();
		setListeners();
	}

	private void init() {
		mMessageView = (TextView) findViewById(R.id.photo_activity_message_view);
		mCaptureButton = (Button) findViewById(R.id.photo_activity_capture_button);
		mCancelButton = (Button) findViewById(R.id.photo_activity_cancel_button);

		if (mShootPhoto) {
			mMessageView.setText(R.string.take_profile_photo_message);
			mCaptureButton.setText(R.string.photo_activity_capture_button_text);
			mCancelButton.setText(R.string.photo_activity_cancel_button_text);
		} else {
			mMessageView.setText(R.string.crop_image_message);
			mCaptureButton.setText(R.string.crop_pic_only_crop_button_text);
			mCancelButton.setText(R.string.crop_pic_only_cancel_button_text);
		}
	}

	private void setListeners() {
		mCaptureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mShootPhoto) {
					takePhoto();
				} else {
					// The path extra is read at each click; the crop's file takes the
					// gallery-picture name prefix.
					cropImage(new File(getIntent().getStringExtra("IMAGE_TO_CROP_URI")), R.string.engraving_photo_file_name_gallery_pic_beginning);
				}
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Starts the device's camera, which writes the photo to a new file under /photos/.
	 */
	private void takePhoto() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// resolveActivity gives null when no installed app handles the intent; then only a warning
		// shows and nothing is started.
		if (cameraIntent.resolveActivity(getPackageManager()) == null) {
			showWarning(R.string.no_camera_suported_warning);
			return;
		}
		mPhotoFile = newFile("/omd_engraving_helper_lite/photos/", R.string.engraving_photo_file_name_beginning, ".jpg");
		// EXTRA_OUTPUT makes the camera store the full photo in this file.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
		startActivityForResult(cameraIntent, TAKE_PHOTO);
	}

	/**
	 * Starts the device's crop app on the source, which writes the result to a new file under /images/.
	 */
	private void cropImage(File source, int nameBeginning) {
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(Uri.fromFile(source), "image/*");
		if (cropIntent.resolveActivity(getPackageManager()) == null) {
			showWarning(R.string.no_crop_supported_warning);
			return;
		}
		mCroppedFile = newFile("/omd_engraving_helper_lite/images/", nameBeginning, ".png");
		cropIntent.putExtra("crop", "true");
		// With return-data false the crop app writes to the EXTRA_OUTPUT file instead of putting a
		// bitmap into the result.
		cropIntent.putExtra("return-data", false);
		cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCroppedFile));
		startActivityForResult(cropIntent, CROP_PHOTO);
	}

	private File newFile(String folder, int nameBeginning, String ending) {
		// mkdirs creates any missing folders under the external storage root and leaves existing
		// ones as they are.
		File dir = new File(Environment.getExternalStorageDirectory().toString() + folder);
		dir.mkdirs();
		// The name is the resource text, then the current milliseconds, then the ending, for
		// example prefix + 123456789 + ".png".
		return new File(dir, getString(nameBeginning) + System.currentTimeMillis() + ending);
	}

	private void showWarning(int message) {
		AlertDialog.Builder warningBuilder = new AlertDialog.Builder(this);
		warningBuilder.setMessage(message);
		warningBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		warningBuilder.create().show();
	}

	/**
	 * The photo goes on to the crop; the cropped file goes back to the caller.
	 * A cancelled camera or crop leaves this screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == TAKE_PHOTO) {
			// The photo just written goes straight on to the crop, keeping the photo name prefix
			// for the cropped file.
			cropImage(mPhotoFile, R.string.engraving_photo_file_name_beginning);
		} else if (requestCode == CROP_PHOTO) {
			Intent result = new Intent();
			// The key follows the mode, so callers read PICTURE_CAPTURED after shooting and
			// IMAGE_CROPPED after a crop-only run.
			result.putExtra(mShootPhoto ? "PICTURE_CAPTURED" : "IMAGE_CROPPED", Uri.fromFile(mCroppedFile).toString());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
