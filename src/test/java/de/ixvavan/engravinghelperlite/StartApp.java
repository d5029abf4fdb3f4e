package de.ixvavan.engravinghelperlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start: Android (Robolectric) starts the launcher activity on a device with free storage,
 * writes what its window shows to target/main-screen.png and prints the dialogs shown.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// 1 GiB (1L << 30 bytes) is far above the 9 MiB limit StartTest checks, so no low-storage
		// warning shows.
		Device.registerStorage(1L << 30);
		EngravingHelperMainActivity main = Robolectric.setupActivity(EngravingHelperMainActivity.class);
		Device.idle();
		View window = main.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this needs the decor view laid out
		// first.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		File png = Device.writePng(new File("target/main-screen.png"), screen);
		System.out.println("Main screen: " + png.getAbsolutePath());
		// Only AlertDialogs are printed; other dialogs are skipped.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog) {
				System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
				System.out.println(shadowOf((AlertDialog) dialog).getMessage());
			}
		}
	}
}
