/*
 * Shows an information screen with a banner ad and four buttons that open text dialogs or the
 * bundled PDF manual. onCreate loads the layout and the ad, then init looks up the buttons and
 * setListeners attaches their click handlers. Contact and EULA texts are read from raw resources
 * by readFromFile and shown in a plain OK dialog; the font license goes into a scrollable view
 * with a styled heading. The manual button runs copyTask, which copies the PDF to external storage
 * on a worker thread, sets showManualUri, and on success hands that URI to a PDF viewer, falling
 * back to a dialog offering an app-store search.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class InfoActivity extends Activity {

	private Button mDeveloperButton;
	private Button mLicenseButton;
	private Button mEulaButton;
	private Button mManualButton;

	/**
	 * Stays null until copyManualToSD runs; it is written on the worker thread and read by
	 * showManual from onPostExecute, so showManual depends on the copy having run first.
	 */
	private Uri showManualUri = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info_activity);
		AdView adview = (AdView) findViewById(R.id.info_adview);
		AdRequest adRequest = new AdRequest();
		adview.loadAd(adRequest);

		// init must come before setListeners, because the listeners are attached to the button
		// fields that init assigns.
		init();
		setListeners();
	}

	/**
	 * Sets the buttons for the UI.
	 */
	private void init() {
		mDeveloperButton = (Button) findViewById(R.id.info_developer_button);
		mLicenseButton = (Button) findViewById(R.id.info_font_license_button);
		mEulaButton = (Button) findViewById(R.id.info_eula_button);
		mManualButton = (Button) findViewById(R.id.info_manual_button);

	}

	/**
	 * Sets the listeners for the different buttons
	 */
	private void setListeners() {

		mDeveloperButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String contact = getString(R.string.developer_contact_dialog_title);
				// If reading fails partway, the dialog shows whatever bytes were read before the
				// error.
				String contactInfo = readFromFile(R.raw.contact);
				Dialog contactDialog = getInfoDialog(contact, contactInfo);
				contactDialog.show();

			}
		});

		mLicenseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog fontResourceInfoDialog = getFontResourceInfoDialog();
				fontResourceInfoDialog.show();

			}
		});

		mEulaButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String eulaTitle = getString(R.string.info_eula_button_text);
				String eula = readFromFile(R.raw.eula);
				Dialog eulaDialog = getInfoDialog(eulaTitle, eula);
				eulaDialog.show();

			}
		});

		mManualButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new task is created on each click because an AsyncTask instance can be
				// executed only once.
				copyTask ct = new copyTask(InfoActivity.this);
				ct.execute();
			}
		});
	}

	/**
	 * Copies the manual from raw- directory to the SDCARD.
	 */
	private void copyManualToSD() {

		String simplePath = Environment.getExternalStorageDirectory()
				+ File.separator + "omd_engraving_helper_lite"
				+ File.separator;
		File pathFile = new File(simplePath);

		String manualSDPath = Environment.getExternalStorageDirectory()
				+ File.separator + "omd_engraving_helper_lite"
				+ File.separator + "manual.pdf";
		File manualFile = new File(manualSDPath);
		// The URI is set before any copying, so it also points to the file when an existing copy
		// is reused.
		showManualUri = Uri.fromFile(manualFile);

		InputStream in = null;
		FileOutputStream out = null;
		IOException copyError = null;

		// The result of mkdirs is not checked; if the directory is still missing, the
		// FileOutputStream below throws and the copy counts as failed.
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}

		// An existing manual.pdf is reused as it is, so its content is never compared with the
		// bundled resource.
		if (!manualFile.exists()) {
			try {

				in = getResources().openRawResource(R.raw.manual);
				out = new FileOutputStream(manualSDPath);

				byte[] buff = new byte[1024];
				int read = 0;

				// read returns -1 at end of stream; for example, a 2500-byte resource is written
				// in chunks of 1024, 1024 and 452 bytes.
				while ((read = in.read(buff)) > 0) {
					out.write(buff, 0, read);
				}

			} catch (IOException e) {
				copyError = e;
			}

			// The streams are closed before the error check so the output file is released before
			// it may be deleted.
			try {
				in.close();
				out.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

			// A failed copy, for example on a full card, leaves no partial manual to be reused and
			// is reported as "NOK".
			if (copyError != null) {
				manualFile.delete();
				// Wrapping the IOException in an unchecked exception lets this method declare no
				// throws clause; doInBackground catches it and returns "NOK".
				throw new IllegalStateException(copyError);
			}

		}
	}

	/**
	 * Shows the manual located on the SDCard
	 * ./omd_engraving_helper_lite/manual.pdf with a pdf viewer.
	 */
	private void showManual() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(showManualUri, "application/pdf");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			startActivity(intent);
		} catch (Exception e) {
			Dialog d = getDownloadPDFViewerDialog();
			d.show();
		}

	}

	/**
	 * Reads a raw resource and returns its content as a string.
	 */
	private String readFromFile(int resource) {

		InputStream helpTextInputStream = getResources().openRawResource(
				resource);
		ByteArrayOutputStream helpTextOutput = new ByteArrayOutputStream();
		String outPutString = "";

		try {
			// Reads one byte at a time until -1 marks the end of the resource.
			int i = helpTextInputStream.read();

			while (i != -1) {
				helpTextOutput.write(i);
				i = helpTextInputStream.read();
			}
			helpTextInputStream.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			// ISO-8859-1 maps each byte to exactly one character, so any byte sequence decodes,
			// though text encoded as multi-byte UTF-8 would appear as several characters per
			// symbol.
			outPutString = new String(helpTextOutput.toByteArray(), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return outPutString;

	}

	/**
	 * Returns a dialog with the given title and message and an OK button.
	 */
	private Dialog getInfoDialog(String title, String message) {
		Dialog developerInfoDialog = new Dialog(InfoActivity.this);
		AlertDialog.Builder eulaBuilder = new AlertDialog.Builder(
				InfoActivity.this);

		eulaBuilder.setTitle(title);
		eulaBuilder.setMessage(message);
		eulaBuilder.setPositiveButton(R.string.ok_button_text,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

		developerInfoDialog = eulaBuilder.create();
		return developerInfoDialog;
	}

	/**
	 * Returns the font license
	 */
	private Dialog getFontResourceInfoDialog() {
		Dialog fontResourceDialog = new Dialog(InfoActivity.this);
		AlertDialog.Builder fontResourceDialogBuilder = new AlertDialog.Builder(
				InfoActivity.this);
		TextView stringView = new TextView(InfoActivity.this);
		ScrollView scroller = new ScrollView(InfoActivity.this);
		// SPANNABLE makes getText return a Spannable, which the cast below relies on.
		stringView.setText(readFromFile(R.raw.font_developer_license),
				TextView.BufferType.SPANNABLE);

		Spannable span = (Spannable) stringView.getText();

		// Heading: first 19 characters bold, centered and enlarged
		StyleSpan spanStyleSub = new StyleSpan(android.graphics.Typeface.BOLD);
		// The span range 0 to 19 requires the license text to be at least 19 characters long;
		// setSpan throws for a shorter text.
		span.setSpan(spanStyleSub, 0, 19, 0);
		span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
				0, 19, 0);
		span.setSpan(new RelativeSizeSpan(1.4f), 0, 19, 0);

		// The ScrollView lets a long license text scroll inside the dialog.
		scroller.addView(stringView);

		fontResourceDialogBuilder.setView(scroller);

		fontResourceDialog = fontResourceDialogBuilder.create();

		return fontResourceDialog;

	}

	/**
	 * Displays a dialog that offers a download from market for a pdf viewer
	 * 
	 * @return the dialog
	 */
	private Dialog getDownloadPDFViewerDialog() {
		Dialog pdfDialog = new Dialog(InfoActivity.this);
		AlertDialog.Builder pdfViewerBuilder = new AlertDialog.Builder(
				InfoActivity.this);

		pdfViewerBuilder.setMessage(R.string.show_pdf_not_possible_warning);
		pdfViewerBuilder.setPositiveButton(R.string.ok_button_text,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// This market: URI needs an app store that handles it; without one the
						// user is told that the option is not possible.
						intent.setData(Uri.parse("market://search?q=pdf&c=apps"));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(InfoActivity.this, R.string.option_not_possible, Toast.LENGTH_LONG).show();
						}
					}
				});

		pdfViewerBuilder.setNegativeButton(R.string.cancel_button_text,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

		pdfDialog = pdfViewerBuilder.create();
		return pdfDialog;
	}

	/**
	 * Runs the manual copy off the UI thread: onPreExecute shows the progress dialog,
	 * doInBackground copies and yields "OK" or "NOK", and onPostExecute closes the dialog and then
	 * opens the manual or shows an error toast.
	 */
	private class copyTask extends AsyncTask<String, Void, String> {

		private ProgressDialog pd;
		private String copyMessage = "";
		private Context copyContext;

		/**
		 * Sets up the progress dialog
		 * 
		 * @param ctx
		 */
		public copyTask(Context ctx) {
			copyContext = ctx;
			// The progress dialog is built in the constructor, which runs in the click handler on
			// the UI thread with the activity as context.
			pd = new ProgressDialog(copyContext);
			copyMessage = getString(R.string.progress_dialog_wait_message);
			pd.setMessage(copyMessage);
		}

		@Override
		protected String doInBackground(String... arg0) {
			String ok = "OK";
			try {
				copyManualToSD();
			} catch (Exception e) {
				// Any exception, including the IllegalStateException from a failed copy, turns
				// into "NOK" instead of escaping the worker thread.
				ok = "NOK";
			}
			return ok;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The progress dialog is cancelled before either outcome is handled, so it never stays
			// open after the task ends.
			pd.cancel();
			// "OK" means copyManualToSD returned without throwing; a failed copy throws and
			// removes its partial file.
			if (result.equals("OK")) {
				showManual();
			} else {
				Toast.makeText(InfoActivity.this,
						R.string.problem_using_manual, Toast.LENGTH_LONG)
						.show();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
		}

	}
}
