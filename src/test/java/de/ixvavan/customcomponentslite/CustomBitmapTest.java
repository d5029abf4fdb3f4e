/*
 * Tests for the `CustomBitmap` helpers and for `EditPhotoActivity`. The helpers are cropping to
 * drawn content, cutting by a mask, computing scale dimensions, the threshold colour filter and
 * prescaled decoding. The activity tests write a PNG to external storage and open
 * `EditPhotoActivity` on its file URI. They then pick a mode and save under a name, which `save`
 * and `pattern` resolve in the app's patterns folder. `assertColor` checks the saved pixels byte
 * by byte.
 */
package de.ixvavan.customcomponentslite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.widget.Spinner;

import de.ixvavan.engravinghelperlite.Device;
import de.ixvavan.engravinghelperlite.EditPhotoActivity;
import de.ixvavan.engravinghelperlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CustomBitmapTest {

	/**
	 * Two opaque colours, used as fills and as the left and right halves of the test photo.
	 */
	private static final int A = Color.rgb(200, 40, 40), B = Color.rgb(220, 220, 100);

	@Test
	public void cropKeepsTheDrawnShapeAndLeavesItsInput() {
		Bitmap drawn = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColor(A);
		// The rectangle covers x 10 to 30 and y 5 to 25, so the crop must be exactly 20 × 20. Its
		// pixel (0, 0) matches the drawn pixel (10, 5).
		new Canvas(drawn).drawRect(10, 5, 30, 25, paint);
		Bitmap cropped = CustomBitmap.getCroppedBitmap(drawn);
		assertEquals(20, cropped.getWidth());
		assertEquals(20, cropped.getHeight());
		assertEquals(A, cropped.getPixel(0, 0));
		assertEquals(A, cropped.getPixel(19, 19));
		// The input keeps its size of 50 and its content, so cropping works on a new bitmap.
		assertEquals(50, drawn.getWidth());
		assertEquals(A, drawn.getPixel(10, 5));

		// A fully transparent input still gives a bitmap, one pixel wide and transparent.
		Bitmap empty = CustomBitmap.getCroppedBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		assertEquals(1, empty.getWidth());
		assertEquals(0, Color.alpha(empty.getPixel(0, 0)));
	}

	@Test
	public void cutKeepsTheSourceWhereTheMaskIsOpaque() {
		Bitmap source = Device.image(20, 10, A);
		Bitmap mask = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		// The default paint is opaque, so only the left 5 columns of the mask are opaque.
		new Canvas(mask).drawRect(0, 0, 5, 10, new Paint());
		Bitmap cut = CustomBitmap.getCutArea(source, mask);
		// (2, 5) lies inside the opaque columns and keeps `A`. (8, 5) lies outside, becomes
		// transparent, and stays `A` in the source.
		assertEquals(A, cut.getPixel(2, 5));
		assertEquals(0, Color.alpha(cut.getPixel(8, 5)));
		assertEquals(A, source.getPixel(8, 5));
	}

	@Test
	public void scaleDimensionsGiveTheLongerSideAndThePercentAtWhichThePictureFits() {
		// A 2000 × 1000 picture in a 960 × 780 area: the longer side fits 960, and 960 / 2000 = 48
		// %. Portrait 1000 × 2000 uses 780, and 780 / 2000 = 39 %. A 300 × 200 picture already
		// fits at 100 %. Negative sizes give 0 at 100 %.
		assertArrayEquals(new int[] { 960, 48 }, CustomBitmap.getScaleDimensions(960, 780, 2000, 1000));
		assertArrayEquals(new int[] { 780, 39 }, CustomBitmap.getScaleDimensions(960, 780, 1000, 2000));
		assertArrayEquals(new int[] { 300, 100 }, CustomBitmap.getScaleDimensions(960, 780, 300, 200));
		assertArrayEquals(new int[] { 0, 100 }, CustomBitmap.getScaleDimensions(960, 780, -1, -1));
	}

	@Test
	public void thresholdTurnsEachSideBlackOrWhiteWhateverTheMatrixHeld() {
		Bitmap grey = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		// The first pixel sits exactly at the threshold of 128. The second is one step above it in
		// red and green.
		grey.setPixel(0, 0, Color.rgb(128, 128, 128));
		grey.setPixel(1, 0, Color.rgb(129, 129, 128));
		ColorMatrix shared = new ColorMatrix();
		// The matrix first doubles every colour channel. The threshold filter must ignore this, as
		// the test name says.
		shared.setScale(2, 2, 2, 1);
		Paint paint = new Paint();
		paint.setColorFilter(CustomBitmap.thresholdModus(shared, 128));
		Bitmap result = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(grey, 0, 0, paint);
		// A value at the threshold turns black, and one just above it turns white.
		assertEquals(Color.BLACK, result.getPixel(0, 0));
		assertEquals(Color.WHITE, result.getPixel(1, 0));
	}

	@Test
	public void prescalingDecodesANewBitmapWhoseLongerSideIsTheSize() {
		Device.setUp();
		// A 300 × 1200 PNG is prescaled to 200. The longer side becomes 200 and the width becomes
		// 300 × 200 / 1200 = 50.
		File file = Device.writePng(new File(Environment.getExternalStorageDirectory(), "tall.png"), Device.image(300, 1200, A));
		CustomBitmap custom = new CustomBitmap(file.getPath(), 200);
		Bitmap first = custom.getPrescaledBitmap();
		assertEquals(50, first.getWidth());
		assertEquals(200, first.getHeight());
		// After the first bitmap is recycled, the next call must return a different object,
		// decoded again.
		first.recycle();
		assertNotSame(first, custom.getPrescaledBitmap());
	}

	@Test
	public void photoModesChangeTheSavedPictureAsNamed() {
		Bitmap photo = Device.image(60, 40, A);
		Paint paint = new Paint();
		paint.setColor(B);
		// The right half, x 30 to 60, is painted `B`, so the two sample points differ.
		new Canvas(photo).drawRect(30, 0, 60, 40, paint);
		EditPhotoActivity activity = open(photo);
		Spinner modes = (Spinner) activity.findViewById(R.id.edit_image_modus_spinner);
		// left and right half after threshold, negative, ghost, sepia, colour depth and metal
		int[][] expected = {
			{ Color.BLACK, Color.WHITE },
			{ Color.rgb(55, 215, 215), Color.rgb(35, 35, 155) },
			{ Color.argb(128, 172, 172, 172), Color.argb(128, 231, 231, 231) },
			{ Color.rgb(117, 104, 81), Color.rgb(255, 244, 190) },
			{ Color.rgb(200, 0, 0), Color.rgb(200, 200, 100) },
			{ Color.rgb(128, 128, 128), Color.rgb(128, 128, 128) } };
		// Modes 2 to 7 line up with the rows of `expected` through mode − 2. For example, negative
		// turns `A` (200, 40, 40) into (55, 215, 215).
		for (int mode = 2; mode <= 7; mode++) {
			modes.setSelection(mode);
			Device.idle();
			Bitmap saved = save(activity, "mode" + mode);
			// Each saved picture keeps the photo's size of 60 × 40.
			assertEquals(60, saved.getWidth());
			assertEquals(40, saved.getHeight());
			// (10, 20) falls in the left half and (45, 20) in the right half.
			assertColor(expected[mode - 2][0], saved.getPixel(10, 20));
			assertColor(expected[mode - 2][1], saved.getPixel(45, 20));
		}
		// the metal relief lights the edge between the halves
		assertColor(Color.rgb(247, 247, 247), BitmapFactory.decodeFile(pattern("mode7").getPath()).getPixel(30, 20));
	}

	@Test
	public void largePhotoOpensPrescaledToFit() {
		// The photo is 1000 wide, so its width ratio sets the saved height.
		EditPhotoActivity activity = open(Device.image(1000, 600, A));
		((Spinner) activity.findViewById(R.id.edit_image_modus_spinner)).setSelection(1);
		Device.idle();
		// The width of the container is read after the idle, and the saved picture must match it.
		int width = activity.findViewById(R.id.main_edit_image_container).getWidth();
		Bitmap saved = save(activity, "large");
		assertEquals(width, saved.getWidth());
		// The height keeps the 1000 : 600 ratio within 1 pixel. A width of 480 would give 288.
		assertEquals(width * 600 / 1000, saved.getHeight(), 1);
	}

	private static EditPhotoActivity open(Bitmap photo) {
		Device.setUp();
		// The photo is written to `photo.png` and passed as its file URI string in the `PHOTO_URI`
		// extra.
		File file = Device.writePng(new File(Environment.getExternalStorageDirectory(), "photo.png"), photo);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPhotoActivity.class)
				.putExtra("PHOTO_URI", Uri.fromFile(file).toString());
		// `setup()` takes the activity through its start-up, so it is ready for clicks when
		// returned.
		EditPhotoActivity activity = Robolectric.buildActivity(EditPhotoActivity.class, intent).setup().get();
		Device.idle();
		return activity;
	}

	private static Bitmap save(EditPhotoActivity activity, String name) {
		// Clicking save, idling and then answering with the name store the picture before it is
		// decoded.
		activity.findViewById(R.id.edit_image_save_canvas_button).performClick();
		Device.idle();
		Device.answer(name);
		return BitmapFactory.decodeFile(pattern(name).getPath());
	}

	private static File pattern(String name) {
		// This path is shared by `save` and the check on the metal relief.
		return new File(Environment.getExternalStorageDirectory(), "omd_engraving_helper_lite/patterns/" + name + ".png");
	}

	private static void assertColor(int expected, int actual) {
		// The unsigned shift reads all four bytes, alpha included, without sign extension. Each
		// byte may differ by 3, and the failure message shows the actual colour in hex.
		for (int shift = 0; shift < 32; shift += 8) {
			assertEquals(Integer.toHexString(actual), (expected >>> shift) & 0xFF, (actual >>> shift) & 0xFF, 3);
		}
	}
}
