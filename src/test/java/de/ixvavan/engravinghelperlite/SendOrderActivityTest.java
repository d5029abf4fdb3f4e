/*
 * Robolectric tests of the send order screen, started directly with the extras an order carries.
 * Each of these extras is a list with one inner list per article, holding texts, sizes, fonts,
 * colours and resource URIs, plus one article number per article. The test reuses
 * ManualOrderActivityTest's profiles and PDF reader. It covers a preview with neither a PDF viewer
 * nor an app store, a PDF that cannot be written, and then two sends, checking the mail's subject,
 * text, recipient and attachments.
 */
package de.ixvavan.engravinghelperlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendOrderActivityTest {

	@SafeVarargs
	private static <T> ArrayList<T> list(T... items) {
		// Arrays.asList gives a fixed-size view; copying it into a new ArrayList gives the
		// Serializable list that the putExtra calls need.
		return new ArrayList<T>(Arrays.asList(items));
	}

	private static Intent send(SendOrderActivity order) {
		order.findViewById(R.id.send_order_send_button).performClick();
		Device.idle();
		// The chooser wraps the mail intent as EXTRA_INTENT; that inner intent is returned.
		return shadowOf(order).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void sendsTheShownProfilesAndTheSameFilesAgain() throws Exception {
		ManualOrderActivityTest.saveProfiles(true);
		Device.setUp();
		String images = "file://" + Environment.getExternalStorageDirectory() + "/omd_engraving_helper_lite/images/";
		// the pattern, one PNG per text, then the objects
		ArrayList<String> resources = list(images + "pattern.png", images + "text0.png", images + "star.png");
		// The colour "-16776961" is opaque blue 0xFF0000FF as a signed int (4278190335 -
		// 4294967296), which the PDF must show as #0000FF.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), SendOrderActivity.class)
				.putExtra("ORDER_TEXT_LIST", list(list("Birthday")))
				.putExtra("ORDER_TEXT_SIZE_LIST", list(list("40")))
				.putExtra("ORDER_TEXT_FONT_LIST", list(list("DejaVuSerif")))
				.putExtra("ORDER_TEXT_COLOR_LIST", list(list("-16776961")))
				.putExtra("ORDER_RESOURCE_LIST", list(resources))
				.putStringArrayListExtra("ORDER_TEXT_ARTICLE_LIST", list("A-1"));
		SendOrderActivity order = Robolectric.buildActivity(SendOrderActivity.class, start).setup().get();
		Device.idle();
		// a '/' in the number goes into the PDF's file name
		((EditText) order.findViewById(R.id.send_order_order_view)).setText("47/11");
		((EditText) order.findViewById(R.id.send_order_message_input_view)).setText("Thanks");
		// the list is opened and left with back: the shown consigner stays
		Device.choose((Spinner) order.findViewById(R.id.send_order_consigner_spinner), -1);
		Device.choose((Spinner) order.findViewById(R.id.send_order_adressee_spinner), 1);

		// without a PDF viewer and an app store, the download offer's OK only says so
		shadowOf(order.getApplication()).checkActivities(true);
		order.findViewById(R.id.send_order_preview_order_button).performClick();
		Device.idle();
		Device.click(Device.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(order.getString(R.string.option_not_possible), ShadowToast.getTextOfLatestToast());
		// Unresolved intents may start again from here on, so the sends below can start their
		// chooser.
		shadowOf(order.getApplication()).checkActivities(false);

		// where the PDF can't be written, nothing is sent
		File orders = new File(Environment.getExternalStorageDirectory(), "omd_engraving_helper_lite/orders");
		orders.delete();
		// A plain file in place of the orders folder makes writing the PDF fail, so nothing is
		// started and the save toast shows.
		orders.createNewFile();
		order.findViewById(R.id.send_order_send_button).performClick();
		Device.idle();
		assertNull(shadowOf(order).getNextStartedActivity());
		assertEquals(order.getString(R.string.save_not_possible), ShadowToast.getTextOfLatestToast());
		orders.delete();

		Intent mail = send(order);
		assertEquals("47/11", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Thanks", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertArrayEquals(new String[] {"y@shop.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// a copy, as the mail app gets: the extra is the list itself here
		List<Uri> files = new ArrayList<Uri>(mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		// Index 0 is the generated PDF; the rest must be the given resources in the same order,
		// compared as strings because one list holds Uris and the other Strings.
		assertEquals(resources.toString(), files.subList(1, files.size()).toString());
		String pdf = ManualOrderActivityTest.pdfText(files.get(0));
		// The PDF shows the consigner kept after the list was left, the addressee chosen, the
		// article, its font, the colour converted to #0000FF, the text and the object's file name.
		for (String part : new String[] {"Ann Arden", "Yvo shop", "A-1", "DejaVuSerif", "#0000FF", "Birthday", "star.png"}) {
			assertTrue(part + " in " + pdf, pdf.contains(part));
		}
		// back from the mail app, sent again
		List<Uri> again = send(order).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// A second send attaches the same resource files again; only the PDF at index 0 is left
		// unchecked.
		assertEquals(files.subList(1, files.size()), again.subList(1, again.size()));
	}
}
