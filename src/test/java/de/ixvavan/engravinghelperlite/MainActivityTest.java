/*
 * Robolectric tests of the main screen. At start it copies each bundled font to external storage,
 * byte for byte. Its developer button opens a store search, or shows a toast when no app can open
 * it.
 */
package de.ixvavan.engravinghelperlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void copiesTheBundledFontsAtStart() throws Exception {
		EngravingHelperMainActivity main = Device.startMain();
		// This folder is omd_engraving_helper, without the "_lite" suffix that the other tests'
		// storage paths carry.
		File fonts = new File(Environment.getExternalStorageDirectory(), "omd_engraving_helper/fonts");
		String[] assets = main.getAssets().list("fonts");
		// Exactly two fonts are bundled; each is compared with its copy, and the file name labels
		// any failed comparison.
		assertEquals(2, assets.length);
		for (String name : assets) {
			try (InputStream in = main.getAssets().open("fonts/" + name)) {
				assertArrayEquals(name, in.readAllBytes(), Files.readAllBytes(new File(fonts, name).toPath()));
			}
		}
	}

	@Test
	public void developerButtonOpensTheStoreSearch() {
		EngravingHelperMainActivity main = Device.startMain();
		main.findViewById(R.id.engraving_helper_developer_button).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pub:SampleDeveloper", store.getDataString());
	}

	@Test
	public void developerButtonWithoutAStoreSaysSo() {
		EngravingHelperMainActivity main = Device.startMain();
		// With no store installed, the search intent cannot be resolved, so the button shows this
		// toast instead.
		shadowOf(main.getApplication()).checkActivities(true);
		main.findViewById(R.id.engraving_helper_developer_button).performClick();
		assertEquals(main.getString(R.string.option_not_possible), ShadowToast.getTextOfLatestToast());
	}
}
