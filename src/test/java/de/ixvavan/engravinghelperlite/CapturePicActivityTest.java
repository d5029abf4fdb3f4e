/*
 * Tests of how a picture reaches the main screen through `CapturePicActivity`. The picture comes
 * from the camera or from a gallery pick and is cropped by an outside crop app. For photo and
 * gallery pictures, the result goes back to main, and the positive button of main's dialog starts
 * `CreateEngravingPatternActivity` on the cropped URI. For the edit route, the result starts
 * `EditPhotoActivity` instead. The helpers run in order: `pick` opens the capture screen,
 * `cropAndReturn` answers the crop, and `assertPatternStartedOn` checks what main starts.
 * Cancelling and missing camera or crop apps are tested too.
 */
package de.ixvavan.engravinghelperlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import de.ixvavan.capturephotolite.CapturePicActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Photo or gallery picture, cropped by the device, handed back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class CapturePicActivityTest {

	/**
	 * A fresh main screen is started before each test. `cropAndReturn` and
	 * `assertPatternStartedOn` send results to it and read from it.
	 */
	private EngravingHelperMainActivity main;
	/**
	 * The app folder under external storage, with a trailing slash, so the `photos/` and `images/`
	 * prefixes can be appended.
	 */
	private String app;

	@Before
	public void start() {
		main = Device.startMain();
		app = Environment.getExternalStorageDirectory() + "/omd_engraving_helper_lite/";
	}

	/** Gallery answers the pick started by the button with a data URI only; returns the crop screen. */
	private CapturePicActivity pick(Activity from, int button, File picture) {
		// The button click starts the gallery pick, which is answered with `picture` before the
		// capture screen is launched from `from`.
		from.findViewById(button).performClick();
		Device.answerPick(from, picture);
		return Device.launch(from, CapturePicActivity.class);
	}

	private File picture() {
		// An 8 × 6 green PNG in the DCIM folder stands for a gallery picture.
		return Device.writePng(new File(Environment.getExternalStorageDirectory(), "DCIM/p.png"), Device.image(8, 6, Color.GREEN));
	}

	/** The crop app answers; the result goes back to main, which must show the pattern dialog. */
	private Uri cropAndReturn(CapturePicActivity capture) {
		// The crop intent must ask for cropping through the `crop` extra set to "true".
		Intent crop = Device.answerImageApp(capture, Device.image(5, 4, Color.BLUE));
		assertEquals("true", crop.getStringExtra("crop"));
		Device.returnResult(main, capture);
		// `EXTRA_OUTPUT` is the file the crop app was told to write, and this is the URI passed on
		// to the pattern screen.
		return crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	private void assertPatternStartedOn(Uri cropped) {
		Device.click(Device.dialog(), AlertDialog.BUTTON_POSITIVE);
		// The dialog's positive button must start the pattern screen with the cropped URI as a
		// string in `PHOTO_URI`.
		Intent pattern = shadowOf(main).getNextStartedActivity();
		assertEquals(CreateEngravingPatternActivity.class.getName(), pattern.getComponent().getClassName());
		assertEquals(cropped.toString(), pattern.getStringExtra("PHOTO_URI"));
	}

	@Test
	public void photoIsTakenCroppedAndOfferedForAPattern() {
		main.findViewById(R.id.engraving_helper_photo_button).performClick();
		CapturePicActivity capture = Device.launch(main, CapturePicActivity.class);
		capture.findViewById(R.id.photo_activity_capture_button).performClick();
		// The camera is answered with a red 8 × 6 image.
		Device.answerImageApp(capture, Device.image(8, 6, Color.RED));
		// the crop is asked for the camera's photo
		String photo = shadowOf(capture).peekNextStartedActivityForResult().intent.getData().getPath();
		assertTrue(photo, photo.startsWith(app + "photos/engraving_photo_"));
		// The photo file under `photos/` holds the camera's red image.
		assertEquals(Color.RED, BitmapFactory.decodeFile(photo).getPixel(0, 0));
		Uri cropped = cropAndReturn(capture);
		// The crop writes into `images/`, and photo names begin with "engraving_photo_".
		assertTrue(cropped.getPath(), cropped.getPath().startsWith(app + "images/engraving_photo_"));
		assertPatternStartedOn(cropped);
	}

	@Test
	public void galleryPictureIsCroppedAndOfferedForAPattern() {
		File picture = picture();
		CapturePicActivity capture = pick(main, R.id.engraving_helper_folder_button, picture);
		capture.findViewById(R.id.photo_activity_capture_button).performClick();
		// The gallery picture goes to the crop unchanged, as its own file URI.
		assertEquals(Uri.fromFile(picture), shadowOf(capture).peekNextStartedActivityForResult().intent.getData());
		Uri cropped = cropAndReturn(capture);
		// Cropped gallery pictures are named "engraving_gallery_pic_".
		assertTrue(cropped.getPath(), cropped.getPath().startsWith(app + "images/engraving_gallery_pic_"));
		assertPatternStartedOn(cropped);
	}

	@Test
	public void galleryPictureIsCroppedAndEditedAndItsBackgroundCanBeChanged() {
		File picture = picture();
		CapturePicActivity capture = pick(main, R.id.engraving_helper_edit_photo_button, picture);
		capture.findViewById(R.id.photo_activity_capture_button).performClick();
		Uri cropped = cropAndReturn(capture);
		// `peek` leaves the started intent in place, so the edit screen can still be launched from
		// main.
		assertEquals(EditPhotoActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
		EditPhotoActivity edit = Device.launch(main, EditPhotoActivity.class);
		assertEquals(cropped.toString(), edit.getIntent().getStringExtra("PHOTO_URI"));
		// change background: the picked picture goes to the crop screen
		capture = pick(edit, R.id.edit_image_load_canvas_button, picture);
		// From the edit screen, the capture screen only crops. The picture is passed as a plain
		// file path, not a URI string.
		assertEquals("CROP_IMAGE_ONLY", capture.getIntent().getStringExtra("OPTION"));
		assertEquals(picture.getPath(), capture.getIntent().getStringExtra("IMAGE_TO_CROP_URI"));
	}

	@Test
	public void cancelReturnsNothing() {
		main.findViewById(R.id.engraving_helper_photo_button).performClick();
		CapturePicActivity capture = Device.launch(main, CapturePicActivity.class);
		// Cancel finishes the capture screen with `RESULT_CANCELED` and no intent.
		capture.findViewById(R.id.photo_activity_cancel_button).performClick();
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
		assertNull(shadowOf(capture).getResultIntent());
		Device.returnResult(main, capture);
		// After the cancelled result reaches main, no dialog is shown and no activity is started.
		assertFalse(Device.dialog().isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void withoutCameraOrCropAppAWarningIsShown() {
		// Both components are removed from the package manager, so neither the camera nor the crop
		// app resolves.
		shadowOf(main.getPackageManager()).removeActivity(new ComponentName("device.camera", "device.camera.Main"));
		shadowOf(main.getPackageManager()).removeActivity(new ComponentName("device.crop", "device.crop.Main"));
		main.findViewById(R.id.engraving_helper_photo_button).performClick();
		CapturePicActivity capture = Device.launch(main, CapturePicActivity.class);
		capture.findViewById(R.id.photo_activity_capture_button).performClick();
		// Without a camera, the capture button shows the camera warning.
		assertEquals(main.getString(R.string.no_camera_suported_warning), shadowOf(Device.dialog()).getMessage());
		capture = pick(main, R.id.engraving_helper_folder_button, picture());
		capture.findViewById(R.id.photo_activity_capture_button).performClick();
		// For a gallery pick without a crop app, the capture button shows the crop warning
		// instead.
		assertEquals(main.getString(R.string.no_crop_supported_warning), shadowOf(Device.dialog()).getMessage());
	}
}
