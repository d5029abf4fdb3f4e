/*
 * Collects an engraving order by hand and turns it into a PDF that can be previewed or mailed. A
 * dialog first asks for the order number. Spinners filled with database profile ids choose the
 * consigner and the addressee. For each article the user types details and attaches gallery
 * pictures, and saving stores them as one new index across parallel lists. Preview and send both
 * run CreateOrderTask, which selects the profiles, builds the PDF with iText off the UI thread and
 * leaves its file uri in mPreviewUri; preview then opens that file in a viewer, and send mails it
 * with every attached picture to the addressee's email. The order number, the articles and the
 * picked pictures are written to the instance-state bundle and read back when the activity is
 * recreated.
 */
package de.ixvavan.engravinghelperlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.lowagie.text.Anchor;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import de.ixvavan.contactdatabaselite.DatabaseHelper;

import harmony.java.awt.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ManualOrderActivity extends Activity {
	
	/**
	 * Each spinner's items are profile ids rather than names; the adapters below look up the name
	 * to display for each id.
	 */
	private Spinner mConsignerSpinner;
	private Spinner mAddresseeSpinner;
	
	private ArrayAdapter<String> mConsignerAdapter;
	private ArrayAdapter<String> mAdresseeAdapter;
	
	/**
	 * Profile row ids (column 0) read once in init; spinner position i maps to entry i of these
	 * lists.
	 */
	private ArrayList<String> mConsignerProfileList;
	private ArrayList<String> mAdresseeProfileList;
	
	/**
	 * Profile ids used for the PDF and the mail; they stay "-1" until CreateOrderTask.onPreExecute
	 * copies in the spinner selections.
	 */
	private String CONSIGNER_ID = "-1";
	private String ADRESSEE_ID = "-1";
	
	private EditText mArticleInputView;
	private EditText mTextInputView;
	private EditText mTextFontInputView;
	private EditText mTextSizeInputView;
	private EditText mTextPositionInputView;
	private EditText mTextColorInputView;
	
	/**
	 * One entry per saved article, in the same order in all six lists and in mOrderResourceList,
	 * so index i in each list describes the same article; createPDFFromIntent walks them by that
	 * shared index.
	 */
	private ArrayList<String> mArticleList = new ArrayList<String>();
	private ArrayList<String> mTextList = new ArrayList<String>();
	private ArrayList<String> mTextFontList = new ArrayList<String>();
	private ArrayList<String> mTextSizeList = new ArrayList<String>();
	private ArrayList<String> mTextColorList = new ArrayList<String>();
	private ArrayList<String> mTextPositionList = new ArrayList<String>();
	
	/**
	 * Pictures picked for the article currently being entered; on save a copy moves into
	 * mOrderResourceList and this list is cleared.
	 */
	private ArrayList<Uri> mResourceList = new ArrayList<Uri>();
	private ArrayList<ArrayList<Uri>> mOrderResourceList = new ArrayList<ArrayList<Uri>>();	
	
	private Button mAttachResourceButton;
	private Button mDeleteResourcesButton;
	private Button mSaveArticleButton;
	private Button mResetAllButton;
	private Button mPreviewButton;
	private Button mSendButton;
	
	private TextView mPreviewFileView;
	
	/**
	 * Order number typed in the first dialog; it appears in the PDF title row, in the file name
	 * and as the mail subject.
	 */
	private String mOrderNumber = "";
	
	private DatabaseHelper mDatabaseHelper;
	
	/**
	 * Stays 0 until the order number dialog is confirmed, then becomes 2; onCreate shows the
	 * dialog only while it is 0, and the value is kept in the saved state.
	 */
	private int orderNumberRequestCount = 0;
	
	/**
	 * Request code passed with the picker intent and matched in onActivityResult.
	 */
	private int SELECT_IMAGE = 1;
	
	/**
	 * File uri of the last PDF written, set by createPDFFromIntent and set back to null when
	 * writing fails; onPostExecute and sendOrder both read it.
	 */
	private Uri mPreviewUri = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manual_order_activity_layout);		
		// init finds the views and fills the spinners; it must run before setListeners, which
		// attaches listeners to the buttons that init looks up.
		init();
		setListeners();
		// init ad view
		AdView adview=(AdView)findViewById(R.id.manual_order_adview);
		AdRequest adRequest = new AdRequest();
        adview.loadAd(adRequest);
        // On recreation (e.g. rotation) the saved count is restored, and the order number dialog
        // shows again until it has been answered.
        if (savedInstanceState != null) {
			orderNumberRequestCount = savedInstanceState.getInt("REQUEST");
    	}
    	if (orderNumberRequestCount == 0) {
    		Dialog orderNumberInputDialog = getOrderNumberDialog();
    		orderNumberInputDialog.show();
    	}
        // Preview and send stay off until an article is saved; onRestoreInstanceState, which runs
        // after onCreate, turns them back on when restored articles exist.
        mPreviewButton.setEnabled(false);
        mSendButton.setEnabled(false);
	}
	
	
	private void init() {
		// init edittext objects
		mArticleInputView = (EditText) findViewById(R.id.manual_send_order_article_number_view);
		mTextInputView = (EditText) findViewById(R.id.manual_send_order_text_value_view);
		mTextFontInputView = (EditText) findViewById(R.id.manual_send_order_font_name_view);
		mTextSizeInputView = (EditText) findViewById(R.id.manual_send_order_font_size_view);
		mTextPositionInputView = (EditText) findViewById(R.id.manual_send_order_position_view);
		mTextColorInputView = (EditText) findViewById(R.id.manual_send_order_font_color_view);
		// init buttons
		mAttachResourceButton = (Button) findViewById(R.id.manual_send_order_add_image_button);
		mDeleteResourcesButton = (Button) findViewById(R.id.manual_send_order_clear_image_button);
		mSaveArticleButton = (Button) findViewById(R.id.manual_send_order_save_article_button);
		mResetAllButton = (Button) findViewById(R.id.manual_send_order_reset_all_button);
		mPreviewButton = (Button) findViewById(R.id.manual_send_order_preview_order_button);
		mSendButton = (Button) findViewById(R.id.manual_send_order_send_button);
		// init textviews
		mPreviewFileView = (TextView) findViewById(R.id.manual_send_order_preview_files_view);
		// init spinners
		mConsignerSpinner = (Spinner) findViewById(R.id.manual_send_order_consigner_spinner);
		mAddresseeSpinner = (Spinner) findViewById(R.id.manual_send_order_adressee_spinner);
		// init database helper
		mDatabaseHelper = new DatabaseHelper(this);
		// init profile spinner
		mConsignerProfileList = getConsignerProfileList();
		mConsignerAdapter = new ConsignerProfileAdapter(this, R.layout.consigner_profile_spinner_item, mConsignerProfileList);
		mConsignerSpinner.setAdapter(mConsignerAdapter);
		// init adressee spinner
		mAdresseeProfileList = getAdresseeProfileList();
		mAdresseeAdapter = new AdresseeProfileAdapter(this, R.layout.adressee_profile_spinner_item, mAdresseeProfileList);
		mAddresseeSpinner.setAdapter(mAdresseeAdapter);
	}
	
	
	private void setListeners() {
		//  add selected image to prewiew list
		mAttachResourceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Opens the image picker on external media; the chosen uri comes back through
					// onActivityResult under SELECT_IMAGE. If starting the chooser throws, a toast
					// reports that the option is not possible.
					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_IMAGE);
				} catch (Exception e) {
					Toast.makeText(ManualOrderActivity.this, R.string.option_not_possible, Toast.LENGTH_LONG).show();
				}
			
			}
		});
		// delete selected image from prewiew list
		mDeleteResourcesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops only the pictures of the article being entered; pictures already saved
				// with earlier articles stay in mOrderResourceList.
				mPreviewFileView.setText("");
				mResourceList.clear();
			}
		});
		// save article pattern details to lists
		mSaveArticleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the current inputs as a new article and clears the fields. Once at least
				// one article exists, the order can be previewed or sent.
				getArticlePatternDetails();
				resetViews();
				mPreviewButton.setEnabled(true);
				mSendButton.setEnabled(true);
			}
		});
		// reset all data and input fields
		mResetAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reset runs only after the user confirms in this dialog.
				Dialog resetDialog = getResetAllDialog();
				resetDialog.show();
			}
		});
		// show order
		mPreviewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true makes the task write temp.pdf and open it in a viewer.
				CreateOrderTask createOrder = new CreateOrderTask(ManualOrderActivity.this, true);
				createOrder.execute();
			}
		});
		// send complete order
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing false makes the task save the PDF under the orders folder and then mail
				// it.
				CreateOrderTask createOrder = new CreateOrderTask(ManualOrderActivity.this, false);
				createOrder.execute();
			}
		});
	}
	
	
	
	/**
	 * Called after image is selected by the user
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  
		// When the picker returns no data intent, nothing is added.
		if (data != null) {
			if (requestCode == SELECT_IMAGE) {  
				Uri imageUri = data.getData();
				String existingFileNames = mPreviewFileView.getText().toString();
				String fileName = getFileName(imageUri);
				// Names are joined with ';', so picking two images titled first and second shows
				// "first;second". The uri list grows in the same order, but the text and the list
				// are kept apart and are only cleared together.
				if (existingFileNames.length() == 0) {
					mPreviewFileView.setText(fileName);					
				} else {
					mPreviewFileView.setText(existingFileNames + ";" + fileName);
				}
	            mResourceList.add(imageUri);
			}		
		}
	 }
	
	
	/**
	 * Returns the files name from the uri
	 * @param fileUri
	 * @return
	 */
	private String getFileName(Uri fileUri) {
	    // A "file" uri gives its last path segment, and a "content" uri gives the MediaStore TITLE
	    // of the first row. Any other scheme, or a content query with no rows, gives an empty
	    // string.
	    String scheme = fileUri.getScheme();
	    String fileName = "";
	    if (scheme.equals("file")) {
	        fileName = fileUri.getLastPathSegment();
	    }
	    else if (scheme.equals("content")) {
	        String[] proj = {MediaStore.Images.Media.TITLE};
	        Cursor cursor = getContentResolver().query(fileUri, proj, null, null, null);
	        // The cursor is closed whether or not it held a row.
	        if (cursor != null && cursor.getCount() != 0) {
	            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
	            cursor.moveToFirst();
	            fileName = cursor.getString(columnIndex);
	        }
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	    return fileName;
	}
	
	
	/**
	 * Returns all specified article details for pdf and adds it to the list
	 */
	private void getArticlePatternDetails() {
		String article = mArticleInputView.getText().toString();
		String text = mTextInputView.getText().toString();
		String textSize = mTextSizeInputView.getText().toString();
		String font = mTextFontInputView.getText().toString();
		String textColor = mTextColorInputView.getText().toString();
		String position = mTextPositionInputView.getText().toString();
		
		// Each call adds exactly one entry to every list, even an empty string for a blank field,
		// so the lists stay equal in length.
		mArticleList.add(article);
		mTextList.add(text);
		mTextSizeList.add(textSize);
		mTextFontList.add(font);
		mTextColorList.add(textColor);
		mTextPositionList.add(position);
		
		// Copies the uris so that clearing mResourceList below does not empty the saved article's
		// list; an article without pictures gets an empty list.
		ArrayList<Uri> resourceList = new ArrayList<Uri>();
		for (int i = 0; i < mResourceList.size(); i++) {
			resourceList.add(mResourceList.get(i));
		}
		mOrderResourceList.add(resourceList);
		mResourceList.clear();
		mPreviewFileView.setText("");
		resetViews();
		
	}
	
	
	/**
	 * reset views
	 */
	private void resetViews() {
		mArticleInputView.setText("");
		mTextInputView.setText("");
		mTextFontInputView.setText("");
		mTextSizeInputView.setText("");
		mTextPositionInputView.setText("");
		mTextColorInputView.setText("");
	}
	
	
	/**
	 * reset all details
	 */
	private void resetDetails() {
		// Clears every per-article list together with the pending pictures, which keeps the lists
		// equal in length. The order number itself is kept until the next dialog overwrites it.
		mArticleList.clear();
		mTextList.clear();
		mTextFontList.clear();
		mTextSizeList.clear();
		mTextColorList.clear();
		mTextPositionList.clear();
		mResourceList.clear();
		mOrderResourceList.clear();
	}
	
	
	/**
	 * Returns an array list with all consigner ids from db
	 * @return
	 */
	private ArrayList<String> getConsignerProfileList() {
		ArrayList<String> profileList = new ArrayList<String>();		
		// The database is opened for this one query and closed with closeAll after reading; every
		// database use in this class follows the same open and close pairing.
		mDatabaseHelper.open();
		Cursor consignerCursor = mDatabaseHelper.getConsignerProfiles();
		// Walks count rows and takes column 0 as the id; with no profiles the list stays empty and
		// the spinner shows nothing.
		consignerCursor.moveToFirst();
		int count = consignerCursor.getCount();
		for (int i = 0; i < count; i++) {
			String id = consignerCursor.getString(0);
			profileList.add(id);
			consignerCursor.moveToNext();
		}
		consignerCursor.close();
		mDatabaseHelper.closeAll();
		return profileList;
	}
	
	
	/**
	 * Returns an array list with all adressee ids from db
	 * @return
	 */
	private ArrayList<String> getAdresseeProfileList() {
		ArrayList<String> profileList = new ArrayList<String>();
		mDatabaseHelper.open();
		Cursor adresseeCursor = mDatabaseHelper.getAdresseeProfiles();
		adresseeCursor.moveToFirst();
		int count = adresseeCursor.getCount();
		for (int i = 0; i < count; i++) {
			String id = adresseeCursor.getString(0);
			profileList.add(id);
			adresseeCursor.moveToNext();
		}
		adresseeCursor.close();
		mDatabaseHelper.closeAll();
		return profileList;
	}
	
	
	/**
	 * Consigner spinner adapter
	 *
	 */
	private class ConsignerProfileAdapter extends ArrayAdapter<String> {
		
		 /**
		  * Backed by the list of consigner ids; the display name is looked up per row from the
		  * database.
		  */
		 public ConsignerProfileAdapter(Context ctx, int viewResource, ArrayList<String> objects) {
	            super(ctx, viewResource, objects);
		 }
		 
		 @Override
	     public View getDropDownView(int position, View convertView,ViewGroup parent) {
	            return getConsignerView(position, convertView, parent);
	     }

        
	     @Override
	     public View getView(int position, View convertView, ViewGroup parent) {
	    	    return getConsignerView(position, convertView, parent);
	     }
		 
		 public View getConsignerView(int position, View convertView, ViewGroup parent) {
			 // Each call inflates a new row and looks up the name for the id at position with its
			 // own open and closeAll; the same view serves both the closed spinner and the
			 // dropdown.
			 View row = getLayoutInflater().inflate(R.layout.consigner_profile_spinner_item, parent, false);
			 TextView consignerNameView = (TextView)row.findViewById(R.id.consigner_profile_item);		 
			 mDatabaseHelper.open();
			 String consignerId = mConsignerProfileList.get(position);
			 Cursor consignerCursor = mDatabaseHelper.getConsignerName(consignerId);
			 // Columns 1 and 2 are read without moving the cursor, so the cursor from
			 // getConsignerName must already stand on its row; the name is shown as "first last".
			 String firstName = consignerCursor.getString(1);
			 String lastName = consignerCursor.getString(2);
			 consignerNameView.setText(firstName + " " + lastName);
			 consignerCursor.close();
			 mDatabaseHelper.closeAll();
			 return row;
		 }
		
	}
	
	
	/**
	 * Adressee spinner adapter
	 *
	 */
	private class AdresseeProfileAdapter extends ArrayAdapter<String> {
	
		 public AdresseeProfileAdapter(Context ctx, int viewResource, ArrayList<String> objects) {
	            super(ctx, viewResource, objects);
		 }
		 
		 @Override
	     public View getDropDownView(int position, View convertView,ViewGroup parent) {
	            return getAdresseeView(position, convertView, parent);
	     }

        
	     @Override
	     public View getView(int position, View convertView, ViewGroup parent) {
	    	    return getAdresseeView(position, convertView, parent);
	     }
		 
		 public View getAdresseeView(int position, View convertView, ViewGroup parent) {
			 View row = getLayoutInflater().inflate(R.layout.adressee_profile_spinner_item, parent, false);
			 TextView adresseeNameView = (TextView)row.findViewById(R.id.adressee_profile_item);		 
			 mDatabaseHelper.open();
			 String adresseeId = mAdresseeProfileList.get(position);
			 Cursor adresseeCursor = mDatabaseHelper.getAdresseeName(adresseeId);
			 // Column 1 of the addressee row is the name shown, read without moving the cursor
			 // first.
			 String name = adresseeCursor.getString(1);
			 adresseeNameView.setText(name);
			 adresseeCursor.close();
			 mDatabaseHelper.closeAll();
			 return row;
		 }
		
	}
	
	
	/**
	 * Creates the order dialog
	 * @return
	 */
	private Dialog getOrderNumberDialog() {
		Dialog orderNumberDialog = new Dialog(this);		
		AlertDialog.Builder orderNumberBuilder = new AlertDialog.Builder(this);
		orderNumberBuilder.setMessage(R.string.manual_send_order_get_order_number_dialog_message);
		// Not cancelable, so the only way out is OK, which sets the count to 2; an empty input is
		// accepted as an empty order number.
		orderNumberBuilder.setCancelable(false);
		final EditText orderNumberInputView = new EditText(this);
		orderNumberBuilder.setView(orderNumberInputView);
		//set button
		orderNumberBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int id) {
			   mOrderNumber = orderNumberInputView.getText().toString();
			   orderNumberRequestCount = 2;
		    }
		});
		orderNumberDialog = orderNumberBuilder.create();
		return orderNumberDialog;
	}
	
	
	/**
	 * Reset all dialog
	 * @return
	 */
	private Dialog getResetAllDialog() {
		Dialog resetDialog = new Dialog(this);		
		AlertDialog.Builder resetAllBuilder = new AlertDialog.Builder(this);
		resetAllBuilder.setMessage(R.string.manual_send_order_reset_all_dialog_message);
		//set button
		resetAllBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int id) {
			   // OK clears the inputs and all saved articles, disables preview and send, and asks
			   // again for an order number; cancel leaves everything as it was.
			   resetViews();
			   resetDetails();
			   mPreviewButton.setEnabled(false);
			   mSendButton.setEnabled(false);
			   Dialog orderNumberInputDialog = getOrderNumberDialog();
				
	    		orderNumberInputDialog.show();
		    }
		});
		resetAllBuilder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				   dialog.dismiss();
			    }
		});
		resetDialog = resetAllBuilder.create();
		return resetDialog;
	}
	
	
	
	/**
	 * Creates a pdf file and a corresponding output stream to send
	 * 
	 * @param textList
	 * @param textSizeList
	 * @param textFontList
	 * @param textPositionList
	 * @param textColorList
	 * @param imageArrayList
	 */
	private void createPDFFromIntent(ArrayList<String> textList,
			ArrayList<String> textSizeList,
			ArrayList<String> textFontList,
			ArrayList<String> textPositionList,			
			ArrayList<String> textColorList,			
			ArrayList<ArrayList<String>> imageArrayList, boolean preview) {
		// get labels for pdf
		String textColorTitle = getString(R.string.send_order_activity_color_code_title);
		String orderNumberTitle = getString(R.string.send_order_order_view_text);
		String articleNumberTitle = getString(R.string.send_order_article_number_view_text);
		String fontNameTitle = getString(R.string.send_order_font_type_view_text);
		String fontSizeTitle = getString(R.string.send_order_font_size_view_text);
		String positionTitle = getString(R.string.send_order_position_view_text);
		String textTitle = getString(R.string.send_order_activity_text_title);
		// fetch profile data from db
		mDatabaseHelper.open();
		Cursor addresseeCursor = mDatabaseHelper.getAdresseeProfileData(ADRESSEE_ID);
		Cursor consignerCursor = mDatabaseHelper.getConsignerProfileData(CONSIGNER_ID);
		// Consigner columns 1 to 9 hold, in order, first name, last name, street, number, postal
		// code, city, land, phone and email. They are read without moving the cursor first.
		String consignerFirstName = consignerCursor.getString(1);
		String consignerLastName = consignerCursor.getString(2);
		String consignerStreetName = consignerCursor.getString(3);
		String consignerStreetNumber = consignerCursor.getString(4);
		String consignerPostalCode = consignerCursor.getString(5);
		String consignerCityName = consignerCursor.getString(6);
		String consignerLandName = consignerCursor.getString(7);
		String consignerPhoneNumber = consignerCursor.getString(8);
		String consignerEmail = consignerCursor.getString(9);
		String addresseeName = addresseeCursor.getString(1);
		String addresseeEmail = addresseeCursor.getString(2);
		// Column 3 of the addressee row is printed as the last line of the consigner block.
		String consignerId = addresseeCursor.getString(3);
		mDatabaseHelper.closeAll();
		// close cursors
		addresseeCursor.close();
		consignerCursor.close();
		// Open pdf
		Document document = new Document();
		try {
			// create file name
			final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm", Locale.getDefault());
			final Date now = Calendar.getInstance().getTime();
			String nowString = sdf.format(now);
			// characters that a file name on the card can't hold, such as the time's ':', become '_'
			String saveOrderFileName = (addresseeName + "_" + mOrderNumber + nowString).replaceAll("[\\\\/:*?\"<>|]", "_");
			// check if folder exists
			File saveFile = new File(Environment.getExternalStorageDirectory() + File.separator + "omd_engraving_helper_lite" + File.separator + "orders" + File.separator);
			if(!saveFile.exists()){
				saveFile.mkdirs();
			}
			// set output stream / file name
			if (preview) {
				// A preview overwrites the same temp.pdf each time, while send writes one file per
				// addressee, order number and minute; mPreviewUri points to whichever file was
				// opened.
				PdfWriter.getInstance(document,	new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + "omd_engraving_helper_lite" + File.separator + "temp.pdf"));
				mPreviewUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + "omd_engraving_helper_lite" + File.separator + "temp.pdf"));
			} else {
				PdfWriter.getInstance(document,
					new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + "omd_engraving_helper_lite"
					+ File.separator + "orders" + File.separator + saveOrderFileName + ".pdf"));
				mPreviewUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + File.separator + "omd_engraving_helper_lite"
						+ File.separator + "orders" + File.separator + saveOrderFileName + ".pdf"));
			}
			
			// Page layout: consigner block, two blank lines, addressee name and email, two blank
			// lines, a right-aligned link, then the order table.
			document.open();
			document.add(new Paragraph(consignerFirstName + " " + consignerLastName));
			document.add(new Paragraph(consignerStreetName + " " + consignerStreetNumber));
			document.add(new Paragraph(consignerPostalCode + " " + consignerCityName));
			document.add(new Paragraph(consignerLandName));
			document.add(new Paragraph(consignerPhoneNumber));
			document.add(new Paragraph(consignerEmail));
			document.add(new Paragraph(consignerId));
			document.add(new Paragraph(" "));
			document.add(new Paragraph(" "));
			document.add(new Paragraph(addresseeName));
			document.add(new Paragraph(addresseeEmail));
			document.add(new Paragraph(" "));
			document.add(new Paragraph(" "));
			// app developer link
			String visitDeveloperSiteString = getString(R.string.send_order_activity_omd_page_sign);
			// The link text is set in blue underlined 12 point Helvetica; the line breaks in the
			// chunk after it leave space before the table.
			Anchor visitDeveloperSiteAnchor = new Anchor(visitDeveloperSiteString , FontFactory.getFont(FontFactory.HELVETICA, 12, Font.UNDERLINE, new Color(0, 0, 255)));				
			// add the reference
			visitDeveloperSiteAnchor.setReference( "https://play.google.com/store/apps/developer?id=ExampleDeveloper" );				
			// set name
			visitDeveloperSiteAnchor.setName( "top" );				
			// create a paragraph, add the reference, and add it to the document
			Paragraph letterParagraph = new Paragraph();
			letterParagraph.setAlignment(Element.ALIGN_RIGHT);
			letterParagraph.add(visitDeveloperSiteAnchor);
			letterParagraph.add(new Chunk(".\n\n\n\n"));
			document.add(letterParagraph);
			
			// Six columns: the first cell spans all six and holds the order number and time, then
			// come six header cells, then six cells per article in the same order as the headers.
			PdfPTable t = new PdfPTable(6);
			PdfPCell cell = new PdfPCell(new Paragraph(orderNumberTitle + " " + mOrderNumber + " " + nowString));
			cell.setColspan(6);
			t.addCell(cell);
			t.addCell(articleNumberTitle);
			t.addCell(fontNameTitle);
			t.addCell(fontSizeTitle);
			t.addCell(positionTitle);
			t.addCell(textColorTitle);
			t.addCell(textTitle);
			ArrayList<Uri> uriArrayList = new ArrayList<Uri>();
			// The loop bound is mArticleList's size, so every other list passed in must have at
			// least as many entries; getArticlePatternDetails and onRestoreInstanceState keep them
			// equal.
			for (int i = 0; i < mArticleList.size(); i++) {
				String article = mArticleList.get(i);
				ArrayList<String> list = imageArrayList.get(i);
				t.addCell(article);
				t.addCell(textFontList.get(i));
				t.addCell(textSizeList.get(i));
				t.addCell(textPositionList.get(i));
				t.addCell(textColorList.get(i));
				t.addCell(textList.get(i));
			}
		    document.add(t);
		} catch (DocumentException de) {
			// On failure the uri is nulled, so onPostExecute shows the save error instead of
			// opening or sending a file.
			Log.d("engrave", "Doc EX");
			mPreviewUri = null;
		} catch (IOException ioe) {
			Log.d("engrave", "Doc IO EX");
			mPreviewUri = null;
		}
		// Runs after either the success path or a caught exception, writing out whatever was added
		// to the document.
		document.close();
	}
	
	
	/**
	 * Creates the order as a pdf if all data is collected
	 */
	private void createOrder(boolean preview) {	
		// Converts each article's uris to strings, keeping one inner list per article in save
		// order.
		ArrayList<ArrayList<String>> stringResourceArray = new ArrayList<ArrayList<String>>();
		for (int i = 0; i < mOrderResourceList.size(); i++) {
			ArrayList<String> stringResourceList = new ArrayList<String>();
			for (int j = 0; j < mOrderResourceList.get(i).size(); j++) {
				stringResourceList.add(mOrderResourceList.get(i).get(j).toString());
			}
			stringResourceArray.add(stringResourceList);
		}
		createPDFFromIntent(mTextList, mTextSizeList, mTextFontList, mTextPositionList, mTextColorList, stringResourceArray, preview);
	}
	
	
	/**
	 * Creates an intent to send the order as an email to the customer
	 */
	private void sendOrder() {
		// Column 2 of the addressee row is the recipient email.
		mDatabaseHelper.open();
		Cursor addresseeCursor = mDatabaseHelper.getAdresseeProfileData(ADRESSEE_ID);
		String addresseeEmail = addresseeCursor.getString(2);
		mDatabaseHelper.closeAll();
		// close cursor
		addresseeCursor.close();
		ArrayList<Uri> resourceList = new ArrayList<Uri>();
		// The PDF uri comes first, then each article's pictures in save order. One article with
		// two pictures gives three streams and ACTION_SEND_MULTIPLE; with no pictures only the PDF
		// is attached, through the single-stream branch.
		resourceList.add(mPreviewUri);
		for (int i = 0; i < mOrderResourceList.size(); i++) {
			for (int j = 0; j < mOrderResourceList.get(i).size(); j++) {
				resourceList.add(mOrderResourceList.get(i).get(j));
			}
		}
		
		// create send intent
		Intent emailIntent = new Intent(Intent.ACTION_SEND);		
		// The order number becomes the mail subject.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, mOrderNumber);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{addresseeEmail});
		if(resourceList.isEmpty()){	
			emailIntent.setAction(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
		} else if(resourceList.size() == 1) {	
			emailIntent.setAction(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_STREAM, resourceList.get(0));
			emailIntent.setType("image/*");
		} else{
			emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, resourceList);
			emailIntent.setType("image/*");
		}
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	
	/**
	 * Download PDF viewer dialog
	 * @return
	 */
	private Dialog getDownloadPDFViewerDialog() {
		Dialog pdfViewerDialog = new Dialog(this);
		
		AlertDialog.Builder pdfViewerBuilder = new AlertDialog.Builder(this);
		pdfViewerBuilder.setMessage(R.string.show_pdf_not_possible_warning);
		
		// Set up the buttons
		pdfViewerBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Opens a store search for PDF apps so the user can install a viewer.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://search?q=pdf&c=apps"));
				// without an app store the user is told that the option is not possible
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ManualOrderActivity.this, R.string.option_not_possible, Toast.LENGTH_LONG).show();
				}
		   }
		});
		pdfViewerBuilder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		pdfViewerDialog = pdfViewerBuilder.create();
		return pdfViewerDialog;
	 }
	
	
	/**
	 * Async task for creating the order
	 *
	 */
	private class CreateOrderTask extends AsyncTask<String, Void, Void> {
		
		/**
		 * Context for the progress dialog and toasts, the progress dialog shown while the PDF is
		 * built, and the flag choosing between preview and send.
		 */
		private Context mContext;
		private ProgressDialog pd;
		private String progressTitle = "";
		private String progressMessage = "";
		private boolean preview = false;
		
		public CreateOrderTask(Context ctx, boolean isPreview) {
			mContext = ctx;
			preview = isPreview;
			pd = new ProgressDialog(mContext);
			progressTitle = mContext.getString(R.string.create_order_progress_dialog_title);
			progressMessage = mContext.getString(R.string.create_order_progress_dialog_message);
			pd.setTitle(progressTitle);
			pd.setMessage(progressMessage);
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground; it closes the progress dialog, then acts
			// on mPreviewUri and the preview flag.
			pd.cancel();			
			// without a written PDF there is nothing to show or send
			if (mPreviewUri == null) {
				Toast.makeText(mContext, R.string.save_not_possible, Toast.LENGTH_LONG).show();
			} else if (!preview) {
				sendOrder();
			} else {		
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(mPreviewUri, "application/pdf");
				// For a preview the PDF is opened with a view intent of type application/pdf; if
				// starting it throws, the dialog offers to find a viewer.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					startActivity(intent);
				} catch (Exception e) {
					Dialog d = getDownloadPDFViewerDialog();
					d.show();
				}
			}			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// the order uses the profiles the spinners show
			CONSIGNER_ID = (String) mConsignerSpinner.getSelectedItem();
			ADRESSEE_ID = (String) mAddresseeSpinner.getSelectedItem();
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... arg0) {
			// Runs off the UI thread; the profile ids it uses were set in onPreExecute, and the
			// mPreviewUri it writes is read later in onPostExecute.
			createOrder(preview);
			return null;
		}		
		
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reads back the keys written in onSaveInstanceState.
		orderNumberRequestCount = savedInstanceState.getInt("REQUEST");
		mOrderNumber = savedInstanceState.getString("ORDER_NUMBER");
		mArticleList = savedInstanceState.getStringArrayList("ARTICLES");
		mTextList = savedInstanceState.getStringArrayList("TEXTS");
		mTextFontList = savedInstanceState.getStringArrayList("FONTS");
		mTextSizeList = savedInstanceState.getStringArrayList("SIZES");
		mTextColorList = savedInstanceState.getStringArrayList("COLORS");
		mTextPositionList = savedInstanceState.getStringArrayList("POSITIONS");
		mResourceList = savedInstanceState.getParcelableArrayList("RESOURCES");
		mPreviewFileView.setText(savedInstanceState.getCharSequence("RESOURCE_NAMES"));
		// One ORDER_RESOURCES key per article: with two articles, ORDER_RESOURCES0 and
		// ORDER_RESOURCES1 are read back into mOrderResourceList in order.
		for (int i = 0; i < mArticleList.size(); i++) {
			mOrderResourceList.add(savedInstanceState.<Uri>getParcelableArrayList("ORDER_RESOURCES" + i));
		}
		// Preview and send are turned on only when restored articles exist, undoing the disable
		// done in onCreate.
		mPreviewButton.setEnabled(!mArticleList.isEmpty());
		mSendButton.setEnabled(!mArticleList.isEmpty());
	}	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("REQUEST", orderNumberRequestCount);
		// the order so far, read back in onRestoreInstanceState
		outState.putString("ORDER_NUMBER", mOrderNumber);
		outState.putStringArrayList("ARTICLES", mArticleList);
		outState.putStringArrayList("TEXTS", mTextList);
		outState.putStringArrayList("FONTS", mTextFontList);
		outState.putStringArrayList("SIZES", mTextSizeList);
		outState.putStringArrayList("COLORS", mTextColorList);
		outState.putStringArrayList("POSITIONS", mTextPositionList);
		outState.putParcelableArrayList("RESOURCES", mResourceList);
		outState.putCharSequence("RESOURCE_NAMES", mPreviewFileView.getText());
		// One key per article, suffixed with the index, so the restore loop can read them back by
		// counting articles.
		for (int i = 0; i < mOrderResourceList.size(); i++) {
			outState.putParcelableArrayList("ORDER_RESOURCES" + i, mOrderResourceList.get(i));
		}
	}

}
