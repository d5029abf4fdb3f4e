/*
 * Robolectric tests of the info screen, opened through the main screen's info button. The contact,
 * EULA and font licence buttons each open a dialog whose text must equal a raw resource. The
 * manual button copies the bundled PDF to external storage and hands it to a PDF viewer. The
 * helpers open the screen, read raw resources and read the current dialog's message. The second
 * test covers the case where no app can show a PDF.
 */
package de.ixvavan.engravinghelperlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	private static InfoActivity openInfo() {
		EngravingHelperMainActivity main = Device.startMain();
		main.findViewById(R.id.engraving_helper_info_button).performClick();
		InfoActivity info = Device.launch(main, InfoActivity.class);
		// With checkActivities(true), an intent that no installed app resolves cannot be started,
		// so the manual button finds a viewer only when a test installs one first, as the first
		// test does.
		shadowOf(info.getApplication()).checkActivities(true);
		return info;
	}

	private static byte[] raw(int id) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
			// Reads the whole resource into memory and closes the stream even when the read fails.
			return in.readAllBytes();
		}
	}

	private static String text(int id) throws Exception {
		// ISO-8859-1 turns each byte into exactly one character, so no raw file can fail to
		// decode.
		return new String(raw(id), StandardCharsets.ISO_8859_1);
	}

	private static String message() {
		return shadowOf(Device.dialog()).getMessage().toString();
	}

	@Test
	public void showsTheTextsAndHandsTheCopiedManualToAViewer() throws Exception {
		Device.installApp(Intent.ACTION_VIEW, "pdfviewer", "application/pdf");
		InfoActivity info = openInfo();
		info.findViewById(R.id.info_developer_button).performClick();
		assertEquals(text(R.raw.contact), message());
		info.findViewById(R.id.info_eula_button).performClick();
		assertEquals(text(R.raw.eula), message());
		info.findViewById(R.id.info_font_license_button).performClick();
		// Unlike the contact and EULA dialogs, the licence dialog shows a ScrollView whose first
		// child is the TextView holding the text.
		TextView licence = (TextView) ((ScrollView) shadowOf(Device.dialog()).getView()).getChildAt(0);
		assertEquals(text(R.raw.font_developer_license), licence.getText().toString());
		// The style span over the first character ends at 19, so only the licence's first 19
		// characters, its heading, are set in a different style.
		StyleSpan heading = ((Spanned) licence.getText()).getSpans(0, 1, StyleSpan.class)[0];
		assertEquals(19, ((Spanned) licence.getText()).getSpanEnd(heading));

		info.findViewById(R.id.info_manual_button).performClick();
		// The file is read only after Device.idle(), so work queued by the click has run by then.
		Device.idle();
		File manual = new File(Environment.getExternalStorageDirectory(), "omd_engraving_helper_lite/manual.pdf");
		assertArrayEquals(raw(R.raw.manual), Files.readAllBytes(manual.toPath()));
		// getNextStartedActivity hands back the intent the activity passed to startActivity, here
		// the viewer request for the copied file.
		Intent viewer = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(manual), viewer.getData());
		assertEquals("application/pdf", viewer.getType());
	}

	@Test
	public void withoutAViewerOffersTheDownload() {
		InfoActivity info = openInfo();
		info.findViewById(R.id.info_manual_button).performClick();
		Device.idle();
		// Without a viewer the screen offers the download instead and starts nothing.
		assertEquals(info.getString(R.string.show_pdf_not_possible_warning), message());
		assertNull(shadowOf(info).getNextStartedActivity());
		// nor an app store: OK only says so
		Device.click(Device.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(info.getString(R.string.option_not_possible), ShadowToast.getTextOfLatestToast());
	}
}
