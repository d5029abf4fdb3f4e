/*
 * Takes an engraving order passed in the intent extras, lets the user pick a consigner and an
 * addressee profile from the database, and turns the order into a PDF table with iText. The send
 * and preview buttons each start a CreateOrderTask. Its background step runs createOrder and
 * createPDFFromIntent, which write the file and set mPreviewUri. Its UI step then either opens
 * that PDF in a viewer or calls sendOrder, which builds an email intent with the PDF and the
 * order's resource URIs attached. Spinner selections store profile ids in CONSIGNER_ID and
 * ADRESSEE_ID, and both the PDF and the email steps look profiles up by these ids.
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
import android.widget.AdapterView;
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

public class SendOrderActivity extends Activity
{
	private Button mSendButton;
	private Button mPreviewButton;
	
	private EditText mOrderNumberView;
	private EditText mMessageView;
	
	private Spinner mConsignerSpinner;
	private Spinner mAddresseeSpinner;
	
	/**
	 * Adapter items are profile ids, not display text; each adapter looks up the name for a row
	 * when it draws it.
	 */
	private ArrayAdapter<String> mAdresseeAdapter;
	private ArrayAdapter<String> mConsignerAdapter;
	
	private DatabaseHelper mDatabaseHelper;
	
	/**
	 * Ids come in cursor order, and a spinner position indexes straight into these lists, so list
	 * order must match adapter order.
	 */
	private ArrayList<String> mAdresseeProfileList;
	private ArrayList<String> mConsignerProfileList;
	
	private int SELECT_IMAGE = 2;
	
	/**
	 * The ids of the profiles selected in the spinners, "-1" until a selection is made.
	 */
	private String CONSIGNER_ID = "-1";
	private String ADRESSEE_ID = "-1";
	
	/**
	 * Set in the background task to the PDF just written, then read in onPostExecute and
	 * sendOrder. It is null until a PDF has been created, and after a PDF failed.
	 */
	private Uri mPreviewUri = null;
	private ArrayList<Uri> mUriList = new ArrayList<Uri>();
	
	/**
	 * One label per article in the order. Its size drives the PDF row loop, and index i picks the
	 * i-th inner list of every order list below.
	 */
	private ArrayList<String> mArticleList;
	private final int NEW_ARTICLE = 1;
	/**
	 * The four text lists run in parallel: the outer index is the article and the inner index is
	 * the text line, so entry j of each list describes the same engraved text. mOrderResourceList
	 * holds one list of resource URI strings per article.
	 */
	private ArrayList<ArrayList<String>> mOrderTextList = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<String>> mOrderTextSizeList = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<String>> mOrderTextFontList = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<String>> mOrderTextColorList = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<String>> mOrderResourceList = new ArrayList<ArrayList<String>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_order_activity_layout);
		
		AdView adview = (AdView)findViewById(R.id.send_order_adview); 
	    AdRequest adRequest = new AdRequest();
	    adview.loadAd(adRequest);
		
		// init must run before setListeners because the listeners attach to the views that init
		// finds. fillOrderLists only needs the intent extras.
		init();
		setListeners();
		fillOrderLists();
	}
	
	private void init()
	{
		mSendButton = (Button)findViewById(R.id.send_order_send_button);
		mPreviewButton = (Button)findViewById(R.id.send_order_preview_order_button);
		
		mOrderNumberView = (EditText)findViewById(R.id.send_order_order_view);
    	mMessageView = (EditText)findViewById(R.id.send_order_message_input_view);
		
		mConsignerSpinner = (Spinner)findViewById(R.id.send_order_consigner_spinner);
		mAddresseeSpinner = (Spinner)findViewById(R.id.send_order_adressee_spinner);
		
		// Created before the profile list calls, which open and close this helper on every use.
		mDatabaseHelper = new DatabaseHelper(this);
		
		// The adapter receives ids; ConsignerProfileAdapter turns each id into a name when the row
		// is drawn.
		mConsignerProfileList = getConsignerProfileList();
		mConsignerAdapter = new ConsignerProfileAdapter(this, R.layout.consigner_profile_spinner_item, mConsignerProfileList);
		mConsignerSpinner.setAdapter(mConsignerAdapter);
		
		mAdresseeProfileList = getAdresseeProfileList();
		mAdresseeAdapter = new AdresseeProfileAdapter(this, R.layout.adressee_profile_spinner_item, mAdresseeProfileList);
		mAddresseeSpinner.setAdapter(mAdresseeAdapter);
		
	}
	
	private void setListeners()
	{
		mSendButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{

		    	// Send mode writes a new file under orders/ and then emails it.
		    	CreateOrderTask createOrderTask = new CreateOrderTask(SendOrderActivity.this, false);
		    	createOrderTask.execute();
			}
		});
		
		mPreviewButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
		    	// Preview mode overwrites temp.pdf and opens it in a PDF viewer.
		    	CreateOrderTask createOrderTask = new CreateOrderTask(SendOrderActivity.this, true);
		    	createOrderTask.execute();
			}
		});
		
		mConsignerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				// The spinner shows mConsignerProfileList through its adapter, so the same
				// position gives the id of the row the user picked.
				CONSIGNER_ID = mConsignerProfileList.get(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
		});
		
		mAddresseeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Same mapping as for the consigner: position indexes mAdresseeProfileList.
				ADRESSEE_ID = mAdresseeProfileList.get(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
		});
		
	}
	
	/**
	 * Copies the five order lists and the article list out of the extras into the member fields.
	 * All of them must be present. Each of the size, font and color lists needs at least as many
	 * entries as textList, because one loop index reads all four.
	 */
	private void fillOrderLists()
	{
		Intent orderIntent = getIntent();
		Bundle orderExtras = orderIntent.getExtras();
		
		ArrayList<ArrayList<String>> textList = (ArrayList<ArrayList<String>>)orderExtras.get("ORDER_TEXT_LIST");
		ArrayList<ArrayList<String>> textSizeList = (ArrayList<ArrayList<String>>)orderExtras.get("ORDER_TEXT_SIZE_LIST");
		ArrayList<ArrayList<String>> textFontList = (ArrayList<ArrayList<String>>)orderExtras.get("ORDER_TEXT_FONT_LIST");
		ArrayList<ArrayList<String>> textColorList = (ArrayList<ArrayList<String>>)orderExtras.get("ORDER_TEXT_COLOR_LIST");
		ArrayList<ArrayList<String>> resourceList = (ArrayList<ArrayList<String>>)orderExtras.get("ORDER_RESOURCE_LIST");
		
		mArticleList = orderExtras.getStringArrayList("ORDER_TEXT_ARTICLE_LIST");
		
		// Only outer references are copied. For two articles with three lines each, mOrderTextList
		// gets the same two inner lists.
		for(int i=0;i<textList.size();i++)
		{
			mOrderTextList.add(textList.get(i));
			mOrderTextSizeList.add(textSizeList.get(i));
			mOrderTextFontList.add(textFontList.get(i));
			mOrderTextColorList.add(textColorList.get(i));
		}
		
		for(int i=0;i<resourceList.size();i++)
		{
			mOrderResourceList.add(resourceList.get(i));
		}
	
		// Clearing the outer lists from the extras leaves the inner lists in place, so the members
		// copied above stay filled.
		textList.clear();
		textSizeList.clear();
		textFontList.clear();
		textColorList.clear();
		resourceList.clear();
	}
	
	/**
	 * Reads column 0 of every consigner row as its id. An empty table yields an empty list and an
	 * empty spinner.
	 */
	private ArrayList<String> getConsignerProfileList()
	{
		ArrayList<String> profileList = new ArrayList<String>();
		
		mDatabaseHelper.open();
		Cursor consignerCursor = mDatabaseHelper.getConsignerProfiles();
		
		// With a count of 0 the loop body never runs, so no row is read from an empty cursor.
		consignerCursor.moveToFirst();
		int count = consignerCursor.getCount();
		for(int i=0;i<count;i++)
		{
			String id = consignerCursor.getString(0);
			profileList.add(id);
			consignerCursor.moveToNext();
		}
		
		consignerCursor.close();
		// The helper is closed here so that each call pairs its own open with a close.
		mDatabaseHelper.closeAll();
		return profileList;
	}
	
	/**
	 * Same pattern as the consigner list: column 0 of every addressee row, in cursor order.
	 */
	private ArrayList<String> getAdresseeProfileList()
	{
		ArrayList<String> profileList = new ArrayList<String>();
		
		mDatabaseHelper.open();
		Cursor adresseeCursor = mDatabaseHelper.getAdresseeProfiles();
		
		adresseeCursor.moveToFirst();
		int count = adresseeCursor.getCount();
		for(int i=0;i<count;i++)
		{
			String id = adresseeCursor.getString(0);
			profileList.add(id);
			adresseeCursor.moveToNext();
		}
		
		adresseeCursor.close();
		mDatabaseHelper.closeAll();
		return profileList;
	}
	
	
	/**
	 * A file URI gives its last path segment. A content URI gives the TITLE column of the first
	 * row. Any other scheme, or an empty or null cursor, returns "". The URI must carry a scheme,
	 * because the scheme is dereferenced directly.
	 */
	private String getFileName(Uri fileUri) 
	{
        String scheme = fileUri.getScheme();
        String fileName = "";
        if (scheme.equals("file")) 
        {
        	fileName = fileUri.getLastPathSegment();
        } 
        else if (scheme.equals("content")) 
        {
        	String[] proj = { MediaStore.Images.Media.TITLE };
        	Cursor cursor = getContentResolver().query(fileUri, proj, null, null, null);
        	if (cursor != null && cursor.getCount() != 0) 
        	{
        		int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
        		cursor.moveToFirst();
        		fileName = cursor.getString(columnIndex);
        	}
        	if (cursor != null)
        	{
        		cursor.close();
        	}
        }
        return fileName;
    }
	
	/**
	 * The order number becomes the subject and the message the body. The recipient is the selected
	 * addressee's email. The attachments are the PDF first, then every resource URI.
	 */
	private void sendOrder()
	{
		String orderNumber = mOrderNumberView.getText().toString();
		String message = mMessageView.getText().toString();
		
		mDatabaseHelper.open();
		// Uses the selected addressee id. Column 2 is read as the email address.
		Cursor addresseeCursor = mDatabaseHelper.getAdresseeProfileData(ADRESSEE_ID);
		String addresseeEmail = addresseeCursor.getString(2);
		
		mDatabaseHelper.closeAll();
		addresseeCursor.close();
		
		ArrayList<String> resourceList = new ArrayList<String>();
		// mUriList is a field reused on every send; clearing it keeps attachments from earlier
		// sends out of this one.
		mUriList.clear();
		// mPreviewUri is set here, because onPostExecute calls sendOrder only when it is not null.
		resourceList.add(mPreviewUri.toString());
		
		// Flattens the resources in article order. For example, the PDF plus two articles with one
		// and two resources gives four URIs.
		for(int i=0;i<mOrderResourceList.size();i++)
		{
			for(int j=0;j<mOrderResourceList.get(i).size();j++)
			{
				resourceList.add(mOrderResourceList.get(i).get(j));
			}
		}
		
		for(int i=0;i<resourceList.size();i++)
		{
			mUriList.add(Uri.parse(resourceList.get(i)));
		}
		
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, orderNumber);
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
				{ 
    				addresseeEmail
				});
		if (mUriList.isEmpty()) 
		{
			emailIntent.setAction(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
		} 
		else 
		{
			// One URI goes as a single EXTRA_STREAM with ACTION_SEND. More URIs need
			// ACTION_SEND_MULTIPLE with a parcelable list, which is the form that action reads.
			if (mUriList.size() == 1) 
			{
				emailIntent.setAction(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_STREAM, mUriList.get(0));
				emailIntent.setType("image/*");
			} 
			else 
			{
				emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUriList);
				emailIntent.setType("image/*");
			}
		}
		// The chooser lets the user pick which mail app sends the order.
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	/**
	 * Writes the order PDF. Preview mode always overwrites the same temp.pdf. Send mode writes a
	 * new file under orders/, named addressee_orderNumber followed directly by the timestamp.
	 * If the PDF can't be written, mPreviewUri is null afterwards.
	 */
	private void createPDFFromIntent(ArrayList<ArrayList<String>> textList, ArrayList<ArrayList<String>> textSizeList,
			ArrayList<ArrayList<String>> textFontList, ArrayList<ArrayList<String>> textColorList, 
			ArrayList<ArrayList<String>> resourceList, boolean preview)
	{
		String orderNumber = mOrderNumberView.getText().toString();
		
		// Localized headings for the table columns and the title cell.
		String textColorTitle = getString(R.string.send_order_activity_color_code_title);
		String orderNumberTitle = getString(R.string.send_order_order_view_text);
		String articleNumberTitle = getString(R.string.send_order_article_number_view_text);
		String fontNameTitle = getString(R.string.send_order_font_type_view_text);
		String fontSizeTitle = getString(R.string.send_order_font_size_view_text);
		String positionTitle = getString(R.string.send_order_position_view_text);
		String textTitle = getString(R.string.send_order_activity_text_title);
		
		// Printed in the size and position columns in place of values.
		String seePattern = getString(R.string.send_order_see_pattern_message);
		
		mDatabaseHelper.open();
		Cursor addresseeCursor = mDatabaseHelper.getAdresseeProfileData(ADRESSEE_ID);
		Cursor consignerCursor = mDatabaseHelper.getConsignerProfileData(CONSIGNER_ID);
		
		// Consigner columns 1 to 9 are read by fixed index in this order: first name, last name,
		// street, number, postal code, city, country, phone, email.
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
		// This value comes from addressee column 3 and is printed as the last line of the sender
		// block.
		String consignerId = addresseeCursor.getString(3);
		
		// The database is closed before any file work, so no connection is held while the PDF is
		// written.
		mDatabaseHelper.closeAll();
		addresseeCursor.close();
		consignerCursor.close();
		
		Document document = new Document();
		try 
		{
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy_HH:mm", Locale.getDefault());
			Date now = Calendar.getInstance().getTime();
			String nowString = format.format(now);
			// characters that a file name on the card can't hold, such as the time's ':', become '_'
			String saveOrderFileName = (addresseeName + "_" + orderNumber + nowString).replaceAll("[\\\\/:*?\"<>|]", "_");
			
			// mkdirs also creates the parent app folder, which temp.pdf in preview mode needs as
			// well.
			File saveFile = new File(Environment.getExternalStorageDirectory()+File.separator+"omd_engraving_helper_lite"
					+File.separator+"orders"+File.separator);
			if(!saveFile.exists())
			{
				saveFile.mkdirs();
			}
			
			if(preview)
			{
				// A FileOutputStream that can't be opened throws an IOException; the catch below
				// then sets mPreviewUri to null.
				PdfWriter.getInstance(document, new FileOutputStream(Environment.getExternalStorageDirectory()
						+File.separator+"omd_engraving_helper_lite"+File.separator+"temp.pdf"));
				mPreviewUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()
						+File.separator+"omd_engraving_helper_lite"+File.separator+"temp.pdf"));
			}
			else
			{
				PdfWriter.getInstance(document, new FileOutputStream(Environment.getExternalStorageDirectory()
						+File.separator+"omd_engraving_helper_lite"+File.separator
						+"orders"+File.separator+saveOrderFileName+".pdf"));
				// Points at the same path that was just opened for writing, so the send step
				// attaches this exact file.
				mPreviewUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()
						+File.separator+"omd_engraving_helper_lite"+File.separator
						+"orders"+File.separator+saveOrderFileName+".pdf"));
			}
			
			// iText accepts content only after open(), and open() has to follow
			// PdfWriter.getInstance so that the writer receives the content.
			document.open();
			
			// Sender block: name, street line, postal code and city, country, phone, email and the
			// addressee's column 3, one paragraph each. Blank paragraphs then separate it from the
			// addressee block.
			Paragraph p = new Paragraph(consignerFirstName + " " + consignerLastName);
			document.add(p);
			
			Paragraph p1 = new Paragraph(consignerStreetName + " " + consignerStreetNumber);
			document.add(p1);
			
			Paragraph p2 = new Paragraph(consignerPostalCode + " " + consignerCityName);
			document.add(p2);
			
			Paragraph p3 = new Paragraph(consignerLandName);
			document.add(p3);
			
			Paragraph p4 = new Paragraph(consignerPhoneNumber);
			document.add(p4);
			
			Paragraph p5 = new Paragraph(consignerEmail);
			document.add(p5);
			
			Paragraph p6 = new Paragraph(consignerId);
			document.add(p6);
			
			Paragraph p7 = new Paragraph(" ");
			document.add(p7);

			Paragraph p8 = new Paragraph(" ");
			document.add(p8);
			
			Paragraph p9 = new Paragraph(addresseeName);
			document.add(p9);
			
			Paragraph p10 = new Paragraph(addresseeEmail);
			document.add(p10);
			
			Paragraph p11 = new Paragraph(" ");
			document.add(p11);
			
			Paragraph p12 = new Paragraph(" ");
			document.add(p12);
			
			String visitDeveloperSiteString = getString(R.string.send_order_activity_omd_page_sign);
			// Blue, underlined Helvetica at size 12, right-aligned. The following chunk adds a
			// full stop and blank lines before the table.
			Anchor anchor1 = new Anchor(visitDeveloperSiteString,FontFactory.getFont("Helvetica", 12, Font.UNDERLINE, 
					new Color(0, 0, 255)));
			anchor1.setReference("https://play.google.com/store/apps/developer?id=ExampleDeveloper");
			anchor1.setName("top");
	    	
			Paragraph p13 = new Paragraph();
			p13.setAlignment(Paragraph.ALIGN_RIGHT);
			p13.add(anchor1);
			p13.add(new Chunk(".\n\n\n\n"));
			document.add(p13);
			
			// A title cell spans all six columns, then the header row follows. Every later addCell
			// fills the next column and starts a new row after every sixth cell, so each row below
			// must add exactly six cells or the columns shift.
			PdfPTable table = new PdfPTable(6);
			
			PdfPCell cell = new PdfPCell(new Paragraph(orderNumberTitle + " " + orderNumber + " " + nowString));
			
			cell.setColspan(6);
			table.addCell(cell);
			
			table.addCell(articleNumberTitle);
			table.addCell(fontNameTitle);
			table.addCell(fontSizeTitle);
			table.addCell(positionTitle);
			table.addCell(textColorTitle);
			table.addCell(textTitle);
			
			ArrayList<String> consignerList = new ArrayList<String>();
			
			// Index i is also used for every order list, so each list needs at least
			// mArticleList.size() entries.
			for(int i=0;i<mArticleList.size();i++)
			{
				String article = mArticleList.get(i);
				// Counts the rows written for this article, so the article label appears only on
				// its first row, whether that row is text or resource.
				int rowIndex = 0;
				
				ArrayList<String> textArray = textList.get(i);
				ArrayList<String> textSizeArray = textSizeList.get(i);
				ArrayList<String> textFontArray = textFontList.get(i);
				ArrayList<String> textColorArray = textColorList.get(i);
				ArrayList<String> resourceArray = resourceList.get(i);
				
				for(int j=0;j<textArray.size();j++)
				{
					// Text row: article or blank, font, two pattern-reference cells for size and
					// position, color, then the text.
					if(j == 0)
					{
						table.addCell(article);
					}
					else
					{
						table.addCell(" ");
					}
					
					table.addCell(textFontArray.get(j));
					table.addCell(seePattern);
					
					table.addCell(seePattern);
					
					// Colors are stored as decimal int strings. For example, -16776961 is
					// 0xFF0000FF, which masks to 0x0000FF and prints as "#0000FF".
					int colorCode = Integer.parseInt(textColorArray.get(j));
					String color;
					try
					{
						// drop the alpha channel, keep RGB as hex
						color = String.format("#%06X", (0xFFFFFF & colorCode));
					}
					catch(Exception e1)
					{
						e1.printStackTrace();
						color = seePattern;
					}
					table.addCell(color);
					
					table.addCell(textArray.get(j));
					rowIndex++;
				}
				
				// Resource rows begin at index textArray.size()+1 of the resource list; the
				// earlier entries are skipped. With two texts and five resources, j takes 3 and 4,
				// giving two rows.
				for(int j=textArray.size()+1;j<resourceArray.size();j++)
				{
					// Keeps the text after the last '/'. With no '/', lastIndexOf gives -1, so the
					// index is 0 and the whole string is kept.
					int index = resourceArray.get(j).lastIndexOf("/") + 1;
					String resourceName = resourceArray.get(j).substring(index);
					if(rowIndex == 0)
					{
						table.addCell(article);
					}
					else
					{
						table.addCell(" ");
					}
					
					table.addCell(" ");
					table.addCell(seePattern);
					table.addCell(seePattern);
					table.addCell(" ");
					table.addCell(resourceName);
					rowIndex++;
				}
			}
			// The table goes into the document only after all the articles' rows have been added
			// to it.
			document.add(table);
		} 
		catch (DocumentException e1)
		{
			Log.d("engrave", "Doc EX");
			// A null mPreviewUri tells onPostExecute that no usable PDF exists.
			mPreviewUri = null;
		}
		catch (IOException e)
		{
			Log.d("engrave", "Doc IO EX");
			mPreviewUri = null;
		}

		// Runs after a failure too, so the document is closed in every case.
		document.close();
	}
	
	/**
	 * Confirms leaving the order. OK finishes the activity, Cancel only dismisses the dialog. The
	 * Dialog created first is replaced by the one the builder returns.
	 */
	private Dialog getEndOrderWarningDialog()
	{
		Dialog alertDialog = new Dialog(this);
		
		AlertDialog.Builder endDialogBuilder = new AlertDialog.Builder(this);
		
		endDialogBuilder.setTitle(R.string.end_activity_warning_dialog_title);
		endDialogBuilder.setMessage(R.string.end_order_activity_warning_message);
		
		endDialogBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				finish();
			}
		});
			
		endDialogBuilder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		alertDialog = endDialogBuilder.create();
		return alertDialog;
	}
	
	/**
	 * Shown when no app can open the PDF. OK opens a store search for PDF apps, if there is a store.
	 */
	private Dialog getDownloadPDFViewerDialog()
	{
		Dialog alertDialog = new Dialog(this);
		
		AlertDialog.Builder pdfViewerBuilder = new AlertDialog.Builder(this);
		
		pdfViewerBuilder.setMessage(R.string.show_pdf_not_possible_warning);
		
		pdfViewerBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Opens a store search for PDF apps.
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://search?q=pdf&c=apps"));
				// without an app store the user is told that the option is not possible
				try
				{
					startActivity(marketIntent);
				}
				catch(ActivityNotFoundException e)
				{
					Toast.makeText(SendOrderActivity.this, R.string.option_not_possible, Toast.LENGTH_LONG).show();
				}
			}
		});
			
		pdfViewerBuilder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		alertDialog = pdfViewerBuilder.create();
		return alertDialog;
	}
	
	/**
	 * Shows addressee ids as names, using the same row builder for the closed spinner and its
	 * drop-down.
	 */
	private class AdresseeProfileAdapter extends ArrayAdapter<String>
	{
		public AdresseeProfileAdapter(Context ctx, int viewResource, ArrayList<String> objects)
		{
			super(ctx, viewResource, objects);
		}
		
		@Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) 
	    {
	        return getAdresseeView(position, convertView, parent);
	    }
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        return getAdresseeView(position, convertView, parent);
	    }
		
		/**
		 * Builds a new row on every call and ignores convertView.
		 */
		public View getAdresseeView(int position, View convertView, ViewGroup parent)
		{
			
			// Inflating with the parent but without attaching gives the row the parent's layout
			// params; the spinner adds it itself.
			View row = getLayoutInflater().inflate(R.layout.adressee_profile_spinner_item, parent, false);
			
			TextView adresseeNameView = (TextView)row.findViewById(R.id.adressee_profile_item);
			
			// Each drawn row opens the database, reads one name and closes the database again, all
			// on the UI thread.
			mDatabaseHelper.open();
			
			String adresseeId = mAdresseeProfileList.get(position);
			Cursor adresseeCursor = mDatabaseHelper.getAdresseeName(adresseeId);
			
			// Column 1 of the name cursor is shown as the addressee name.
			String name = adresseeCursor.getString(1);
			adresseeNameView.setText(name);
			adresseeCursor.close();
			
			mDatabaseHelper.closeAll();
			
			return row;
		}
	}
	
	private class ConsignerProfileAdapter extends ArrayAdapter<String>
	{
		public ConsignerProfileAdapter(Context ctx, int viewResource, ArrayList<String> objects)
		{
			super(ctx, viewResource, objects);
		}
		
		@Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) 
	    {
	        return getConsignerView(position, convertView, parent);
	    }
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        return getConsignerView(position, convertView, parent);
	    }
		
		/**
		 * Same pattern as the addressee view. Column 1 and column 2 are joined as first and last
		 * name.
		 */
		public View getConsignerView(int position, View convertView, ViewGroup parent)
		{
			
			// Same inflate-without-attach approach as the addressee row.
			View row = getLayoutInflater().inflate(R.layout.consigner_profile_spinner_item, parent, false);
			
			TextView consignerNameView = (TextView)row.findViewById(R.id.consigner_profile_item);
			
			mDatabaseHelper.open();
			
			// The position indexes the same id list the adapter was built with.
			String consignerId = mConsignerProfileList.get(position);
			Cursor consignerCursor = mDatabaseHelper.getConsignerName(consignerId);
			
			String firstName = consignerCursor.getString(1);
			String lastName = consignerCursor.getString(2);
			consignerNameView.setText(firstName + " " + lastName);
			consignerCursor.close();
			
			mDatabaseHelper.closeAll();
			
			return row;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back press asks for confirmation instead of finishing at once, since leaving drops the
		// order passed in.
		Dialog endDialog = getEndOrderWarningDialog();
		endDialog.show();
	}
	
	/**
	 * onPreExecute shows a progress dialog on the UI thread, doInBackground writes the PDF off it,
	 * and onPostExecute acts on the UI thread again. The result is handed over through the
	 * mPreviewUri field, not through a return value.
	 */
	private class CreateOrderTask extends AsyncTask<String, Void, Void>
	{	
		private Context mContext; 
		private ProgressDialog pd;
		private String progressTitle = "";
		private String progressMessage ="";
		private boolean preview = false;
		
		public CreateOrderTask(Context ctx, boolean isPreview)
		{
			mContext = ctx;
			preview = isPreview;
			
			// Built in the constructor, which runs in the click handler on the UI thread, so the
			// dialog belongs to that thread.
			pd = new ProgressDialog(mContext);
			progressTitle = mContext.getString(R.string.create_order_progress_dialog_title);
			progressMessage = mContext.getString(R.string.create_order_progress_dialog_message);
			
			pd.setTitle(progressTitle);
			pd.setMessage(progressMessage);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			pd.cancel();

			// without a written PDF there is nothing to show or send
			if(mPreviewUri == null)
			{
				Toast.makeText(mContext, R.string.save_not_possible, Toast.LENGTH_LONG).show();
			}
			else if(!preview)
			{
				sendOrder();
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(mPreviewUri, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try
				{
					// If no app can show a PDF, the launch throws and the dialog offers to search
					// a store for one.
					startActivity(intent);
				}
				catch(Exception e)
				{
					Dialog d = getDownloadPDFViewerDialog();
					d.show();
				}
			}
			// Runs after the result has been handled, whichever branch was taken.
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			// Runs off the UI thread; the database reads and the file writing inside
			// createPDFFromIntent happen here.
			createOrder(preview);
			return null;
		}
		
	}
	
	private void createOrder(boolean preview)
	{
		// Passes the member lists filled by fillOrderLists, so every run builds the PDF from the
		// same order.
		createPDFFromIntent(mOrderTextList, mOrderTextSizeList,	mOrderTextFontList, mOrderTextColorList, mOrderResourceList, preview);
	}
}
