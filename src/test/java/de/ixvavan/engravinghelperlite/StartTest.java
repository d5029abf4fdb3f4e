/*
 * Robolectric tests of the dialogs the main screen shows at start. The EULA is asked until
 * accepted and then the manual is offered, which leads to the info screen. Cancelling the EULA
 * ends the app. Too little free storage brings a warning whose OK ends the app. shown() counts the
 * dialogs shown so far by title or message and returns the last match.
 */
package de.ixvavan.engravinghelperlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The dialogs shown so far whose title or message is the given string. */
	private static AlertDialog shown(String text, int count) {
		AlertDialog found = null;
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a null title or message into "null", so equals never meets
			// null; every shown dialog is cast to AlertDialog.
			if (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())) || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				found = (AlertDialog) d;
				n++;
			}
		}
		// The count must match exactly; the last match is returned, or null when count is 0.
		assertEquals(text, count, n);
		return found;
	}

	@Test
	public void eulaIsAskedUntilAcceptedThenTheManualIsOffered() {
		Device.setUp();
		EngravingHelperMainActivity first = Robolectric.setupActivity(EngravingHelperMainActivity.class);
		String eula = first.getString(R.string.info_eula_button_text);
		Device.click(shown(eula, 1), AlertDialog.BUTTON_POSITIVE);
		Device.click(shown(first.getString(R.string.start_manual_dialog_message), 1), AlertDialog.BUTTON_POSITIVE);
		assertEquals(InfoActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

		// A second start after acceptance leaves the EULA count at 1, so it is not asked again.
		Robolectric.setupActivity(EngravingHelperMainActivity.class);
		Device.idle();
		shown(eula, 1);
	}

	@Test
	public void cancellingTheEulaEndsTheApp() {
		Device.setUp();
		EngravingHelperMainActivity main = Robolectric.setupActivity(EngravingHelperMainActivity.class);
		Device.click(shown(main.getString(R.string.info_eula_button_text), 1), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void lessThanNineMebibytesFreeWarnsAndEnds() {
		// With exactly 9 MiB free (9437184 bytes) no warning shows; with 4096 bytes less one does,
		// so only less than 9 MiB warns.
		Device.setUp(9L * 1024 * 1024);
		EngravingHelperMainActivity enough = Robolectric.setupActivity(EngravingHelperMainActivity.class);
		String warning = enough.getString(R.string.too_less_memory_warning);
		shown(warning, 0);

		Device.setUp(9L * 1024 * 1024 - 4096);
		EngravingHelperMainActivity main = Robolectric.setupActivity(EngravingHelperMainActivity.class);
		AlertDialog dialog = shown(warning, 1);
		// The app keeps running until OK is pressed on the warning.
		assertFalse(main.isFinishing());
		Device.click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
