/*
 * Tests the engraving pattern screen: texts that are set and fixed, straight or on an arc, objects
 * picked and cropped, background changes and multi-finger gestures on its DrawView. It also tests
 * the hand-over to the send order screen with its PDF preview and mail intent. The first test
 * walks the full path from the main screen through photo capture, two articles and sending. The
 * other tests start the screen directly on a photo through open. Saved PNGs land in the patterns
 * folder, either under the article name or under saved; the tests check both names and pixels.
 */
package de.ixvavan.engravinghelperlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import de.ixvavan.capturephotolite.CapturePicActivity;
import de.ixvavan.contactdatabaselite.DatabaseHelper;
import de.ixvavan.drawviewlite.DrawView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Engraving pattern and its hand-over to the send order screen. */
@RunWith(RobolectricTestRunner.class)
public class CreateEngravingPatternActivityTest {

	/**
	 * The default text colour, as the colour list for the first text shows.
	 */
	private static final int GREEN = 0xFF00FF00;
	private CreateEngravingPatternActivity pattern;

	private String patterns() {
		// The trailing slash lets callers append a relative name directly.
		return Environment.getExternalStorageDirectory() + "/omd_engraving_helper_lite/patterns/";
	}

	private String saved(String name) {
		// Builds the file URI string for a PNG the way the resource lists hold it; for example,
		// "A-1/Tag0" names patterns/A-1/Tag0.png.
		return Uri.fromFile(new File(patterns() + name + ".png")).toString();
	}

	/** Opens the screen on a photo as the main screen's dialog does (rule tests). */
	private void open(int photoColor) {
		// No main screen is started here, so the fake device has to be set up directly.
		Device.setUp();
		File photo = Device.writePng(new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png"),
				Device.image(60, 40, photoColor));
		// The screen takes the photo as a file URI string in the PHOTO_URI extra.
		Intent start = new Intent().putExtra("PHOTO_URI", Uri.fromFile(photo).toString());
		pattern = Robolectric.buildActivity(CreateEngravingPatternActivity.class, start).setup().get();
		Device.idle();
	}

	private DrawView view() {
		// Read again on every call, because changing the background replaces the DrawView with a
		// new one.
		return (DrawView) ((ViewGroup) pattern.findViewById(R.id.engraving_pattern_activity_photo_container)).getChildAt(0);
	}

	private void click(int id) {
		pattern.findViewById(id).performClick();
		Device.idle();
	}

	private void setText(String text) {
		((EditText) pattern.findViewById(R.id.engraving_helper_text_input_view)).setText(text);
		click(R.id.engraving_helper_set_text_button);
	}

	/** The gallery and the crop app answer the pick started by the button. */
	private void pickAndCrop(int button, Bitmap picture) {
		click(button);
		Device.pickAndCrop(pattern, picture);
	}

	private static boolean holds(Bitmap bitmap, int color) {
		// Scans every pixel for an exact match and stops at the first one.
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				if (bitmap.getPixel(x, y) == color) return true;
			}
		}
		return false;
	}

	@Test
	public void twoArticlesAreDrawnAndSentAsAnOrder() throws Exception {
		EngravingHelperMainActivity main = Device.startMain();
		// Profiles must exist before sending; without them the send button leads to contacts
		// instead.
		DatabaseHelper db = new DatabaseHelper(main).open();
		db.insertConsignerProfile("Ann", "Smith", "Main St", "1", "12345", "Town", "Land", "555", "ann@example.com");
		db.insertAdresseeProfile("Engraver", "shop@example.com", "C-9");
		db.closeAll();

		main.findViewById(R.id.engraving_helper_photo_button).performClick();
		CapturePicActivity capture = Device.launch(main, CapturePicActivity.class);
		capture.findViewById(R.id.photo_activity_capture_button).performClick();
		// The capture screen asks image apps twice. Each request is answered with a blue picture
		// written to the output it names, and the result then goes back to main.
		Device.answerImageApp(capture, Device.image(160, 120, Color.BLUE));
		Device.answerImageApp(capture, Device.image(120, 90, Color.BLUE));
		Device.returnResult(main, capture);
		// The positive button of main's dialog starts the pattern screen on the captured photo.
		Device.click(Device.dialog(), AlertDialog.BUTTON_POSITIVE);
		pattern = Device.launch(main, CreateEngravingPatternActivity.class);

		// first text: typed plus a character of the map, on an arc, default font and colour
		EditText input = (EditText) pattern.findViewById(R.id.engraving_helper_text_input_view);
		input.setText("Ring");
		// With the cursor at the end, the first character of the map, ©, is appended rather than
		// inserted.
		input.setSelection(4);
		click(R.id.engraving_helper_character_map_button);
		GridView characters = (GridView) Device.dialog().findViewById(R.id.character_dialog_grid_view);
		characters.performItemClick(null, 0, 0);
		assertEquals("Ring©", input.getText().toString());
		// The arc is switched on for the first text and switched off again before the second.
		click(R.id.engraving_helper_enable_circle_check_box);
		click(R.id.engraving_helper_set_text_button);
		click(R.id.engraving_helper_fix_text_button);

		// second text: straight, another font and colour, resized and turned with the buttons
		Device.choose((Spinner) pattern.findViewById(R.id.engraving_helper_change_font_spinner), 1);
		click(R.id.engraving_helper_color_picker_button);
		Device.click(Device.dialog(), AlertDialog.BUTTON_POSITIVE);
		click(R.id.engraving_helper_enable_circle_check_box);
		// Each plus press adds one to the size, turning the default 40 into the second text's 42.
		click(R.id.engraving_helper_plus_textsize_button);
		click(R.id.engraving_helper_plus_textsize_button);
		click(R.id.engraving_helper_angle_plus_button);
		setText("Love");
		click(R.id.engraving_helper_fix_text_button);

		pickAndCrop(R.id.engraving_helper_add_object_button, Device.image(20, 20, Color.YELLOW));
		click(R.id.engraving_helper_fix_object_button);

		// The saved canvas is cropped below the view size. It holds the green first text, the red
		// second text, the blue photo and the yellow object.
		click(R.id.engraving_helper_save_canvas_button);
		Device.answer("my ring");
		Bitmap saved = BitmapFactory.decodeFile(patterns() + "saved/my_ring.png");
		assertTrue(saved.getWidth() < view().getWidth() && saved.getHeight() < view().getHeight());
		assertTrue(holds(saved, GREEN) && holds(saved, Color.RED) && holds(saved, Color.BLUE) && holds(saved, Color.YELLOW));

		click(R.id.engraving_helper_new_button);
		// The name typed for new belongs to the finished article; the canvas is then emptied for
		// the next one.
		Device.answer("A-1");
		assertEquals(0, view().getFixedTextQuantity());
		assertEquals(0, view().getObjectListSize());
		setText("Tag");
		click(R.id.engraving_helper_fix_text_button);
		click(R.id.engraving_helper_send_button);
		// Sending asks for the last article's name as well.
		Device.answer("B-2");

		// Peeked rather than taken, so that launch below can still take this intent.
		Intent order = shadowOf(pattern).peekNextStartedActivity();
		assertEquals(SendOrderActivity.class.getName(), order.getComponent().getClassName());
		assertTrue(pattern.isFinishing());
		// Every list is indexed by article first, then by text within the article.
		assertEquals(Arrays.asList("A-1", "B-2"), order.getStringArrayListExtra("ORDER_TEXT_ARTICLE_LIST"));
		assertEquals(Arrays.asList(Arrays.asList("Ring©", "Love"), Arrays.asList("Tag")), order.getSerializableExtra("ORDER_TEXT_LIST"));
		assertEquals(Arrays.asList(Arrays.asList("40.0", "42.0"), Arrays.asList("42.0")), order.getSerializableExtra("ORDER_TEXT_SIZE_LIST"));
		assertEquals(Arrays.asList(Arrays.asList("default", "DejaVuSerif.ttf"), Arrays.asList("DejaVuSerif.ttf")),
				order.getSerializableExtra("ORDER_TEXT_FONT_LIST"));
		assertEquals(Arrays.asList(Arrays.asList("" + GREEN, "" + Color.RED), Arrays.asList("" + Color.RED)),
				order.getSerializableExtra("ORDER_TEXT_COLOR_LIST"));
		// per article: its pattern, a PNG per text (an arc text's index twice), then the object file
		List<String> files = new ArrayList<String>();
		// Flattens the per-article lists and puts a bar after each article, so positions and
		// article borders can be checked in one list.
		for (List<String> article : (List<List<String>>) order.getSerializableExtra("ORDER_RESOURCE_LIST")) {
			files.addAll(article);
			files.add("|");
		}
		// Index 3 follows the first article's pattern and its two text files, so it is the copied
		// object picture.
		String object = files.get(3);
		assertTrue(object, object.startsWith("file://" + Environment.getExternalStorageDirectory() + "/omd_engraving_helper_lite/images/"));
		// Text indexes count within an article, so Tag in the second one is again 0.
		assertEquals(Arrays.asList(saved("A-1/A-1"), saved("A-1/Ring©00"), saved("A-1/Love1"), object, "|",
				saved("B-2/B-2"), saved("B-2/Tag0"), "|"), files);
		// Without the bars, the list holds just the files, in the order the mail attachments are
		// expected.
		files.removeAll(Arrays.asList("|"));
		for (String file : files) assertTrue(file, new File(Uri.parse(file).getPath()).exists());

		SendOrderActivity send = Device.launch(pattern, SendOrderActivity.class);
		((EditText) send.findViewById(R.id.send_order_order_view)).setText("77");
		send.findViewById(R.id.send_order_preview_order_button).performClick();
		Device.idle();
		// The preview writes temp.pdf in the app folder, and PdfReader reads it back for its text.
		PdfReader pdf = new PdfReader(Environment.getExternalStorageDirectory() + "/omd_engraving_helper_lite/temp.pdf");
		String text = new PdfTextExtractor(pdf).getTextFromPage(1).replace("\n", ""); // cells wrap
		// Colours appear in the PDF as hex codes, and the object by its file name.
		for (String expected : new String[] { "A-1", "B-2", "Ring©", "Love", "Tag", "default", "DejaVuSerif.ttf", "#00FF00", "#FF0000",
				Uri.parse(object).getLastPathSegment() }) {
			assertTrue(expected + " in " + text, text.contains(expected));
		}

		send.findViewById(R.id.send_order_send_button).performClick();
		Device.idle();
		Intent mail = shadowOf(send).getNextStartedActivity();
		// The mail intent is wrapped in a chooser; its stream list holds the PDF first, then every
		// order file in order.
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		List<Uri> attached = ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		List<Uri> expected = new ArrayList<Uri>();
		for (String file : files) expected.add(Uri.parse(file));
		assertTrue(attached.get(0).getPath(), attached.get(0).getPath().endsWith(".pdf"));
		assertEquals(expected, attached.subList(1, attached.size()));
	}

	/** Two fingers go down and rest until the edit mode changes (at most 8 s), then lift; returns the mode. */
	private int rest(int mode) throws InterruptedException {
		view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN, 150, 200, 0));
		for (int i = 0; i < 80 && view().getEditMode() == mode; i++) {
			Thread.sleep(100);
		}
		view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 150, 200, 0));
		view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0));
		// Idling after the lift runs whatever the lift posted, before the mode is read.
		Device.idle();
		return view().getEditMode();
	}

	@Test
	public void restingTwoFingersCycleNoneResizeRotateNone() throws Exception {
		open(Color.BLUE);
		setText("Hi");
		int none = view().getEditMode();
		int resize = rest(none);
		assertNotEquals(none, resize);
		int rotate = rest(resize);
		assertNotEquals(resize, rotate);
		assertEquals(none, rest(rotate));
		// a one-finger drag now moves the text and leaves its angle
		EditText angle = (EditText) pattern.findViewById(R.id.engraving_helper_angle_view);
		String before = angle.getText().toString();
		// Back in the none mode, an upward drag moves the text; the angle field staying the same
		// shows that nothing turned.
		Device.drag(view(), 100, 200, 100, 150);
		assertEquals(before, angle.getText().toString());
	}

	@Test
	public void emptyTextIsNotSetAndArcTextBendsUntilUnchecked() {
		open(Color.BLUE);
		// An empty text is never placed, so fixing afterwards leaves no drag mode and no fixed
		// text.
		setText("");
		click(R.id.engraving_helper_fix_text_button);
		assertFalse(view().getDragMode());
		assertEquals(0, view().getFixedTextQuantity());

		// Three fixed texts of eight letters: straight as index 0, on an arc as index 1, whose
		// file carries the index twice, and straight again as index 2. All are written under the
		// article name S.
		setText("ABCDEFGH");
		click(R.id.engraving_helper_fix_text_button);
		click(R.id.engraving_helper_enable_circle_check_box);
		setText("ABCDEFGH");
		click(R.id.engraving_helper_fix_text_button);
		click(R.id.engraving_helper_enable_circle_check_box);
		setText("ABCDEFGH");
		click(R.id.engraving_helper_fix_text_button);
		click(R.id.engraving_helper_new_button);
		Device.answer("S");

		Bitmap straight = BitmapFactory.decodeFile(patterns() + "S/ABCDEFGH0.png");
		Bitmap arc = BitmapFactory.decodeFile(patterns() + "S/ABCDEFGH11.png");
		Bitmap straightAgain = BitmapFactory.decodeFile(patterns() + "S/ABCDEFGH2.png");
		// Eight letters in a line are more than three times as wide as tall, and the arc bends the
		// same text to over twice that height.
		assertTrue(straight.getWidth() > 3 * straight.getHeight());
		assertTrue(arc.getHeight() > 2 * straight.getHeight());
		assertEquals(straight.getHeight(), straightAgain.getHeight());
	}

	@Test
	public void sendWithoutProfilesLeadsToContacts() {
		// Opened directly, the screen finds no stored profiles.
		open(Color.BLUE);
		setText("Hi");
		click(R.id.engraving_helper_send_button);
		AlertDialog warning = Device.dialog();
		assertEquals(pattern.getString(R.string.no_consigner_and_addressee_before_drawing_available_warning),
				shadowOf(warning).getMessage().toString());
		Device.click(warning, AlertDialog.BUTTON_POSITIVE);
		// OK on the warning opens contacts, and the second read shows that nothing else was
		// started.
		assertEquals(ContactActivity.class.getName(), shadowOf(pattern).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(pattern).getNextStartedActivity());
	}

	@Test
	public void backgroundChangesOnlyWithoutFixedWorkAndCanBeTransparent() {
		open(Color.BLUE);
		setText("X");
		click(R.id.engraving_helper_fix_text_button);
		// While a text is fixed, the background button only shows a toast and starts no picker;
		// deleting the last text frees it again.
		click(R.id.engraving_helper_change_bg_button);
		assertEquals(pattern.getString(R.string.change_bg_not_possible), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(pattern).getNextStartedActivity());

		click(R.id.engraving_helper_delete_last_text_input_button);
		DrawView old = view();
		// magenta, with a cyan stripe on the left edge
		Bitmap bg = Device.image(60, 40, Color.MAGENTA);
		// Ten columns over the full 40 rows give the cyan stripe along the left edge.
		int[] stripe = new int[10 * 40];
		Arrays.fill(stripe, Color.CYAN);
		bg.setPixels(stripe, 0, 10, 0, 0, 10, 40);
		pickAndCrop(R.id.engraving_helper_change_bg_button, bg);
		assertNotSame(old, view());
		click(R.id.engraving_helper_save_canvas_button);
		Device.answer("bg");
		Bitmap saved = BitmapFactory.decodeFile(patterns() + "saved/bg.png");
		// The canvas is saved at the background's own 60-pixel width.
		assertEquals(60, saved.getWidth());
		assertEquals(Color.MAGENTA, saved.getPixel(30, 20));

		// Right turns clockwise: the left edge goes to the top
		click(R.id.engraving_helper_rotate_bg_right);
		click(R.id.engraving_helper_save_canvas_button);
		Device.answer("turned");
		saved = BitmapFactory.decodeFile(patterns() + "saved/turned.png");
		// Turning swaps the sides, so the width becomes 40. The left stripe now fills rows 0 to 9,
		// where (20, 5) lies.
		assertEquals(40, saved.getWidth());
		assertEquals(Color.CYAN, saved.getPixel(20, 5));

		// After a transparent background, the saved canvas holds the green text but no magenta.
		click(R.id.engraving_helper_set_transparent_bg_button);
		setText("X");
		click(R.id.engraving_helper_save_canvas_button);
		Device.answer("clear");
		Bitmap clear = BitmapFactory.decodeFile(patterns() + "saved/clear.png");
		assertFalse(holds(clear, Color.MAGENTA));
		assertTrue(holds(clear, GREEN));
	}

	@Test
	public void aThirdFingerLeavesNoTimerBehind() throws Exception {
		open(Color.BLUE);
		setText("Hi");
		int none = view().getEditMode();
		// three fingers rest until the mode changes, then lift
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_DOWN }) {
			view().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 200, 0));
		}
		for (int i = 0; i < 80 && view().getEditMode() == none; i++) {
			Thread.sleep(100);
		}
		int resize = view().getEditMode();
		for (int action : new int[] { MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP }) {
			view().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 200, 0));
		}
		Device.idle();
		// the mode stays after the lift
		Thread.sleep(700);
		assertNotEquals(none, resize);
		assertEquals(resize, view().getEditMode());
	}

	@Test
	public void anObjectIsCentredOnTheFingerByItsOwnSize() {
		open(Color.BLUE);
		EditText size = (EditText) pattern.findViewById(R.id.engraving_helper_textsize_view);
		// A size of 0 keeps objects at their picked pixel size, so the red one stays 90 by 90.
		size.setText("0"); // the objects keep their size
		size.onEditorAction(EditorInfo.IME_ACTION_DONE);
		pickAndCrop(R.id.engraving_helper_add_object_button, Device.image(90, 90, Color.RED));
		click(R.id.engraving_helper_fix_object_button);
		pickAndCrop(R.id.engraving_helper_add_object_button, Device.image(20, 20, Color.YELLOW));
		// The screen is drawn once before the drag too, into the same bitmap that is drawn again
		// after it.
		Bitmap screen = Bitmap.createBitmap(view().getWidth(), view().getHeight(), Bitmap.Config.ARGB_8888);
		view().draw(new Canvas(screen));
		// the red one is fixed at the top left, the yellow one follows the finger
		Device.drag(view(), 100, 250, 100, 300);
		view().draw(new Canvas(screen));
		// The fixed 90-pixel red object sits at the top left, so 45, 45 is its centre. The yellow
		// 20-pixel one is centred on the finger's last point, 100, 300.
		assertEquals(Color.RED, screen.getPixel(45, 45));
		assertEquals(Color.YELLOW, screen.getPixel(100, 300));
	}
}
