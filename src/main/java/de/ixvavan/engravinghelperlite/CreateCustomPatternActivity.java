/*
 * Hosts a full-screen editor in which the user draws a pattern on a CustomPatternView, choosing
 * the drawing mode from a spinner, the line width from plus and minus buttons or a text field, and
 * the line color from a picker dialog. The view is not built in onCreate but by SetPatternTask
 * when it finishes, so every handler checks it for null before passing a setting on. Loading an
 * image runs through two activity results: a gallery pick yields a file path, which goes to
 * CapturePicActivity for cropping, and the cropped file is then scaled and placed on the view.
 * Saving runs on a background task behind a progress dialog, back presses ask for confirmation,
 * and onDestroy empties two cache folders on external storage.
 */
package de.ixvavan.engravinghelperlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.ixvavan.capturephotolite.CapturePicActivity;
import de.ixvavan.colorpickerlite.AmbilWarnaDialog;
import de.ixvavan.colorpickerlite.ColorPickerDialog;
import de.ixvavan.customcomponentslite.CustomBitmap;
import de.ixvavan.drawviewlite.CustomPatternView;

import java.io.File;
import java.net.URI;

public class CreateCustomPatternActivity extends Activity {

	private CustomPatternView mCustomPatternView;
	
	private String[] modusArray;
	
	/**
	 * Icons for the mode spinner rows, looked up by position minus one, so position 1 shows the
	 * pen and position 8 the move icon.
	 */
	private int[] mModusDrawables = new int[] { R.drawable.pen, R.drawable.rectangle, R.drawable.filled_rectangle, R.drawable.round_icon,
												R.drawable.filled_round, R.drawable.line, R.drawable.eraser, R.drawable.move_pattern };
																			
	private Button mColorButton;

	private Button mLineWidthPlusButton;

	private Button mLineWidthMinusButton;

	private EditText mLineWidthInputView;

	private Button mRemoveLastObjectButton;
	
	private Button mClearAllButton;

	private Button mSaveButton;

	private Button mLoadButton;
	
	private final int MODE_PEN = 1;
	
	/**
	 * Overwritten with the raw spinner position in onItemSelected and forwarded from there to the
	 * view as its draw mode.
	 */
	private int DRAW_MODE = MODE_PEN;

	private Spinner mModusSpinner;

	private int mLineColor = Color.BLACK;

	/**
	 * Posts ValueUpdater runs to the thread that created the activity, so the repeated width
	 * changes update the views on the UI thread.
	 */
	private Handler mLineWidthHandler = new Handler();

	/**
	 * Set by a long press on the plus or minus button and cleared when the finger lifts;
	 * ValueUpdater keeps rescheduling itself only while the matching flag is true.
	 */
	private boolean autoIncrement = false;

	private boolean autoDecrement = false;
	
	/**
	 * Request code for the gallery pick; IMAGE_CROP is the code for the crop step, and
	 * onActivityResult tells the two apart by these values.
	 */
	private int SELECT_OBJECT = 1;
	
	/**
	 * Relative to the external storage root; onDestroy prefixes it with that root and deletes the
	 * files beneath.
	 */
	private String deleteFolderPath = "/omd_engraving_helper_lite/images/";
	
	private String deletePhotoFolderPath = "/omd_engraving_helper_lite/photos/";
	
	private int IMAGE_CROP = 2;
	
	private LinearLayout mMainCustomPatternContainer;
	
	private CustomBitmap mCustomBitmap = new CustomBitmap();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView or the framework throws; the
		// fullscreen flag hides the status bar while editing.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.custom_pattern_edit_view);
		
		// Loads a banner ad into the layout's ad view with a default request.
		AdView adview = (AdView)this.findViewById(R.id.custom_pattern_adview);
		AdRequest re = new AdRequest();
		adview.loadAd(re);
		
		//Inits und Listeners
		init();
		
		// The drawing view is created when this task finishes, so until then mCustomPatternView is
		// null and every handler below checks for that.
		SetPatternTask ta = new SetPatternTask(this);
		ta.execute();
		
		// Runs after init because each listener is attached to a field that init fills from the
		// layout.
		setListeners();
		
	}
			
	private void init() {
		mColorButton = (Button) findViewById(R.id.custom_pattern_color_button);
		mLineWidthPlusButton = (Button) findViewById(R.id.custom_pattern_line_size_plus_button);
		mLineWidthMinusButton = (Button) findViewById(R.id.custom_pattern_line_size_minus_button);
		mLineWidthInputView = (EditText) findViewById(R.id.custom_pattern_line_size_input_view);
		mRemoveLastObjectButton = (Button) findViewById(R.id.custom_pattern_remove_last_object_button);
		mClearAllButton = (Button) findViewById(R.id.custom_pattern_clear_all_button);
		mSaveButton = (Button) findViewById(R.id.custom_pattern_save_button);
		mLoadButton = (Button) findViewById(R.id.custom_pattern_load_button);
		mMainCustomPatternContainer = (LinearLayout) findViewById(R.id.main_custom_pattern_container);
		
		
		mModusSpinner = (Spinner) findViewById(R.id.custom_pattern_mode_spinner);
		// The mode names come from a string array resource; ModusAdapter pairs each position with
		// an icon from mModusDrawables.
		modusArray = getResources().getStringArray(R.array.modus_spinner_array);
		mModusSpinner.setAdapter(new ModusAdapter(this, R.layout.custom_pattern_spinner_adapter, modusArray));
		
	}

	private void setListeners() {
		
		mColorButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showAdvancedColorPicker();
			}
		}) ;
		
		mLineWidthPlusButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				incrementLineWidth();
			}
		});
		
		// A long press starts the repeat loop: ValueUpdater adds one to the width every 100 ms
		// until the touch listener below clears autoIncrement.
		mLineWidthPlusButton.setOnLongClickListener(new Button.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						autoIncrement = true;
						mLineWidthHandler.post( new ValueUpdater() );
						return false;
					}
				});
				

		// Returning false leaves the event unconsumed, so the button still handles the press for
		// its click and long-click listeners; only the release or cancel is watched here.
		mLineWidthPlusButton.setOnTouchListener(new Button.OnTouchListener() {
					
					@Override
					public boolean onTouch(View arg0, MotionEvent event) {
						// Stop auto Incrementing Value
						if( (event.getAction()== MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && autoIncrement){
							autoIncrement = false;
						}
						return false;
					}
				});
				
		mLineWidthMinusButton.setOnClickListener(new Button.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						decrementLineWidth();
					}
				});
		
		// Mirrors the plus button: autoDecrement keeps ValueUpdater lowering the width until the
		// touch listener below sees the finger lift.
		mLineWidthMinusButton.setOnLongClickListener(new Button.OnLongClickListener() {
							
							@Override
							public boolean onLongClick(View v) {
								autoDecrement = true;
								mLineWidthHandler.post( new ValueUpdater() );
								return false;
							}
						});
		
		mLineWidthMinusButton.setOnTouchListener(new Button.OnTouchListener() {
							
							@Override
							public boolean onTouch(View arg0, MotionEvent event) {
								//Stop auto Decrementing Value
								if( (event.getAction()== MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) && autoDecrement){
									autoDecrement = false;
								}
								return false;
							}
						});
		
		// Runs when the keyboard action key is pressed in the width field; the text is cleaned up
		// before a number is sent to the view.
		mLineWidthInputView.setOnEditorActionListener( new TextView.OnEditorActionListener() {
					
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				if (mCustomPatternView != null) {
					
					String lineWidthString = mLineWidthInputView.getText().toString();
					// An empty field, or one with only "-" or ".", which are no numbers, is
					// replaced by "1".
					if (lineWidthString.matches("-?\\.?")) {
						lineWidthString = "1";
						mLineWidthInputView.setText("1");
					}
					
					// A negative entry sends width 0 to the view while the field shows "1".
					float newLineWidth = Float.parseFloat(lineWidthString);
					if (lineWidthString.contains("-")) {
						newLineWidth = 0;
						mLineWidthInputView.setText("1");
					}
					
					// The int cast truncates toward zero, so an entry of 2.7 gives the view width
					// 2.
					mCustomPatternView.setLineWidth((int)newLineWidth);
				}
				
				// Returning false marks the action as unhandled, so the editor's default action
				// still runs.
				return false;
			}
		});
			
		// These buttons only delegate to the view; a press before SetPatternTask has finished does
		// nothing.
		mRemoveLastObjectButton.setOnClickListener( new Button.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mCustomPatternView != null) {
							mCustomPatternView.removeLastObject();
						}
					}
				});
		
		mClearAllButton.setOnClickListener( new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mCustomPatternView != null) {
					mCustomPatternView.clearAll();
				}
			}
		});

		// The dialog is built anew on each press, so its name field always starts empty.
		mSaveButton.setOnClickListener( new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Dialog saveDialog = getSaveDrawDialog();
				saveDialog.show();
			}
		});
		
		mLoadButton.setOnClickListener( new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// ACTION_PICK on the external images content URI lets the user choose a
					// gallery image; the result returns with request code SELECT_OBJECT, and a
					// failure to start the chooser is shown as a toast.
					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult( Intent.createChooser( intent, "Select Picture" ), SELECT_OBJECT );
				} catch (Exception e) {
					Toast.makeText(CreateCustomPatternActivity.this, R.string.option_not_possible, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		mModusSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> av, View view, int position, long id) {
				// The spinner position is stored and handed unchanged to the view; before the view
				// exists only the field changes.
				DRAW_MODE = position;
				if (mCustomPatternView != null) {
					mCustomPatternView.setDrawMode(DRAW_MODE);
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		
	}

	/**
	 * One tick of the press-and-hold loop: it changes the width once and posts a fresh instance
	 * 100 ms later while the flag still holds, so a two-second hold on plus raises the width by
	 * about 20.
	 */
	private class ValueUpdater implements Runnable {
		@Override
		public void run() {
			if (autoIncrement) {
				incrementLineWidth();
				mLineWidthHandler.postDelayed(new ValueUpdater(), 100);
			}
			if (autoDecrement) {
				decrementLineWidth();
				mLineWidthHandler.postDelayed(new ValueUpdater(), 100);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Both steps of the load flow arrive here; any other result code, such as a cancelled
		// pick, skips straight to the super call.
		if( resultCode== Activity.RESULT_OK ) {
			Bundle extras = data.getExtras();
			if( requestCode == SELECT_OBJECT ) {
				// The content URI is resolved to a file system path through the DATA column, since
				// the crop step receives a path string.
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
 
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null); 
				cursor.moveToFirst();
 
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();
				try {
					// The chosen path and the CROP_IMAGE_ONLY option go to CapturePicActivity as
					// extras, and its result comes back here with request code IMAGE_CROP.
					Intent captureActivityIntent = new Intent(this, CapturePicActivity.class);
					captureActivityIntent.putExtra("IMAGE_TO_CROP_URI", filePath);
					captureActivityIntent.putExtra("OPTION", "CROP_IMAGE_ONLY");
					startActivityForResult(captureActivityIntent, IMAGE_CROP);
				} catch (Exception e) {
					Toast.makeText(this, R.string.option_not_possible, Toast.LENGTH_LONG).show();
				}
 
			} else if( requestCode == IMAGE_CROP ) {
				
				if( extras != null ) {
					// IMAGE_CROPPED is read as a URI string; fileExists and the File constructor
					// below both need an absolute file: URI.
					String imageUri = extras.getString("IMAGE_CROPPED");
					if ( fileExists( imageUri ) ) {
						if (mCustomPatternView != null) {
							
							BitmapFactory.Options options = new BitmapFactory.Options();
						    // With inJustDecodeBounds set, decodeFile fills only outWidth and
						    // outHeight and allocates no pixels, so the image size is known
						    // without loading it.
						    options.inJustDecodeBounds = true;
						    BitmapFactory.decodeFile(URI.create(imageUri).getPath(), options);
						    int patternWidth = options.outWidth;
						    int patternHeight = options.outHeight;
							
							// The image size and the container width feed
							// CustomBitmap.getScaleDimensions; the result is set on the view
							// before the file path is handed over.
							int[] scaleDimensions = CustomBitmap.getScaleDimensions(mMainCustomPatternContainer.getWidth(), mMainCustomPatternContainer.getWidth(), patternWidth, patternHeight);
							
							mCustomPatternView.setPatternObjectScaleDimensions(scaleDimensions);
							
							URI uri = URI.create( imageUri );
							File checkFile = new File( uri );
							
							
							try {
								// Any exception while handing the file to the view is shown as a
								// toast instead of ending the activity.
								mCustomPatternView.setCustomPatternFilePath(checkFile.getPath(), true);
							} catch (Exception e) {
								Toast.makeText(this, R.string.option_not_possible, Toast.LENGTH_LONG).show();
							}
							
						}
					}
				}
			}
		}
		
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**Überprüfen ob Datei existiert.
	 * 
	 * @param fileName URI der Datei
	 * @return true, wenn die Datei existiert
	 */
	
	private boolean fileExists(String fileName) {
		// URI.create throws on null or malformed text, and new File(URI) throws
		// IllegalArgumentException unless the URI is an absolute, hierarchical file: URI, so
		// callers must pass such a string.
		URI uri = URI.create( fileName );
		File checkFile = new File( uri );
		return checkFile.exists();
	}
	
	/**
	 * Reads the field, falls back to 0 when it does not parse, adds one, writes the float form
	 * back and sends the truncated int to the view: "3" becomes "4.0" and width 4, an empty field
	 * becomes "1.0" and width 1.
	 */
	private void incrementLineWidth () {
		
		String sizeString = mLineWidthInputView.getText().toString();
		float drawLinewidth = 0;
		try {
			drawLinewidth = Float.parseFloat(sizeString);
		} catch (Exception e) {
			drawLinewidth = 0;
		}
		drawLinewidth++;
		
		mLineWidthInputView.setText(Float.toString(drawLinewidth));

		
		if (mCustomPatternView != null) {
			mCustomPatternView.setLineWidth((int)drawLinewidth);
		}
				
	}
	
	/**
	 * Lowers the width by one only while it is above 1: "5" becomes "4.0" and width 4, while "1"
	 * is rewritten as "1.0" and stays 1. Text that does not parse is treated as 0 and stays 0.
	 */
	private void decrementLineWidth () {

		String sizeString = mLineWidthInputView.getText().toString();
		float drawLinewidth = 0;
		try {
			drawLinewidth = Float.parseFloat(sizeString);
		} catch (Exception e) {
			drawLinewidth = 0;
		}
		
		if (drawLinewidth > 1) {
			drawLinewidth--;
			
		}
		
		mLineWidthInputView.setText(Float.toString(drawLinewidth));
		
		if (mCustomPatternView != null) {
			mCustomPatternView.setLineWidth((int)drawLinewidth);
		}
		
	}
	
	
	/**
	 * Applies a chosen color in the same way as onOk in showAdvancedColorPicker: it stores it,
	 * tints the color button and passes it to the view if present.
	 */
	ColorPickerDialog.OnColorChangedListener listener = new ColorPickerDialog.OnColorChangedListener() {
		
		@Override
		public void colorChanged(int color) {
			mLineColor = color;
			mColorButton.setBackgroundColor(mLineColor);
			if (mCustomPatternView != null) {
				mCustomPatternView.setLineColor(mLineColor);
			}
		}
	};
	
	/**Zeigt Farbauswahldialog an.
	 * 
	 */
	
	private void showAdvancedColorPicker() {
		// The picker always opens with red preselected, not the current line color kept in
		// mLineColor.
		AmbilWarnaDialog colorPickerDialog = new AmbilWarnaDialog(this, Color.RED, new AmbilWarnaDialog.OnAmbilWarnaListener() {
					        		        
					         // The chosen color is stored, shown as the button background and sent
					         // to the view; cancelling leaves all three unchanged.
					         @Override
					         public void onOk(AmbilWarnaDialog dialog, int color) {
					        	
					        	 mLineColor = color;
					        	 mColorButton.setBackgroundColor(mLineColor);
					        	 
					        	 if (mCustomPatternView != null) {
					        		 mCustomPatternView.setLineColor(mLineColor);
					        	 }

					         }
					        
					         @Override
					         public void onCancel(AmbilWarnaDialog dialog) {

					         }
					 });
		
		colorPickerDialog.show();
	}
	
	/**Erzeugt Speicher Dialog für Zeichnung.
	 * 
	 * @return Zeichnung Speichern Dialog
	 */
	
	private Dialog getSaveDrawDialog() {
		// Builds an alert with one text field for the file name; the returned dialog is not yet
		// shown, so the caller calls show on it.
		Dialog saveDrawDialog = new Dialog(this);
		
		AlertDialog.Builder saveDrawBuilder = new Builder(this);
		saveDrawBuilder.setTitle(R.string.engraving_helper_save_dialog_title);
		saveDrawBuilder.setMessage(R.string.engraving_helper_save_dialog_message);
		
		final EditText fileNameInputView = new EditText(this);
		saveDrawBuilder.setView(fileNameInputView);
		
		saveDrawBuilder.setPositiveButton( R.string.ok_button_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty name closes the dialog without saving; spaces become underscores, so
				// "my pattern" is saved under "my_pattern".
				String saveFileName = fileNameInputView.getText().toString();
				if (saveFileName.length() > 0) {
					if ( saveFileName.contains(" ") ) {
						saveFileName = saveFileName.replace(" ", "_");
					}
					SaveDraw saveDraw = new SaveDraw(CreateCustomPatternActivity.this, saveFileName);
					saveDraw.execute();
				}
			}
		});
		
		saveDrawBuilder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		saveDrawDialog = saveDrawBuilder.create();
		return saveDrawDialog;
	}	
	
	/**Beendenbehandlung der Activity.
	 * 
	 */
	
	private Dialog getEndOrderWarningDialog() {
		Dialog endOrderWarningDialog = new Dialog(this);
		
		AlertDialog.Builder endDialogBuilder = new Builder(this);
		endDialogBuilder.setTitle(R.string.end_activity_warning_dialog_title);
		endDialogBuilder.setMessage(R.string.end_order_activity_warning_message);
		
		// Only this button finishes the activity; cancel just closes the dialog and the editor
		// stays open.
		endDialogBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CreateCustomPatternActivity.this.finish();
			}
		});
		
		endDialogBuilder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		endOrderWarningDialog = endDialogBuilder.create();
		return endOrderWarningDialog;
	}
	
	@Override
	public void onBackPressed() {
		Dialog endWarning = getEndOrderWarningDialog();
		endWarning.show();
	}
	
	/**Löscht die Cache Dateien.
	 * 
	 * @param path Verzeichnis, dessen Dateien gelöscht werden
	 */
	
	private void deleteDirectory (File path) {
		if ( path.exists() ) {
			File[] files = path.listFiles();
			// Only files are deleted; subfolders are emptied by recursion but the folders
			// themselves remain. listFiles returns null when the path is not a readable directory,
			// which leaves nothing to delete.
			if (files == null) {
				return;
			}
			for( int i = 0, j=files.length; i<j ; i++ ) {
				if ( files[i].isDirectory() ) {
					deleteDirectory( files[i] );
				} else {
					files[i].delete();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		
		String sdPath = Environment.getExternalStorageDirectory().toString();
		
		// Any exception from deleting or from releasing the view is ignored, so super.onDestroy is
		// still reached.
		try {
			deleteDirectory( new File( sdPath+deleteFolderPath ) );
			deleteDirectory( new File( sdPath+deletePhotoFolderPath ) );
			
			if (mCustomPatternView != null) {
				mCustomPatternView.onDestroyCustomPatternView();
				// Cleared after the view releases its resources, so later null checks treat it as
				// gone.
				mCustomPatternView = null;
			}
			
		} catch (Exception e) {
			
		}
		
		super.onDestroy();
	}
	
	/**
	 * Gives the closed spinner and its dropdown the same icon-and-text row layout.
	 */
	private class ModusAdapter extends ArrayAdapter<String> {
		
		public ModusAdapter(Context ctx, int textViewResourceId, String[] objects) {
			super(ctx, textViewResourceId, objects );
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getModusView(position, convertView, parent);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getModusView(position, convertView, parent);
		}
		
		public View getModusView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = getLayoutInflater();
			
			// Each call inflates a fresh row, so an icon set for one position never lingers on a
			// row shown for position 0.
			View row = inflater.inflate(R.layout.custom_pattern_spinner_adapter, parent, false);
			
			TextView label = (TextView) row.findViewById(R.id.custom_pattern_adapter_text_view);
			
			ImageView iconView = (ImageView) row.findViewById(R.id.custom_pattern_adapter_icon_view);
			
			label.setText(modusArray[position]);
			
			// Position 0 hat kein Icon
			if (position > 0) {
				iconView.setImageResource(mModusDrawables[position-1]);
			}
			
			return row;
			
		}
		
	}
	
	/**
	 * Saves the drawing off the UI thread: onPreExecute shows a progress dialog, doInBackground
	 * asks the view to save under the given name, and onPostExecute closes the dialog and warns on
	 * failure.
	 */
	private class SaveDraw extends AsyncTask<String, Void, String> {

		private String patternFilePath = "";
		
		private String resultInfo = "";
		
		private ProgressDialog pd;
		private Context ctx;
		
		public SaveDraw( Context cntex, String filePath ) {
			this.ctx = cntex;
			this.patternFilePath = filePath;
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			
			// resultInfo stays empty when the view does not exist, which onPostExecute does not
			// report.
			if (mCustomPatternView != null) {
				
					try {
						// Any exception from saveCanvas sets the result to NOK rather than
						// escaping the background thread.
						mCustomPatternView.saveCanvas(patternFilePath);
						resultInfo = "OK";
					} catch (Exception e) {
						resultInfo = "NOK";
					}

			}
			
			return resultInfo;
		}
		
		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			
			if( result.equals( "NOK") ) {
				Toast.makeText(CreateCustomPatternActivity.this, R.string.save_not_possible, Toast.LENGTH_LONG).show();
			}
			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			// Created on the UI thread before the work starts and dismissed in onPostExecute.
			pd = new ProgressDialog(ctx);
			pd.setTitle( ctx.getString( R.string.engraving_helper_save_dialog_title ) );
			pd.setMessage( ctx.getString( R.string.progress_dialog_wait_message ) );
			pd.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * Shows a progress dialog while it runs, then in onPostExecute on the UI thread creates the
	 * drawing view and adds it to the main container; from then on the activity's handlers reach
	 * the view.
	 */
	private class SetPatternTask extends AsyncTask<String, Void, String> {
		
		private Context taskContext;
		
		private ProgressDialog pd;
		
		public SetPatternTask(Context con) {
			this.taskContext = con;
		}

		@Override
		protected void onPostExecute(String result) {
			
			pd.dismiss();
			
			// Built with the activity context that onCreate passed to this task.
			mCustomPatternView = new CustomPatternView( taskContext );
			
			mMainCustomPatternContainer.addView(mCustomPatternView);
			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(taskContext);
			pd.setTitle(taskContext.getString(R.string.load_scaled_image_to_view_title));
			pd.setMessage(taskContext.getString(R.string.progress_dialog_wait_message));
			pd.show();
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {

			
			return null;
		}
		
	}
	
}
