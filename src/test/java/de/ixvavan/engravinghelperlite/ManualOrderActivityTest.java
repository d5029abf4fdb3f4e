/*
 * Robolectric tests of the manual order screen, reached through the main screen's order details
 * button. Profiles stored through DatabaseHelper before the main screen starts decide what it
 * offers, and typed articles with optional pictures build a PDF whose first page is checked with
 * PdfTextExtractor. Sending starts a chooser that wraps the mail intent, and send() unwraps that
 * intent. saveProfiles and pdfText are package-visible because SendOrderActivityTest uses them
 * too. The order and articles must survive the screen being recreated, and a reset must clear
 * them.
 */
package de.ixvavan.engravinghelperlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import de.ixvavan.contactdatabaselite.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ManualOrderActivityTest {

	private ManualOrderActivity order;

	/** Consigners Ann Arden and Bob Brook, addressees Xaver shop and Yvo shop. */
	static void saveProfiles(boolean addressees) {
		// open() returns the helper itself, so the inserts run on an opened database; closeAll
		// ends the session once all profiles are written.
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication()).open();
		db.insertConsignerProfile("Ann", "Arden", "Main St", "1", "11111", "Aton", "Land", "111", "ann@mail.org");
		db.insertConsignerProfile("Bob", "Brook", "Side St", "2", "22222", "Bton", "Land", "222", "bob@mail.org");
		if (addressees) {
			db.insertAdresseeProfile("Xaver shop", "x@shop.org", "C-1");
			db.insertAdresseeProfile("Yvo shop", "y@shop.org", "C-2");
		}
		db.closeAll();
	}

	static String pdfText(Uri pdf) throws Exception {
		// Only page 1 is read, so the checks can find only text that lands on the first page.
		return new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
	}

	private void type(int view, String text) {
		((EditText) order.findViewById(view)).setText(text);
	}

	private void click(int view) {
		order.findViewById(view).performClick();
		Device.idle();
	}

	private void article(String article, String text, String picture) {
		type(R.id.manual_send_order_article_number_view, article);
		type(R.id.manual_send_order_text_value_view, text);
		type(R.id.manual_send_order_font_name_view, "DejaVuSerif");
		type(R.id.manual_send_order_font_size_view, "12");
		type(R.id.manual_send_order_position_view, "top");
		type(R.id.manual_send_order_font_color_view, "#0000FF");
		if (picture != null) {
			click(R.id.manual_send_order_add_image_button);
			File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + picture);
			// Answers the picker with a 4x4 green PNG written under DCIM with the given name;
			// picture() later checks that name on the attachment.
			Device.answerPick(order, Device.writePng(file, Device.image(4, 4, 0xFF00FF00)));
		}
		click(R.id.manual_send_order_save_article_button);
	}

	/** Sends the order; the e-mail intent that the chooser wraps. */
	private Intent send() {
		click(R.id.manual_send_order_send_button);
		// The started activity is the chooser; the mail intent it carries as EXTRA_INTENT is
		// returned.
		return shadowOf(order).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private String picture(Uri uri) {
		// Resolves the attachment URI through MediaStore's DATA column to a file path, and
		// compares only that path's file name.
		Cursor c = order.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		c.moveToFirst();
		String path = c.getString(0);
		c.close();
		return new File(path).getName();
	}

	@Test
	public void withoutAnAddresseeTheWarningLeadsToContacts() {
		saveProfiles(false);
		EngravingHelperMainActivity main = Device.startMain();
		main.findViewById(R.id.engraving_helper_order_details_button).performClick();
		// saveProfiles(false) stores consigners but no addressee, so the order button shows the
		// warning instead of opening the order screen.
		assertEquals(main.getString(R.string.no_consigner_and_addressee_available_warning), shadowOf(Device.dialog()).getMessage().toString());
		Device.click(Device.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(ContactActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void previewsAndSendsTwoArticlesForTheShownProfiles() throws Exception {
		saveProfiles(true);
		EngravingHelperMainActivity main = Device.startMain();
		main.findViewById(R.id.engraving_helper_order_details_button).performClick();
		// Building the activity from the intent the main screen started gives it the same extras
		// as in the app; setup() runs it up to resumed.
		ActivityController<ManualOrderActivity> screen = Robolectric.buildActivity(ManualOrderActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// the device is turned before and after the order number is given: the order stays
		order = screen.recreate().get();
		Device.answer("47/11");
		article("A-1", "Birthday", "one.png");
		order = screen.recreate().get();
		article("B-2", "Luck", "two.png");
		// Position 1 is the second stored consigner, Bob Brook, which the PDF must name.
		Device.choose((Spinner) order.findViewById(R.id.manual_send_order_consigner_spinner), 1);
		// the list is opened and left with back: the shown addressee stays
		Device.choose((Spinner) order.findViewById(R.id.manual_send_order_adressee_spinner), -1);

		// without a PDF viewer the download offer shows
		shadowOf(order.getApplication()).checkActivities(true);
		click(R.id.manual_send_order_preview_order_button);
		assertEquals(order.getString(R.string.show_pdf_not_possible_warning), shadowOf(Device.dialog()).getMessage().toString());
		// nor an app store: OK only says so
		Device.click(Device.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(order.getString(R.string.option_not_possible), ShadowToast.getTextOfLatestToast());
		Device.installApp(Intent.ACTION_VIEW, "pdfviewer", "application/pdf");
		click(R.id.manual_send_order_preview_order_button);
		shadowOf(order.getApplication()).checkActivities(false);
		Intent viewer = shadowOf(order).getNextStartedActivity();
		assertEquals("application/pdf", viewer.getType());
		String pdf = pdfText(viewer.getData());
		// The PDF names Bob Brook as consigner, Xaver shop as the addressee still shown, the order
		// number, and both articles from before and after the recreate.
		for (String part : new String[] {"Bob Brook", "Xaver shop", "47/11", "A-1", "Birthday", "B-2", "Luck"}) {
			assertTrue(part + " in " + pdf, pdf.contains(part));
		}
		// where the PDF can't be written, nothing is sent
		File orders = new File(Environment.getExternalStorageDirectory(), "omd_engraving_helper_lite/orders");
		// A plain file where the orders folder should be makes writing the PDF fail; send then
		// starts nothing and shows the save toast.
		orders.delete();
		orders.createNewFile();
		shadowOf(order).clearNextStartedActivities();
		click(R.id.manual_send_order_send_button);
		assertNull(shadowOf(order).getNextStartedActivity());
		assertEquals(order.getString(R.string.save_not_possible), ShadowToast.getTextOfLatestToast());
		// With the file gone, the next send can write the PDF again.
		orders.delete();
		Intent mail = send();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("47/11", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] {"x@shop.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Three attachments: the PDF first, whose text holds the second article, then the two
		// pictures in the order their articles were saved.
		assertEquals(3, files.size());
		assertTrue(pdfText(files.get(0)).contains("Luck"));
		// The PDF URI's last segment holds no ':'.
		assertFalse(files.get(0).getLastPathSegment().contains(":"));
		assertEquals("one.png", picture(files.get(1)));
		assertEquals("two.png", picture(files.get(2)));

		click(R.id.manual_send_order_reset_all_button);
		Device.click(Device.dialog(), AlertDialog.BUTTON_POSITIVE);
		// After the confirmed reset, preview stays disabled until an order is given again.
		assertFalse(order.findViewById(R.id.manual_send_order_preview_order_button).isEnabled());
		Device.answer("4712");
		article("C-3", "Welcome", null);
		// the PDF alone goes as a single attachment
		mail = send();
		// With only one file, the mail uses ACTION_SEND with one EXTRA_STREAM Uri instead of a
		// list.
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		pdf = pdfText((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(pdf.contains("Welcome"));
		// The new PDF holds none of the articles from before the reset.
		assertFalse(pdf.contains("A-1"));
		assertFalse(pdf.contains("Luck"));
	}
}
