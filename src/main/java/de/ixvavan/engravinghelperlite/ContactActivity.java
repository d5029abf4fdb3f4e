package de.ixvavan.engravinghelperlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.ixvavan.contactdatabaselite.DatabaseHelper;

import java.util.ArrayList;

/**
 * ContactActivity dient zum Erstellen und Aendern von Kontaktprofilen.
 */
public class ContactActivity extends Activity {
	
	/**
	 * "-1" means no profile is selected. The New buttons reset the IDs to this value, and they are
	 * later set from the spinner selection.
	 */
	private String CONSIGNER_ID = "-1";
	private String ADRESSEE_ID = "-1";
    private EditText mConsignerFirstNameView, mConsignerLastNameView, mConsignerStreetView, mConsignerStreetNumberView,
            mConsignerPostalCodeView, mConsignerCityView, mConsignerCountryView, mConsignerTelView,
            mConsignerEmailView, mAdresseeNameView, mAdresseeEmailView, mAdresseeCustomNumberView;
	private Button mConsignerSaveButton, mConsignerDeleteButton, mNewConsignerButton,
			mAdresseeSaveButton, mAdresseeDeleteButton, mNewContactButton;
	private Spinner mConsignerProfileSpinner, mAdresseeProfileSpinner;
	private ArrayAdapter<String> mConsignerAdapter, mAdresseeAdapter;
	private ArrayList<String> mConsignerProfileList, mAdresseeProfileList;
	private DatabaseHelper mDatabaseHelper;
	private int consignerSelectionCount = 1;
	private int adresseeSelectionCount = 1;
	
	/**
	 * These constants only pick which profile type a dialog acts on. They are used for the update
	 * dialog as well as the delete dialog.
	 */
	private final int ADRESSEE_DELETE = 0;
	private final int CONSIGNER_DELETE = 1;
	
	/**
	 * Die onCreate-Methode bindet das Layout ein , ruft die Methoden init()
	 * auf welche die Views des Layouts referenziert, danach die Methode setListeners()
	 * welche die onClickListener setzt und schlussendlich loadAd() welche die
	 * AdMob-Werbung laedt und anzeigt.
	 * @param savedInstanceState Gespeicherter Zustand der Aktivitaet.
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_activity_layout);
		init();
		setListeners();
		// The ad is requested only after init and setListeners, so it has no effect on setting up
		// the form.
		AdView adview = (AdView)this.findViewById(R.id.contact_adview);
		AdRequest re = new AdRequest();
		adview.loadAd(re);
	}
	
	/**
	 * Die Methode init() referenziert die im Layout verwendeten Views.
	 * Initialisiert Spinner- und Datenbankobjekte.
	 */
	private void init(){
		mConsignerFirstNameView = (EditText) findViewById(R.id.consigner_name_view);
		mConsignerLastNameView = (EditText) findViewById(R.id.consigner_last_name_view);
		mConsignerStreetView = (EditText) findViewById(R.id.consigner_street_view);
		mConsignerStreetNumberView = (EditText) findViewById(R.id.consigner_number_view);
		mConsignerPostalCodeView = (EditText) findViewById(R.id.consigner_postcode_view);
		mConsignerCityView = (EditText) findViewById(R.id.consigner_city_view);
		mConsignerCountryView = (EditText) findViewById(R.id.consigner_country_view);
		mConsignerTelView = (EditText) findViewById(R.id.consigner_phone_view);
		mConsignerEmailView = (EditText) findViewById(R.id.consigner_email_view);
		mAdresseeNameView = (EditText) findViewById(R.id.adressee_name_view);
		mAdresseeEmailView = (EditText) findViewById(R.id.adressee_email_view);
		mAdresseeCustomNumberView = (EditText) findViewById(R.id.adressee_custom_nr_view);
		mConsignerSaveButton = (Button) findViewById(R.id.save_consigner_button);
		mConsignerDeleteButton = (Button) findViewById(R.id.delete_consigner_button);
		mNewConsignerButton = (Button) findViewById(R.id.new_consigner_button);		
		mAdresseeSaveButton = (Button) findViewById(R.id.save_contact_button);
		mAdresseeDeleteButton = (Button) findViewById(R.id.delete_contact_button);
		mNewContactButton = (Button) findViewById(R.id.new_contact_button);	
		mConsignerProfileSpinner = (Spinner) findViewById(R.id.contact_consigner_profiles_spinner);
		mAdresseeProfileSpinner = (Spinner) findViewById(R.id.adressee_profiles_spinner);
		mDatabaseHelper = new DatabaseHelper(this);
		// If reading the profiles fails, the spinner is left with no adapter and the list stays
		// null. Any later refresh then fails when it clears that list, and the caller's catch
		// block handles it.
		try{
			mConsignerProfileList = getConsignerProfileList();
			mConsignerAdapter = new ConsignerProfileAdapter(this, R.layout.consigner_profile_spinner_item, mConsignerProfileList);
			mConsignerProfileSpinner.setAdapter(mConsignerAdapter);
		}catch(Exception e){
			
		}
		try{
			mAdresseeProfileList = getAdresseeProfileList();
			mAdresseeAdapter = new AdresseeProfileAdapter(this, R.layout.adressee_profile_spinner_item, mAdresseeProfileList);
			mAdresseeProfileSpinner.setAdapter(mAdresseeAdapter);
		}catch (Exception e){
			
		}
		
	}
	
	/**
	 * Die Methode setListeners() setzt die Listener fuer die im Layout
	 * verwendeten Views.
	 */
	private void setListeners(){
		/*
		 * Der SaveConsignerButton fuehrt einerseits das Speichern von
		 * Auftraggeberprofilen und andererseits das Aendern von Auftraggeberprofilen aus.
		 */
		mConsignerSaveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String firstName = mConsignerFirstNameView.getText().toString();
				String lastName = mConsignerLastNameView.getText().toString();
				// An insert happens only when no consigner with this first and last name exists
				// yet. Otherwise the user chooses in a dialog between adding a new profile and
				// overwriting one.
				boolean exists = consignerExists(firstName, lastName);
				if(!exists){
					try{
						saveConsignerProfile();
					}catch (Exception e){
						Toast.makeText(ContactActivity.this
								, R.string.option_not_possible, Toast.LENGTH_LONG).show();
					}
				}
				else{
					Dialog updateDialog = getUpdateDialog(CONSIGNER_DELETE, CONSIGNER_ID);
					updateDialog.show();
				}
			}			
		});
		mNewConsignerButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				clearConsignerViews();
				CONSIGNER_ID = "-1";
			}
			
		});
		mConsignerDeleteButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Dialog deleteDialog = getDeleteDialog(CONSIGNER_DELETE, CONSIGNER_ID);
				deleteDialog.show();
			}
			
		});
		/*
		 * Der SaveAdresseeButton ist zum Speichern und Updaten von Adressatenprofilen.
		 */
		mAdresseeSaveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String name = mAdresseeNameView.getText().toString();
				boolean exists = AdresseeExists(name);
				if(!exists){
					try{
						saveAdresseeProfile();
					}catch (Exception e){
						Toast.makeText(ContactActivity.this
								, R.string.option_not_possible, Toast.LENGTH_LONG).show();
					}
				}
				else{
					Dialog updateDialog = getUpdateDialog(ADRESSEE_DELETE, ADRESSEE_ID);
					updateDialog.show();
				}
			}	
		});
		mNewContactButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				clearAdresseeViews();
				ADRESSEE_ID = "-1";
			}
			
		});
		mAdresseeDeleteButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Dialog deleteDialog = getDeleteDialog(ADRESSEE_DELETE, CONSIGNER_ID);
				deleteDialog.show();
			}
			
		});
		mConsignerProfileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				CONSIGNER_ID = mConsignerProfileList.get(position);
				// The counter skips the first selection event, which the spinner fires on its own
				// when a new adapter is set. A save or overwrite resets the counter to 0 before its
				// refresh, so after it two events pass before a profile is loaded into the fields.
				consignerSelectionCount++;
				if(consignerSelectionCount > 1){
					try{
						setConsignerProfile();
					}catch(Exception e){
						
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		mAdresseeProfileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				ADRESSEE_ID = mAdresseeProfileList.get(position);
				// Only the second and later selection events load a profile; the first, fired when
				// the adapter is attached, is ignored.
				adresseeSelectionCount++;
				if(adresseeSelectionCount > 1){
					try{
						setAdresseeProfile();
					}catch(Exception e){
						Toast.makeText(ContactActivity.this
								, R.string.set_profile_not_possible, Toast.LENGTH_LONG).show();
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
	}
	
	/**
	 * Speichert die Auftraggeberdaten als Profil in der Datenbank.
	 */
	private void saveConsignerProfile(){
		String mConsignerName = mConsignerFirstNameView.getText().toString();
		String mConsignerLastName = mConsignerLastNameView.getText().toString();
		String mConsignerStreet = mConsignerStreetView.getText().toString();
		String mConsignerStreetNumber = mConsignerStreetNumberView.getText().toString();
		String mConsignerPostCode = mConsignerPostalCodeView.getText().toString();
		String mConsignerCity = mConsignerCityView.getText().toString();
		String mConsignerCountry = mConsignerCountryView.getText().toString();
		String mConsignerTel = mConsignerTelView.getText().toString();
		String mConsignerEmail = mConsignerEmailView.getText().toString();
		// Each database action opens the helper and closes it again with closeAll. Any method
		// added here should keep that pairing.
		mDatabaseHelper.open();
		long rowId = mDatabaseHelper.insertConsignerProfile(mConsignerName, mConsignerLastName,
				mConsignerStreet, mConsignerStreetNumber, mConsignerPostCode,
				mConsignerCity, mConsignerCountry, mConsignerTel, mConsignerEmail);
		mDatabaseHelper.closeAll();
		// The counter is reset before the refresh because the refresh sets a new adapter. That
		// fires selection events, and without the reset they would overwrite the fields the user
		// just typed.
		consignerSelectionCount = 0;
		refreshConsignerProfiles();
		// The spinner shows the saved profile, so that its id and the form agree.
		mConsignerProfileSpinner.setSelection(mConsignerProfileList.indexOf(String.valueOf(rowId)));
	}
	
	/**
	 * Erneuert die Datenbankeintraege der Auftraggeberdaten.
	 */
	private void updateConsignerProfile(){
		String mConsignerName = mConsignerFirstNameView.getText().toString();
		String mConsignerLastName = mConsignerLastNameView.getText().toString();
		String mConsignerStreet = mConsignerStreetView.getText().toString();
		String mConsignerStreetNumber = mConsignerStreetNumberView.getText().toString();
		String mConsignerPostCode = mConsignerPostalCodeView.getText().toString();
		String mConsignerCity = mConsignerCityView.getText().toString();
		String mConsignerCountry = mConsignerCountryView.getText().toString();
		String mConsignerTel = mConsignerTelView.getText().toString();
		String mConsignerEmail = mConsignerEmailView.getText().toString();
		mDatabaseHelper.open();
		mDatabaseHelper.updateConsignerProfile(CONSIGNER_ID, mConsignerName, mConsignerLastName,
				mConsignerStreet, mConsignerStreetNumber, mConsignerPostCode,
				mConsignerCity, mConsignerCountry, mConsignerTel, mConsignerEmail);
		mDatabaseHelper.closeAll();
		consignerSelectionCount = 0;
		refreshConsignerProfiles();	
		mConsignerProfileSpinner.setSelection(mConsignerProfileList.indexOf(CONSIGNER_ID));
	}
	
	/**
	 * Loescht die momentanen Auftraggeberdaten aus der Datenbank.
	 */
	private void deleteConsignerProfile(){
		mDatabaseHelper.open();
		mDatabaseHelper.deleteConsignerDatas(CONSIGNER_ID);
		mDatabaseHelper.closeAll();
		// The spinner is refreshed before the fields are cleared. Refreshing can fire a selection
		// event, so clearing afterwards leaves the fields empty.
		refreshConsignerProfiles();
		clearConsignerViews();
	}
	
	/**
	 * Erneuert das momentan ausgewaehlte Adressatenprofil in der Datenbank.
	 */
	private void updateAdresseeProfile(){
		String name = mAdresseeNameView.getText().toString();
		String email = mAdresseeEmailView.getText().toString();
		String customId = mAdresseeCustomNumberView.getText().toString();
		mDatabaseHelper.open();
		mDatabaseHelper.updateAdresseeProfile(ADRESSEE_ID, name, email, customId);
		mDatabaseHelper.closeAll();
		adresseeSelectionCount = 0;
		refreshAdresseeProfiles();
		mAdresseeProfileSpinner.setSelection(mAdresseeProfileList.indexOf(ADRESSEE_ID));
	}
	
	/**
	 * Loescht das momentan ausgewaehlte Adressatenprofil.
	 */
	private void deleteAdresseeProfile(){
		mDatabaseHelper.open();
		mDatabaseHelper.deleteAdresseeDatas(ADRESSEE_ID);
		mDatabaseHelper.closeAll();
		// This uses the same order as for consigners: refresh first, then clear.
		refreshAdresseeProfiles();
		clearAdresseeViews();
	}
	
	/**
	 * Speichert die Adressatendaten als Profil in der Datenbank.
	 */
	private void saveAdresseeProfile(){
		String name = mAdresseeNameView.getText().toString();
		String email = mAdresseeEmailView.getText().toString();
		String customId = mAdresseeCustomNumberView.getText().toString();
		mDatabaseHelper.open();
		long rowId = mDatabaseHelper.insertAdresseeProfile(name, email, customId);
		mDatabaseHelper.closeAll();
		// This is the same reset as for consigners, so that refreshing the adressee spinner
		// does not reload a profile over the input.
		adresseeSelectionCount = 0;
		refreshAdresseeProfiles();
		// The spinner shows the saved profile, so that its id and the form agree.
		mAdresseeProfileSpinner.setSelection(mAdresseeProfileList.indexOf(String.valueOf(rowId)));
	}
	
	/**Liste mit den ID-Nummern der vorhandenen Auftraggeberprofile
	 * @return Liste mit ID-Nummern.
	 */
	private ArrayList<String> getConsignerProfileList(){ 
		ArrayList<String> profileList = new ArrayList<String>(); 
		mDatabaseHelper.open();
		Cursor c = mDatabaseHelper.getConsignerProfiles();
		// Index 0 of each row is the profile ID, and these IDs are what the adapters resolve into
		// display names. With zero rows the loop does not run and the list stays empty.
		c.moveToFirst();
		int count = c.getCount();
		for(int i = 0; i<count; i++){
			String nameID = c.getString(0);
			profileList.add(nameID);
			c.moveToNext();
		}
		c.close();
		mDatabaseHelper.closeAll();
		return profileList;
	}
	
	/**
	 * @return Liste mit ID-Nummern der vorhandenen Adressatenprofile.
	 */
	private ArrayList<String> getAdresseeProfileList(){
		ArrayList<String> profileList = new ArrayList<String>();
		mDatabaseHelper.open();
		Cursor c = mDatabaseHelper.getAdresseeProfiles();
		c.moveToFirst();
		int count = c.getCount();
		for(int i = 0; i<count; i++){
			String nameID = c.getString(0);			
			profileList.add(nameID);
			c.moveToNext();
		}
		c.close();
		mDatabaseHelper.closeAll();
		return profileList;
	}
	
	/**
	 * Laedt das Auftraggeberprofil in die Eingabefelder.
	 */
	private void setConsignerProfile(){
		mDatabaseHelper.open();
		// This uses the ID of the selected spinner row.
		// Columns 1 to 9 fill the input fields in the same order the insert method takes them.
		Cursor c = mDatabaseHelper.getConsignerProfileData(CONSIGNER_ID);
		mConsignerFirstNameView.setText(c.getString(1));
		mConsignerLastNameView.setText(c.getString(2));
		mConsignerStreetView.setText(c.getString(3));
		mConsignerStreetNumberView.setText(c.getString(4));
		mConsignerPostalCodeView.setText(c.getString(5));
		mConsignerCityView.setText(c.getString(6));
		mConsignerCountryView.setText(c.getString(7));
		mConsignerTelView.setText(c.getString(8));
		mConsignerEmailView.setText(c.getString(9));
		c.close();
		mDatabaseHelper.closeAll();
	}
	
	/**
	 * Laedt das Adressatenprofil in die Eingabefelder.
	 */
	private void setAdresseeProfile(){
		mDatabaseHelper.open();
		// This loads the adressee with the selected ID. Columns 1 to 3 are name,
		// email and custom number.
		Cursor c = mDatabaseHelper.getAdresseeProfileData(ADRESSEE_ID);
		mAdresseeNameView.setText(c.getString(1));
		mAdresseeEmailView.setText(c.getString(2));
		mAdresseeCustomNumberView.setText(c.getString(3));
		c.close();
		mDatabaseHelper.closeAll();
	}
	
	/**
	 * Setzt alle Views der Auftraggeberdatenmaske zurueck.
	 */
	private void clearConsignerViews(){
		mConsignerFirstNameView.setText("");
		mConsignerLastNameView.setText("");
		mConsignerStreetView.setText("");
		mConsignerStreetNumberView.setText("");
		mConsignerPostalCodeView.setText("");
		mConsignerCityView.setText("");
		mConsignerCountryView.setText("");
		mConsignerTelView.setText("");
		mConsignerEmailView.setText("");
	}
	
	/**
	 * Setzt alle Views der Adressatendatenmaske zurueck.
	 */
	private void clearAdresseeViews(){
		mAdresseeNameView.setText("");
		mAdresseeEmailView.setText("");
		mAdresseeCustomNumberView.setText("");
	}
	
	/**Ueberprueft ob ein Auftraggeberprofil mit Vornamen und Nachnamen schon in der Datenbank existiert.
	 * @param firstname Vorname des Auftraggebers.
	 * @param lastname Nachname des Auftraggebers.
	 * @return Wahrheitswert.
	 */
	private boolean consignerExists(String firstname, String lastname){
		boolean exists = false;
		String fullname;
		mDatabaseHelper.open();
		Cursor c = mDatabaseHelper.getConsignerProfiles();
		int count = c.getCount();
		c.moveToFirst();
		for(int i = 0; i < count; i++){
			String firstName = c.getString(1);
			String lastName = c.getString(2);
			// The names are compared by joining first and last name with no separator. So "Ann
			// Aberg" and "AnnA Berg" both give "AnnAberg" and count as the same consigner. The
			// comparison is case-sensitive.
			fullname = firstName + lastName;
			String inputName = firstname + lastname;
			if(fullname.equals(inputName)){
				exists = true;
				break;
			} else{
				c.moveToNext();
			}
		}
		c.close();
		mDatabaseHelper.closeAll();
		return exists;
	}
	
	/**
	 * Ueberprueft ob ein Adressatenprofil mit diesem Namen schon in der Datenbank vorhanden ist.
	 * @param name Name des Adressaten.
	 * @return Wahrheitswert.
	 */
	private boolean AdresseeExists(String name){
		boolean exists = false;
		String mAdresseeName;
		
		mDatabaseHelper.open();
		Cursor c = mDatabaseHelper.getAdresseeProfiles();
		int count = c.getCount();
		c.moveToFirst();
		for(int i = 0; i < count; i++){
			// Column 1 is the adressee name. The match is exact and case-sensitive, and the first
			// hit ends the search.
			mAdresseeName = c.getString(1);
			if(mAdresseeName.equals(name)){
				exists = true;
				break;
			} else {
				c.moveToNext();
			}
		}
		c.close();
		mDatabaseHelper.closeAll();
		return exists;
	}
	
	/**
	 * Dialog zum loeschen eines Profiles.
	 * @param whichProfile Bestimmt der Integer welches Profil geloescht werden soll.
	 * @param id ID-Nummer des Profiles.
	 * @return Dialog zum loeschen.
	 */
	private Dialog getDeleteDialog(final int whichProfile, final String id){
		Dialog deleteDialog = new Dialog(this);
		AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
		deleteBuilder.setTitle(R.string.delete_profile_warning);
		deleteBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if(whichProfile == CONSIGNER_DELETE){
					try{
						deleteConsignerProfile();
					}catch(Exception e){
						Toast.makeText(ContactActivity.this
								, R.string.delete_not_possible, Toast.LENGTH_LONG).show();
					}
				} else if(whichProfile == ADRESSEE_DELETE){
					try{
						deleteAdresseeProfile();
					} catch (Exception e){
						Toast.makeText(ContactActivity.this
								, R.string.delete_not_possible, Toast.LENGTH_LONG).show();
					}
				}
				
			}
			
		});
		deleteBuilder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
			
		});
		// The Dialog created at the start is discarded and replaced here by the built AlertDialog.
		// The id parameter is not read in this method.
		deleteDialog = deleteBuilder.create();
		return deleteDialog;
	}
	
	/**
	 * Dialog wird angezeigt wenn ein Profil mit diesem Namen schon vorhanden ist.
	 * @param whichProfile Bestimmt welches Profil verwendet wird.
	 * @param id ID-Nummer des Profiles
	 * @return Dialog zum aendern der Daten.
	 */
	public Dialog getUpdateDialog(final int whichProfile, final String id){
		Dialog updateDialog = new Dialog(this);
		AlertDialog.Builder updateBuilder = new AlertDialog.Builder(this);
		updateBuilder.setMessage(R.string.update_profile_message);
		updateBuilder.setPositiveButton(R.string.save_profile_button_text, new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// In the update dialog, the positive button stores the input as a new profile even
				// though the name already exists. The neutral button overwrites the profile with
				// the current ID instead.
				if(whichProfile == CONSIGNER_DELETE){
					try{
						saveConsignerProfile();
					} catch (Exception e){
						Toast.makeText(ContactActivity.this
								, R.string.option_not_possible, Toast.LENGTH_LONG).show();
					}
				}
				if(whichProfile == ADRESSEE_DELETE){
					try{
						saveAdresseeProfile();
					}catch (Exception e){
						Toast.makeText(ContactActivity.this
								, R.string.option_not_possible, Toast.LENGTH_LONG).show();
					}
				}	
			}
			
		});
		updateBuilder.setNeutralButton(R.string.neutral_button_text, new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The neutral choice overwrites the existing profile, using the ID held in the
				// field at the time of the click.
				if(whichProfile == CONSIGNER_DELETE){
					try{
						updateConsignerProfile();
					} catch (Exception e){
						Toast.makeText(ContactActivity.this
								, R.string.option_not_possible, Toast.LENGTH_LONG).show();
					}
				}
				if(whichProfile == ADRESSEE_DELETE){
					try{
						updateAdresseeProfile();
					}catch(Exception e){
						Toast.makeText(ContactActivity.this
								, R.string.option_not_possible, Toast.LENGTH_LONG).show();
					}
				}	
			}
			
		});
		updateBuilder.setNegativeButton(R.string.cancel_save_profile_button_text,
				new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
			
		});
		updateDialog = updateBuilder.create();
		return updateDialog;
	}
	
	/**
	 * Erneuert die moeglichen Auswahloptionen der Auftraggeberprofile.
	 */
	private void refreshConsignerProfiles(){
		// The old list is cleared before it is replaced, so the adapter still attached to the
		// spinner briefly holds an empty list. Then a new list and a new adapter are set, which
		// makes the spinner fire a selection event again.
		mConsignerProfileList.clear();
		mConsignerProfileList = getConsignerProfileList();
		mConsignerAdapter = new ConsignerProfileAdapter(this, R.layout.consigner_profile_spinner_item, mConsignerProfileList);
		mConsignerProfileSpinner.setAdapter(mConsignerAdapter);
	}
	
	/**
	 * Erneuert die moeglichen Auswahloptionen der Adressatenprofile.
	 */
	private void refreshAdresseeProfiles(){
		mAdresseeProfileList.clear();
		mAdresseeProfileList = getAdresseeProfileList();
		// The adapter is given the consigner item layout, but the rows it draws come from
		// getAdresseeView, which inflates its own layout.
		mAdresseeAdapter = new AdresseeProfileAdapter( this, R.layout.consigner_profile_spinner_item, mAdresseeProfileList);
		mAdresseeProfileSpinner.setAdapter(mAdresseeAdapter);
	}
	
	/**
	 * Beschreibt wie der Spinner mit den Auftraggeberprofiloptionen aufgebaut wird.
	 */
	private class ConsignerProfileAdapter extends ArrayAdapter<String>{
		public ConsignerProfileAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
		}
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent){
			return getConsignerView(position, convertView, parent);
		}
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	       return getConsignerView(position, convertView, parent);
	    }
		
		public View getConsignerView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is never reused, so each drawn
			// row costs one layout inflation and one database query.
			View row = getLayoutInflater().inflate(R.layout.consigner_profile_spinner_item, parent, false);
			TextView tv = (TextView) row.findViewById(R.id.consigner_profile_item);
			mDatabaseHelper.open();
        	String nameID = mConsignerProfileList.get(position);
			// The cursor is read at once without a move call, so getConsignerName must return it
			// already on its row. Column 1 is the first name and column 2 the last name, matching
			// the profile table layout read in consignerExists.
			Cursor c = mDatabaseHelper.getConsignerName(nameID);
        	String firstName = c.getString(1);
        	String lastName = c.getString(2);
        	tv.setText(firstName + " " + lastName );
        	c.close();
        	mDatabaseHelper.closeAll();
			return row;
		}
	}
	
	/**
	 * Beschreibt wie der Spinner mit den Adressatenprofiloptionen aufgebaut wird.
	 */
	private class AdresseeProfileAdapter extends ArrayAdapter<String> {

		public AdresseeProfileAdapter(Context context,
				int textViewResourceId, ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
		}
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent){
			return getAdresseeView(position, convertView, parent);
		}
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	       return getAdresseeView(position, convertView, parent);
	    }
		
		public View getAdresseeView(int position, View convertView, ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.adressee_profile_spinner_item, parent, false);
			TextView tv = (TextView) row.findViewById(R.id.adressee_profile_item);
			mDatabaseHelper.open();
        	String nameID = mAdresseeProfileList.get(position);
			// As with consigners, this cursor must already be on its row; column 1 holds the
			// adressee name.
			Cursor c = mDatabaseHelper.getAdresseeName(nameID);
        	String Name = c.getString(1);
        	tv.setText(Name);
        	c.close();
        	mDatabaseHelper.closeAll();
			return row;
		}
		
	}
}
