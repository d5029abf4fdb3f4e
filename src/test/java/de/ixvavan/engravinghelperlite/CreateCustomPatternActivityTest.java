/*
 * Tests the custom pattern screen: drawing modes chosen on a spinner, touch drags on its canvas, a
 * picture loaded through the gallery and crop apps, and saving the drawing as a PNG. The tests
 * then check pixels of that PNG. The canvas is the first child of the pattern container. Mode
 * positions on the spinner are fixed by the inline notes: 1 pen, 3 filled rectangle, 6 line, 7
 * eraser. The static helpers are package-visible, so other tests in the package can use them.
 */
package de.ixvavan.engravinghelperlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Custom pattern, from the main screen's pattern button. */
@RunWith(RobolectricTestRunner.class)
public class CreateCustomPatternActivityTest {

	static File patterns() {
		return new File(Environment.getExternalStorageDirectory(), "omd_engraving_helper_lite/patterns");
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		Device.idle();
	}

	/** Save button, name typed into the dialog, OK; returns the saved PNG or null. */
	static Bitmap save(Activity activity, int button, String name) {
		// Spaces in the name become underscores, so "my pattern" is read from my_pattern.png. When
		// nothing was written, decodeFile gives null.
		click(activity, button);
		Device.answer(name);
		return BitmapFactory.decodeFile(new File(patterns(), name.replace(" ", "_") + ".png").getPath());
	}

	/** Rows of the column x, from y on, that are mostly opaque. */
	static int opaqueRows(Bitmap png, int x, int y) {
		// Counts the pixels with alpha above 127 in column x from y to the bottom. A horizontal
		// pen stroke 4 wide crossing that column gives 4.
		int rows = 0;
		for (; y < png.getHeight(); y++) {
			rows += Color.alpha(png.getPixel(x, y)) > 127 ? 1 : 0;
		}
		return rows;
	}

	private CreateCustomPatternActivity pattern;
	private View canvas;
	private Spinner modes;

	@Before
	public void open() {
		// startMain also sets up the fake storage and the camera, crop and gallery apps that
		// loading a picture needs.
		EngravingHelperMainActivity main = Device.startMain();
		main.findViewById(R.id.engraving_helper_custom_pattern_button).performClick();
		pattern = Device.launch(main, CreateCustomPatternActivity.class);
		canvas = ((ViewGroup) pattern.findViewById(R.id.main_custom_pattern_container)).getChildAt(0);
		modes = (Spinner) pattern.findViewById(R.id.custom_pattern_mode_spinner);
	}

	@Test
	public void drawsLoadsAndSavesThePattern() {
		Device.choose(modes, 1); // pen
		// This pen stroke is cleared at once, so it must not appear in the saved PNG.
		Device.drag(canvas, 20, 420, 200, 450);
		click(pattern, R.id.custom_pattern_clear_all_button);

		// an object four times wider than the container (red, right half blue) is prescaled to fit
		Bitmap object = Device.image(960, 480, Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		new Canvas(object).drawRect(480, 0, 960, 480, blue);
		click(pattern, R.id.custom_pattern_load_button);
		Device.pickAndCrop(pattern, object);

		Device.choose(modes, 3); // filled rectangle, width 10
		Device.drag(canvas, 20, 150, 60, 190);
		Device.choose(modes, 6); // line, removed again
		Device.drag(canvas, 20, 300, 100, 300);
		click(pattern, R.id.custom_pattern_remove_last_object_button);
		// Each minus press lowers the width by one: 10 minus 6 presses gives the width 4 of the
		// next pen stroke.
		for (int i = 0; i < 6; i++) {
			click(pattern, R.id.custom_pattern_line_size_minus_button);
		}
		Device.choose(modes, 1); // pen, width 4
		Device.drag(canvas, 100, 220, 140, 220);

		// An empty name saves nothing; the patterns folder is not even created, so list() is null.
		assertNull(save(pattern, R.id.custom_pattern_save_button, ""));
		assertNull(patterns().list());
		Bitmap png = save(pattern, R.id.custom_pattern_save_button, "my pattern");
		assertArrayEquals(new String[] { "my_pattern.png" }, patterns().list());

		// The 960-wide picture was scaled to the canvas width.
		assertEquals(canvas.getWidth(), png.getWidth());
		assertEquals(Color.RED, png.getPixel(10, 10));
		assertEquals(Color.BLUE, png.getPixel(png.getWidth() - 10, 10));
		// The scaled object keeps its 2:1 ratio, so it is half the width tall and a point 5 below
		// that is clear.
		assertEquals(Color.TRANSPARENT, png.getPixel(10, png.getWidth() / 2 + 5));
		assertEquals(Color.BLACK, png.getPixel(40, 170));
		// The pen stroke runs along y 220 and is 4 wide, so column 120 below y 200 has 4 opaque
		// rows.
		assertEquals(4, opaqueRows(png, 120, 200));
		// The object starts at the top and the stroke centred on 220 with width 4 ends at 222,
		// which is where the PNG is cut.
		assertEquals(222, png.getHeight());
	}

	@Test
	public void smallPictureIsLoadedUnscaled() {
		click(pattern, R.id.custom_pattern_load_button);
		// A 90 by 60 picture is narrower than the canvas and keeps its size.
		Device.pickAndCrop(pattern, Device.image(90, 60, Color.RED));
		Bitmap png = save(pattern, R.id.custom_pattern_save_button, "small");
		assertEquals(90, png.getWidth());
		assertEquals(Color.RED, png.getPixel(45, 30));
	}

	@Test
	public void eraserClearsWhatWasDrawnAndTheSavedPngHoldsOnlyTheStrokes() {
		Device.choose(modes, 3); // filled rectangle 15..105 x 15..65 with width 10
		Device.drag(canvas, 20, 20, 100, 60);
		EditText width = (EditText) pattern.findViewById(R.id.custom_pattern_line_size_input_view);
		width.setText("."); // no number: counts as empty, width 1
		width.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("1", width.getText().toString());
		width.setText("20");
		width.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The 20-wide eraser at x 60 clears x 50 to 70. In the PNG, which starts at 15, that is 35
		// to 55, so 45 is cleared and 20 and 70 stay black.
		Device.choose(modes, 7); // eraser, 20 wide, down through the rectangle
		Device.drag(canvas, 60, 0, 60, 100);
		Bitmap png = save(pattern, R.id.custom_pattern_save_button, "erased");
		// cropped to the rectangle: no shape left over at 0,0
		assertEquals(90, png.getWidth());
		assertEquals(50, png.getHeight());
		assertEquals(Color.BLACK, png.getPixel(20, 25));
		assertEquals(Color.TRANSPARENT, png.getPixel(45, 25));
		assertEquals(Color.BLACK, png.getPixel(70, 25));
	}
}
