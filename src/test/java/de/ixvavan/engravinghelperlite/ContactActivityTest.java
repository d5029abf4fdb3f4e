/*
 * Drives the contact screen through its widgets under Robolectric and then reads the stored
 * profiles back through DatabaseHelper, so each assertion shows what a save, an overwrite or a
 * delete left in the database. The helpers type into fields and press buttons. Each press is
 * followed by draining the main looper, so a dialog or spinner change is ready before the next
 * step. A second test writes a profile database at the shared external path and checks that
 * opening DatabaseHelper moves its rows into the app's own database and deletes the shared file.
 */
package de.ixvavan.engravinghelperlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.ixvavan.contactdatabaselite.DatabaseHelper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

	/**
	 * Assigned by the test before any helper runs, because every helper looks up its views in this
	 * activity.
	 */
	private ContactActivity contacts;

	/** Where earlier versions kept the profiles, open to every app with storage access. */
	private static File shared() {
		return new File(Environment.getExternalStorageDirectory(), "omd_engraving_helper_lite/datas/ContactsDB.dat");
	}

	/**
	 * Only sets the text; nothing is stored until a save button is clicked.
	 */
	private void type(int view, String text) {
		((EditText) contacts.findViewById(view)).setText(text);
	}

	private String field(int view) {
		return ((EditText) contacts.findViewById(view)).getText().toString();
	}

	/**
	 * Idling the looper after the click lets the confirmation dialogs and spinner updates appear
	 * before the test reads them.
	 */
	private void click(int view) {
		contacts.findViewById(view).performClick();
		Device.idle();
	}

	/**
	 * Fills only the first name, last name and city; the other consigner fields keep whatever they
	 * showed.
	 */
	private void consigner(String first, String last, String city) {
		type(R.id.consigner_name_view, first);
		type(R.id.consigner_last_name_view, last);
		type(R.id.consigner_city_view, city);
		click(R.id.save_consigner_button);
	}

	private void adressee(String name, String email) {
		type(R.id.adressee_name_view, name);
		type(R.id.adressee_email_view, email);
		click(R.id.save_contact_button);
	}

	/** The rows of a profile table, the given columns of each joined by spaces. */
	private static String rows(Cursor c, int... columns) {
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			for (int column : columns) {
				rows.append(c.getString(column)).append(' ');
			}
			rows.append('|');
		}
		c.close();
		return rows.toString();
	}

	@Test
	public void savesLoadsOverwritesAndDeletesProfiles() {
		EngravingHelperMainActivity main = Device.startMain();
		main.findViewById(R.id.engraving_helper_contact_details_button).performClick();
		contacts = Device.launch(main, ContactActivity.class);
		Spinner consigners = (Spinner) contacts.findViewById(R.id.contact_consigner_profiles_spinner);
		Spinner adressees = (Spinner) contacts.findViewById(R.id.adressee_profiles_spinner);
		// Two saves make two consigner profiles; the spinner is then left on the second, at
		// position 1.
		consigner("Ann", "Arden", "Aton");
		consigner("Bob", "Brook", "Bton");
		// after a save the spinner shows the saved profile: overwrite acts on it
		type(R.id.consigner_city_view, "Cton");
		click(R.id.save_consigner_button);
		assertEquals(contacts.getString(R.string.update_profile_message), shadowOf(Device.dialog()).getMessage().toString());
		Device.click(Device.dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1, consigners.getSelectedItemPosition());
		Device.choose(consigners, 0);
		assertEquals("Ann", field(R.id.consigner_name_view));
		assertEquals("Aton", field(R.id.consigner_city_view));
		// the list is opened and left with back: delete acts on the shown profile
		Device.choose(consigners, -1);
		click(R.id.delete_consigner_button);
		Device.click(Device.dialog(), AlertDialog.BUTTON_POSITIVE);
		adressee("Xaver shop", "x@shop.org");
		adressee("Yvo shop", "y@shop.org");
		// Changing Yvo's email and overwriting it with the neutral button keeps one Yvo row, now
		// with the new address.
		type(R.id.adressee_email_view, "yvo@shop.org");
		click(R.id.save_contact_button);
		Device.click(Device.dialog(), AlertDialog.BUTTON_NEUTRAL);
		// Position 0 is Xaver, the first saved adressee, which the delete removes.
		Device.choose(adressees, 0);
		click(R.id.delete_contact_button);
		Device.click(Device.dialog(), AlertDialog.BUTTON_POSITIVE);
		// an existing name is saved again as a new profile
		adressee("Yvo shop", "shop@yvo.org");
		Device.click(Device.dialog(), AlertDialog.BUTTON_POSITIVE);

		DatabaseHelper db = new DatabaseHelper(contacts).open();
		// Columns 1, 2 and 6 hold first name, last name and city, as the expected string shows;
		// only Bob is left.
		assertEquals("Bob Brook Cton |", rows(db.getConsignerProfiles(), 1, 2, 6));
		assertEquals("Yvo shop yvo@shop.org |Yvo shop shop@yvo.org |", rows(db.getAdresseeProfiles(), 1, 2));
		db.closeAll();
		// The database lives in the app's own database folder, and nothing is written to the
		// shared path.
		assertTrue(contacts.getDatabasePath("ContactsDB.dat").exists());
		assertFalse(shared().exists());
	}

	@Test
	public void takesOverTheProfilesOfTheSharedFolder() {
		// No activity is started here; the helper alone must carry out the take-over.
		Context app = RuntimeEnvironment.getApplication();
		shared().getParentFile().mkdirs();
		// The helper's own SQLiteHelper at version 1 creates the file at the shared path with the
		// app's tables, so the row below fits the adressee schema.
		SQLiteDatabase old = new DatabaseHelper(app).new SQLiteHelper(app, shared().getPath(), null, 1).getWritableDatabase();
		old.execSQL("insert into adressee (adressee_name) values ('Old shop')");
		old.close();
		// Opening a fresh helper finds the shared file, copies its profile into the app database
		// and removes the file.
		DatabaseHelper db = new DatabaseHelper(app).open();
		assertEquals("Old shop |", rows(db.getAdresseeProfiles(), 1));
		db.closeAll();
		assertFalse(shared().exists());
	}
}
