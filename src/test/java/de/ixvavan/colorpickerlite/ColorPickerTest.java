/*
 * Robolectric tests of the colour picker dialog, in two ways. The first test goes through the
 * custom pattern screen: it opens the picker, touches the square and the hue bar, cancels, and
 * draws and saves a stroke. It then repeats this with the positive button and checks the colour of
 * the stroke in the saved PNG. The second test opens the dialog directly and drags to each corner
 * of the saturation and brightness square. It compares the preview colour with what the square
 * itself draws at that corner. The `activity` field links the tests to the `pick` and
 * `strokeColor` helpers, so each test sets it before calling them.
 */
package de.ixvavan.colorpickerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import de.ixvavan.engravinghelperlite.CreateCustomPatternActivity;
import de.ixvavan.engravinghelperlite.Device;
import de.ixvavan.engravinghelperlite.EngravingHelperMainActivity;
import de.ixvavan.engravinghelperlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

	/**
	 * Both helpers read this field, so it must hold the current screen before `pick` or
	 * `strokeColor` runs.
	 */
	private Activity activity;

	@Test
	public void pickedColourDrawsTheNextStroke() {
		// The custom pattern button is clicked on the main screen, and `Device.launch` then
		// returns the `CreateCustomPatternActivity` that this click started.
		EngravingHelperMainActivity main = Device.startMain();
		main.findViewById(R.id.engraving_helper_custom_pattern_button).performClick();
		activity = Device.launch(main, CreateCustomPatternActivity.class);
		((Spinner) activity.findViewById(R.id.custom_pattern_mode_spinner)).setSelection(1);
		// Pending work runs after the mode spinner is moved to its second entry and before the
		// colour button is clicked.
		Device.idle();

		// The square and the hue bar are touched even on this cancelled run, so the black stroke
		// shows that the negative button discards those touches.
		pick(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Color.BLACK, strokeColor("cancelled"));
		pick(AlertDialog.BUTTON_POSITIVE);
		// 0xFF6666FF has blue at 255, and red and green at 0x66, which is 102, or 255 × 0.4.
		assertEquals(0xFF6666FF, strokeColor("picked"));
	}

	@Test
	public void cornersOfTheSquare() {
		// A plain `Activity` is enough to host the dialog, because only the dialog's own views are
		// read.
		activity = Robolectric.setupActivity(Activity.class);
		// The listener is null because no callback is checked. Green is the starting colour, so
		// green is the hue the square is drawn in.
		new AmbilWarnaDialog(activity, Color.GREEN, null).show();
		Device.idle();
		AlertDialog dialog = Device.dialog();
		View square = dialog.findViewById(R.id.ambilwarna_viewSatBri);
		int w = square.getWidth(), h = square.getHeight();
		// The square is drawn into a bitmap once, before any drag, so the pixels show the green
		// hue it was opened with.
		Bitmap drawn = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		square.draw(new Canvas(drawn));
		// Expected colours: white at the top left, pure green at the top right, and black along
		// the bottom edge. The coordinates w and h lie one past the last pixel.
		int[][] corners = { { 0, 0, Color.WHITE }, { w, 0, Color.GREEN }, { w, h, Color.BLACK }, { 0, h, Color.BLACK } };
		for (int[] corner : corners) {
			Device.drag(square, corner[0], corner[1]);
			// The background of the new-colour preview must match the corner colour exactly.
			assertEquals(corner[2], ((ColorDrawable) dialog.findViewById(R.id.ambilwarna_warnaBaru).getBackground()).getColor());
			// the square shows that colour there
			int shown = drawn.getPixel(Math.min(corner[0], w - 1), Math.min(corner[1], h - 1));
			// Shifts 0, 8 and 16 compare blue, green and red with a tolerance of 3. The alpha byte
			// is not compared.
			for (int shift = 0; shift < 24; shift += 8) {
				assertTrue(Math.abs((shown >> shift & 0xFF) - (corner[2] >> shift & 0xFF)) <= 3);
			}
		}
	}

	/** Opens the picker, touches the square (40 % saturation, full brightness) and the hue bar (blue). */
	private void pick(int button) {
		activity.findViewById(R.id.custom_pattern_color_button).performClick();
		Device.idle();
		AlertDialog dialog = Device.dialog();
		View square = dialog.findViewById(R.id.ambilwarna_viewSatBri);
		View hue = dialog.findViewById(R.id.ambilwarna_viewHue);
		// The touch is at 60 % of the square's width on its top edge, which is full brightness.
		Device.drag(square, square.getWidth() * 0.6f, 0);
		// The hue bar is touched two thirds of the way down.
		Device.drag(hue, 0, hue.getHeight() * 2 / 3f);
		// The button decides whether the touched colour is kept or dropped.
		Device.click(dialog, button);
	}

	/** Draws a pen stroke from the corner (so the cropped PNG starts there), saves it and returns its saved colour. */
	private int strokeColor(String name) {
		// The first child of the container is the view the stroke is drawn on.
		View pattern = ((ViewGroup) activity.findViewById(R.id.main_custom_pattern_container)).getChildAt(0);
		// The drag runs diagonally from (0, 0) to (80, 80).
		Device.drag(pattern, 0, 0, 80, 80);
		activity.findViewById(R.id.custom_pattern_save_button).performClick();
		// After the save click, `name` becomes the file name. The PNG is then read back from the
		// patterns folder under that name.
		Device.answer(name);
		Bitmap png = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/omd_engraving_helper_lite/patterns/" + name + ".png");
		// The point (40, 40) is halfway along the diagonal stroke.
		return png.getPixel(40, 40);
	}
}
