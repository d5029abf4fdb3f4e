package de.ixvavan.engravinghelperlite;

import static de.ixvavan.engravinghelperlite.CreateCustomPatternActivityTest.click;
import static de.ixvavan.engravinghelperlite.CreateCustomPatternActivityTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Edit photo, from the main screen's edit button (gallery, then crop). */
@RunWith(RobolectricTestRunner.class)
public class EditPhotoActivityTest {

	private static final int SAVE = R.id.edit_image_save_canvas_button;

	private EditPhotoActivity edit;

	/** A 100x60 photo: left half (100, 60, 40), right half (200, 180, 160); standard mode chosen. */
	private void open() {
		EngravingHelperMainActivity main = Device.startMain();
		Bitmap photo = Device.image(100, 60, Color.rgb(100, 60, 40));
		Paint right = new Paint();
		right.setColor(Color.rgb(200, 180, 160));
		new Canvas(photo).drawRect(50, 0, 100, 60, right);
		main.findViewById(R.id.engraving_helper_edit_photo_button).performClick();
		Device.pickAndCrop(main, photo);
		edit = Device.launch(main, EditPhotoActivity.class);
		mode(1);
	}

	/**
	 * The position is the spinner index; these tests use 1, 2, 6 and 7.
	 */
	private void mode(int position) {
		Device.choose((Spinner) edit.findViewById(R.id.edit_image_modus_spinner), position);
	}

	/** Types the value and presses the keyboard's Done key. */
	private EditText type(int field, String value) {
		EditText input = (EditText) edit.findViewById(field);
		input.setText(value);
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Device.idle();
		return input;
	}

	/**
	 * The delta of 1.0 lets each channel be off by one, so 229 to 231 all pass for 230.
	 */
	private static void assertRgb(int r, int g, int b, int pixel) {
		assertEquals(r, Color.red(pixel), 1.0);
		assertEquals(g, Color.green(pixel), 1.0);
		assertEquals(b, Color.blue(pixel), 1.0);
	}

	@Test
	public void valueFieldsChangeTheSavedPixels() {
		open();
		type(R.id.edit_image_saturation_input_view, "1");
		type(R.id.edit_image_contrast_input_view, "2");
		type(R.id.edit_image_brightness_input_view, "10");
		type(R.id.edit_image_red_input_view, "20");
		type(R.id.edit_image_green_input_view, "0");
		type(R.id.edit_image_blue_input_view, "5");
		// With contrast 2, brightness 10 and channels 20/0/5, the dark half becomes 2*100+20+10 =
		// 230, 2*60+0+10 = 130 and 2*40+5+10 = 95.
		Bitmap png = save(edit, SAVE, "values");
		assertEquals(100, png.getWidth());
		// contrast * colour + channel + brightness
		assertRgb(230, 130, 95, png.getPixel(20, 30));

		// an empty field counts as 0 and shows it
		assertEquals("0", type(R.id.edit_image_brightness_input_view, "").getText().toString());
		// Brightness is back to 0, so each channel drops by 10: 220, 120, 85.
		assertRgb(220, 120, 85, save(edit, SAVE, "empty").getPixel(20, 30));
		// so does a lone "-" or "." in each value field
		for (int field : new int[] { R.id.edit_image_brightness_input_view, R.id.edit_image_contrast_input_view, R.id.edit_image_saturation_input_view,
				R.id.edit_image_threshold_input_view, R.id.edit_image_red_input_view, R.id.edit_image_green_input_view, R.id.edit_image_blue_input_view }) {
			// The threshold field is checked here too, although standard mode is still chosen.
			assertEquals("0", type(field, "-").getText().toString());
			assertEquals("0", type(field, ".").getText().toString());
		}

		// threshold 200: both halves (means 67 and 180) turn black; the default 128 keeps the right one white
		mode(2);
		// The means are of the unfiltered photo: (100+60+40)/3 = 66.7 and (200+180+160)/3 = 180.
		type(R.id.edit_image_threshold_input_view, "200");
		png = save(edit, SAVE, "threshold");
		assertEquals(Color.BLACK, png.getPixel(20, 30));
		assertEquals(Color.BLACK, png.getPixel(80, 30));

		// colour depth and metal draw without the standard mode's filter
		mode(6);
		png = save(edit, SAVE, "depth");
		// Each channel is expected on the multiple of 50 at or below it: 60 to 50, 40 to 0, 180 to
		// 150, 160 to 150.
		assertRgb(100, 50, 0, png.getPixel(20, 30));
		assertRgb(200, 150, 150, png.getPixel(80, 30));
		mode(7);
		assertRgb(128, 128, 128, save(edit, SAVE, "metal").getPixel(20, 30));
	}

	@Test
	public void cutRebuildRotateResizeAndChangeBackground() {
		open();
		// Drags and draws go to the container's first child, the drawing view.
		View view = ((ViewGroup) edit.findViewById(R.id.main_edit_image_container)).getChildAt(0);
		click(edit, R.id.edit_image_cut_box);
		// outline of a 30x40 area, 10 px right of the photo's left edge (the photo sits centred at 70, 195)
		Device.drag(view, 80, 200, 110, 200, 110, 240, 80, 240);
		// the screen shows the frame (Robolectric renders none)
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// The traced box sets the saved size: 110 - 80 = 30 wide and 240 - 200 = 40 high.
		click(edit, R.id.edit_image_cut_out_button);
		Bitmap png = save(edit, SAVE, "cut");
		assertEquals(30, png.getWidth());
		assertEquals(40, png.getHeight());

		// Rebuilding brings back the whole 100 px wide photo.
		click(edit, R.id.edit_image_rebuild_button);
		assertEquals(100, save(edit, SAVE, "rebuilt").getWidth());

		click(edit, R.id.edit_image_rotate_bg_right);
		click(edit, R.id.edit_image_resize_bitmap_minus_button);
		png = save(edit, SAVE, "turned");
		// Turning swaps the sides and one minus step is 99 %: 60 * 0.99 = 59.4 gives 59, and 100 *
		// 0.99 = 99.
		assertEquals(59, png.getWidth());
		assertEquals(99, png.getHeight());
		// turned clockwise: the photo's dark left half is on top
		assertTrue(Color.red(png.getPixel(30, 20)) < Color.red(png.getPixel(30, 80)));

		// With a new background, the saved size follows it (80x50), not the photo.
		click(edit, R.id.edit_image_load_canvas_button);
		Device.pickAndCrop(edit, Device.image(80, 50, Color.WHITE));
		png = save(edit, SAVE, "background");
		assertEquals(80, png.getWidth());
		assertEquals(50, png.getHeight());
	}

	@Test
	public void aCutOfAShrunkAndTurnedPhotoIsTheTracedArea() {
		open();
		View view = ((ViewGroup) edit.findViewById(R.id.main_edit_image_container)).getChildAt(0);
		// Twenty steps of 1 % leave 80 %: 100x60 becomes 80x48, and 48x80 once turned.
		for (int i = 0; i < 20; i++) {
			click(edit, R.id.edit_image_resize_bitmap_minus_button);
		}
		click(edit, R.id.edit_image_rotate_bg_right);
		click(edit, R.id.edit_image_cut_box);
		// at 80 % and turned, the photo is 48x80 with its dark half on top; a 30x20 outline in that half
		int x = view.getWidth() / 2, y = view.getHeight() / 2;
		Device.drag(view, x - 15, y - 30, x + 15, y - 30, x + 15, y - 10, x - 15, y - 10);
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		click(edit, R.id.edit_image_cut_out_button);
		Bitmap png = save(edit, SAVE, "piece");
		// its edges may take a pixel more
		assertEquals(31, png.getWidth(), 1.0);
		assertEquals(21, png.getHeight(), 1.0);
		assertRgb(69, 69, 69, png.getPixel(15, 10));
	}
}
