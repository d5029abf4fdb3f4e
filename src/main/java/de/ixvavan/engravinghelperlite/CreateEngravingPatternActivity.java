/*
 * Lets the user place texts and picked images on a photo, and collects each article's saved
 * pattern and text data into an order. onCreate sizes the photo container from the display and
 * builds a DrawView for the PHOTO_URI photo through SetDrawViewTask. The controls then pass text,
 * size, angle, arc, colour, object and background changes to that view; each checks for null,
 * because the view exists only after the task ends. Gallery pictures are cropped through
 * CapturePicActivity first. SaveDraw writes the canvas and, for an article, adds one entry to each
 * order list, then clears the canvas or sends the order.
 */
package de.ixvavan.engravinghelperlite;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.ixvavan.capturephotolite.CapturePicActivity;
import de.ixvavan.colorpickerlite.AmbilWarnaDialog;
import de.ixvavan.customcomponentslite.CustomBitmap;
import de.ixvavan.drawviewlite.DrawView;

import java.net.URI;
import java.util.ArrayList;

/**
 * Engraving pattern screen: texts and objects are placed on a photo in a DrawView, saved as
 * PNGs and collected per article into the order that SendOrderActivity sends.
 */
public class CreateEngravingPatternActivity extends Activity {

	/* Action identifiers */
	private int SELECT_OBJECT = 1;
	/**
	 * onActivityResult maps SELECT_OBJECT to OBJECT_CROPPING and SELECT_BACKGROUND to BG_CROPPING,
	 * so the gallery's answer and the crop's answer follow the same branch.
	 */
	private int OBJECT_CROPPING = 2;
	private int SELECT_BACKGROUND = 3;
	private int BG_CROPPING = 4;

	/* Folder under patterns/ for the save button; an article's files go to a folder named by it */
	private String SAVE_FOLDER = "saved";

	/* Views */
	private LinearLayout mPhotoContainer;
	private EditText mTextInputView;
	private Button mCharacterMapButton;
	private Button mSetTextButton;
	private Button mFixTextButton;
	private Button mDeleteLastTextButton;
	private Spinner mFontSpinner;
	private String[] mFontArray;
	private Button mColorButton;
	private EditText mTextSizeView;
	private Button mTextSizePlusButton;
	private Button mTextSizeMinusButton;
	private EditText mAngleView;
	private Button mAnglePlusButton;
	private Button mAngleMinusButton;
	private CheckBox mCircleBox;
	private EditText mArcView;
	private Button mArcPlusButton;
	private Button mArcMinusButton;
	private EditText mArcStartView;
	private Button mArcStartPlusButton;
	private Button mArcStartMinusButton;
	private Button mAddObjectButton;
	private Button mFixObjectButton;
	private Button mDeleteLastObjectButton;
	private Button mResizePlusButton;
	private Button mResizeMinusButton;
	private Button mRotateLeftButton;
	private Button mRotateRightButton;
	private CheckBox mTransparentBox;
	private Button mChangeBgButton;
	private Button mSaveButton;
	private Button mNewButton;
	private Button mSendButton;

	/* The canvas */
	private DrawView mDrawView;
	/**
	 * Set in onCreate before any DrawView exists, and used both to fit pictures and to size every
	 * DrawView.
	 */
	private int containerWidth = 0;
	private int containerHeight = 0;
	private int mTextColor = Color.GREEN;	// DrawView's default text colour

	/* The order: entry i of each list belongs to article i, as SendOrderActivity reads them */
	private ArrayList<String> mArticleList = new ArrayList<String>();
	/**
	 * SaveDraw adds to every list in the same step, so the lists always have equal length and
	 * index i stays the same article in each.
	 */
	private ArrayList<ArrayList<String>> mOrderTextList = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<String>> mOrderTextSizeList = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<String>> mOrderTextFontList = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<String>> mOrderTextColorList = new ArrayList<ArrayList<String>>();
	private ArrayList<ArrayList<String>> mOrderResourceList = new ArrayList<ArrayList<String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The window feature is requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/* The photo container takes 75 % of the width, as in EditPhotoActivity */
		@SuppressWarnings("deprecation")
		Display display = getWindowManager().getDefaultDisplay();
		// For a display of 1280 by 800 this gives a container of 960 by 780.
		containerWidth = (int)(display.getWidth() * 0.75);
		containerHeight = display.getHeight() - 20;

		setContentView(R.layout.create_engraving_pattern_activity_layout);

		AdView adview = (AdView)findViewById(R.id.engrave_pattern_adview);
		AdRequest adRequest = new AdRequest();
		adview.loadAd(adRequest);

		// init must run first, because the listeners use the views it finds.
		init();
		setListeners();

		String uriString = getIntent().getExtras().getString("PHOTO_URI");
		// PHOTO_URI carries a file URI string; getPath turns it into the file path that DrawView
		// and BitmapFactory need.
		setDrawView(URI.create(uriString).getPath());
	}

	private void init() {
		mPhotoContainer = (LinearLayout)findViewById(R.id.engraving_pattern_activity_photo_container);
		mTextInputView = (EditText)findViewById(R.id.engraving_helper_text_input_view);
		mCharacterMapButton = (Button)findViewById(R.id.engraving_helper_character_map_button);
		mSetTextButton = (Button)findViewById(R.id.engraving_helper_set_text_button);
		mFixTextButton = (Button)findViewById(R.id.engraving_helper_fix_text_button);
		mDeleteLastTextButton = (Button)findViewById(R.id.engraving_helper_delete_last_text_input_button);
		mFontSpinner = (Spinner)findViewById(R.id.engraving_helper_change_font_spinner);
		// The spinner shows this same array, so a spinner position is also an index into
		// mFontArray, as used at 810 and 1330.
		mFontArray = getResources().getStringArray(R.array.asset_font_array);
		mFontSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.edit_image_spinner_item, mFontArray));
		mColorButton = (Button)findViewById(R.id.engraving_helper_color_picker_button);
		mTextSizeView = (EditText)findViewById(R.id.engraving_helper_textsize_view);
		mTextSizePlusButton = (Button)findViewById(R.id.engraving_helper_plus_textsize_button);
		mTextSizeMinusButton = (Button)findViewById(R.id.engraving_helper_minus_textsize_button);
		mAngleView = (EditText)findViewById(R.id.engraving_helper_angle_view);
		mAnglePlusButton = (Button)findViewById(R.id.engraving_helper_angle_plus_button);
		mAngleMinusButton = (Button)findViewById(R.id.engraving_helper_angle_minus_button);
		mCircleBox = (CheckBox)findViewById(R.id.engraving_helper_enable_circle_check_box);
		mArcView = (EditText)findViewById(R.id.engraving_helper_arc_view);
		mArcPlusButton = (Button)findViewById(R.id.engraving_helper_arc_plus_button);
		mArcMinusButton = (Button)findViewById(R.id.engraving_helper_arc_minus_button);
		mArcStartView = (EditText)findViewById(R.id.engraving_helper_arc_start_view);
		mArcStartPlusButton = (Button)findViewById(R.id.engraving_helper_arc_start_plus_button);
		mArcStartMinusButton = (Button)findViewById(R.id.engraving_helper_arc_start_minus_button);
		mAddObjectButton = (Button)findViewById(R.id.engraving_helper_add_object_button);
		mFixObjectButton = (Button)findViewById(R.id.engraving_helper_fix_object_button);
		mDeleteLastObjectButton = (Button)findViewById(R.id.engraving_helper_delete_last_object_input_button);
		mResizePlusButton = (Button)findViewById(R.id.engraving_helper_resize_bitmap_plus_button);
		mResizeMinusButton = (Button)findViewById(R.id.engraving_helper_resize_bitmap_minus_button);
		mRotateLeftButton = (Button)findViewById(R.id.engraving_helper_rotate_bg_left);
		mRotateRightButton = (Button)findViewById(R.id.engraving_helper_rotate_bg_right);
		mTransparentBox = (CheckBox)findViewById(R.id.engraving_helper_set_transparent_bg_button);
		mChangeBgButton = (Button)findViewById(R.id.engraving_helper_change_bg_button);
		mSaveButton = (Button)findViewById(R.id.engraving_helper_save_canvas_button);
		mNewButton = (Button)findViewById(R.id.engraving_helper_new_button);
		mSendButton = (Button)findViewById(R.id.engraving_helper_send_button);
	}

	private void setListeners() {

		/* Text */
		mSetTextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				String text = mTextInputView.getText().toString();
				// An empty text is not set; DrawView draws the edited text only in drag mode
				// with object mode off.
				if (mDrawView != null && text.length() > 0) {
					mDrawView.setAllowsetObject(false);
					mDrawView.setText(text);
					mDrawView.enableDragMode();
				}
			}
		});

		mFixTextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Only a set text is fixed; leaving drag mode stops drawing it a second time.
				if (mDrawView != null && mDrawView.getDragMode()) {
					mDrawView.fixText();
					mDrawView.disableDragMode();
				}
			}
		});

		mDeleteLastTextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (mDrawView != null) mDrawView.removeLastTextObject();
			}
		});

		mCharacterMapButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				getCharacterMapDialog().show();
			}
		});

		mFontSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (mDrawView != null) mDrawView.setFont(mFontArray[position]);
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		mColorButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showColorPicker();
			}
		});

		/* Size and angle */
		mTextSizePlusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// readValue gives 0 for text that is not a number, so plus on such a field sets 1.
				setTextSize(readValue(mTextSizeView) + 1);
			}
		});

		mTextSizeMinusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				setTextSize(readValue(mTextSizeView) - 1);
			}
		});

		mAnglePlusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Steps of 5 degrees, limited in setTextRotation: 358 plus 5 gives 363, which is
				// stored as 360.
				setTextRotation(readValue(mAngleView) + 5);
			}
		});

		mAngleMinusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				setTextRotation(readValue(mAngleView) - 5);
			}
		});

		/* Arc */
		mCircleBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				setArc();
			}
		});

		mArcPlusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The arc has no upper limit; only the minus button keeps it at 0 or above, while
				// the arc start may go negative.
				mArcView.setText(Float.toString(readValue(mArcView) + 5));
				setArc();
			}
		});

		mArcMinusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				mArcView.setText(Float.toString(Math.max(0, readValue(mArcView) - 5)));
				setArc();
			}
		});

		mArcStartPlusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				mArcStartView.setText(Float.toString(readValue(mArcStartView) + 5));
				setArc();
			}
		});

		mArcStartMinusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				mArcStartView.setText(Float.toString(readValue(mArcStartView) - 5));
				setArc();
			}
		});

		/* A value typed into a field is taken on done */
		OnEditorActionListener valueListener = new OnEditorActionListener() {
			// Any field's done action applies all fields at once; returning false leaves the event
			// unconsumed.
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				setTextSize(readValue(mTextSizeView));
				setTextRotation(readValue(mAngleView));
				setArc();
				return false;
			}
		};
		mTextSizeView.setOnEditorActionListener(valueListener);
		mAngleView.setOnEditorActionListener(valueListener);
		mArcView.setOnEditorActionListener(valueListener);
		mArcStartView.setOnEditorActionListener(valueListener);

		/* Objects */
		mAddObjectButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				pickImage(SELECT_OBJECT);
			}
		});

		mFixObjectButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// An object can be fixed only while one is being placed, and fixing ends
				// placement.
				if (mDrawView != null && mDrawView.getAllowSetObject()) {
					mDrawView.fixObject();
					mDrawView.setAllowsetObject(false);
				}
			}
		});

		mDeleteLastObjectButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (mDrawView != null) mDrawView.removeLastPatternObject();
			}
		});

		/* Background */
		mRotateLeftButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (mDrawView != null) mDrawView.rotateBgLeft();
			}
		});

		mRotateRightButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (mDrawView != null) mDrawView.rotateBgRight();
			}
		});

		mResizePlusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The scale factor is in percent of the photo's size, the same unit
				// getScaleDimensions gives for fitting, in steps of 5.
				if (mDrawView != null) mDrawView.setScaleFactor(mDrawView.getScaleFactor() + 5);
			}
		});

		mResizeMinusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// A factor of 0 would make DrawView scale the photo to nothing.
				if (mDrawView != null) mDrawView.setScaleFactor(Math.max(1, mDrawView.getScaleFactor() - 5));
			}
		});

		mTransparentBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				setTransparence();
			}
		});

		mChangeBgButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The view is rebuilt on the new photo, which would drop fixed texts and objects.
				if (mDrawView != null && (mDrawView.getFixedTextQuantity() > 0 || mDrawView.getObjectListSize() > 0)) {
					Toast.makeText(CreateEngravingPatternActivity.this, R.string.change_bg_not_possible, Toast.LENGTH_LONG).show();
				} else {
					pickImage(SELECT_BACKGROUND);
				}
			}
		});

		/* Save, new article and send */
		mSaveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				getSaveDrawDialog().show();
			}
		});

		mNewButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				getArticleNumberDialog(false).show();
			}
		});

		mSendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// An order is sent only when addressee and consigner data exist; otherwise the
				// warning dialog offers ContactActivity.
				if (EngravingHelperMainActivity.addresseeAndConsignerAvailable(CreateEngravingPatternActivity.this)) {
					getArticleNumberDialog(true).show();
				} else {
					getNoConsignerAndAdresseeWarningDialog().show();
				}
			}
		});
	}

	/**
	 * Reads a number field; text that is not a number counts as 0.
	 */
	private float readValue(EditText field) {
		try {
			return Float.parseFloat(field.getText().toString());
		} catch (Exception e) {
			return 0;
		}
	}

	private void setTextSize(float size) {
		// The used value is written back, so the field never shows a negative size.
		size = Math.max(0, size);
		mTextSizeView.setText(Float.toString(size));
		if (mDrawView != null) mDrawView.setTextSize(size);
	}

	private void setTextRotation(float angle) {
		// The same range as DrawView's rotate gesture
		angle = Math.max(-360, Math.min(360, angle));
		mAngleView.setText(Float.toString(angle));
		if (mDrawView != null) mDrawView.setTextRotation(angle);
	}

	/**
	 * Text runs on an arc while the circle box is checked; an arc start of 0 draws it straight.
	 */
	private void setArc() {
		if (mDrawView != null) {
			if (mCircleBox.isChecked()) {
				// Arc and start are read from the fields each time; unchecking the box resets only
				// the start and keeps the arc value.
				mDrawView.setArc(readValue(mArcView));
				mDrawView.setArcStart(readValue(mArcStartView));
			} else {
				mDrawView.setArcStart(0);
			}
		}
	}

	private void setTransparence() {
		if (mDrawView != null) {
			if (mTransparentBox.isChecked()) mDrawView.setBackgroundTransparent();
			else mDrawView.removeBackgroundTransparent();
		}
	}

	/**
	 * Called by DrawView when a two-finger gesture changes the size.
	 */
	public void actualizeTextSizeField(float size) {
		// Only the field is updated and DrawView is not called back, so a gesture does not set its
		// value a second time.
		mTextSizeView.setText(Float.toString(size));
	}

	/**
	 * Called by DrawView when a two-finger gesture changes the angle.
	 */
	public void actualizeRotationField(float angle) {
		mAngleView.setText(Float.toString(angle));
	}

	/**
	 * [0] the prescale size and [1] the scale in percent at which the picture fits the container.
	 */
	private int[] getScaleDimensions(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// Only the bounds are decoded; a file that cannot be decoded leaves sizes of -1, which
		// CustomBitmap turns into { 0, 100 }.
		BitmapFactory.decodeFile(path, o);
		// For a container of 960 by 780 and a 4000 by 3000 picture, 960 times 3000 is not greater
		// than 780 times 4000, so the width limits and the result is { 960, 24 }.
		return CustomBitmap.getScaleDimensions(containerWidth, containerHeight, o.outWidth, o.outHeight);
	}

	/**
	 * Builds the canvas on the photo; DrawView takes its background only in its constructor, so
	 * a new background means a new view.
	 */
	private void setDrawView(String path) {
		// The scale is computed on the main thread before the task runs.
		SetDrawViewTask setDrawViewTask = new SetDrawViewTask(this, path, getScaleDimensions(path));
		setDrawViewTask.execute(new String[] {});
	}

	/**
	 * Sets the picked object into the canvas, where it follows the finger until fixed.
	 */
	private void setObject(String path) {
		if (mDrawView != null) {
			// The object is fitted with the same container rule as the background photo.
			mDrawView.setPatternObjectScaleDimensions(getScaleDimensions(path));
			mDrawView.setPatternFilePath(path);
			// Leaving drag mode keeps the edited text from being drawn while the object is placed.
			mDrawView.disableDragMode();
			mDrawView.setAllowsetObject(true);
			mDrawView.invalidate();
		}
	}

	private void pickImage(int requestCode) {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Any failure to start the picker ends in a toast instead of an error.
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
		} catch (Exception e) {
			Toast.makeText(this, R.string.option_not_possible, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A picked picture is cropped first; the crop's file then becomes an object or the background.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && data != null) {
			try {
				if (requestCode == SELECT_OBJECT || requestCode == SELECT_BACKGROUND) {
					// The gallery answers with a content URI; its DATA column holds the file path.
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();
					String filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
					cursor.close();

					Intent captureActivityIntent = new Intent(this, CapturePicActivity.class);
					captureActivityIntent.putExtra("IMAGE_TO_CROP_URI", filePath);
					captureActivityIntent.putExtra("OPTION", "CROP_IMAGE_ONLY");
					// The crop's result returns here under a cropping code.
					startActivityForResult(captureActivityIntent, requestCode == SELECT_OBJECT ? OBJECT_CROPPING : BG_CROPPING);

				} else if (requestCode == OBJECT_CROPPING || requestCode == BG_CROPPING) {
					// CapturePicActivity returns a file URI string under IMAGE_CROPPED, and
					// getPath gives the file path.
					String path = URI.create(data.getExtras().getString("IMAGE_CROPPED")).getPath();
					if (requestCode == OBJECT_CROPPING) setObject(path);
					else setDrawView(path);
				}
			} catch (Exception e) {
				Toast.makeText(this, R.string.option_not_possible, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void showColorPicker() {
		// The picker always opens on red, not on the current text colour.
		AmbilWarnaDialog colorPickerDialog = new AmbilWarnaDialog(this, Color.RED, new AmbilWarnaDialog.OnAmbilWarnaListener() {

			@Override
			public void onOk(AmbilWarnaDialog dialog, int color) {
				// The colour is kept here, so a DrawView built later by SetDrawViewTask gets it
				// too.
				mTextColor = color;
				mColorButton.setBackgroundColor(mTextColor);
				if (mDrawView != null) mDrawView.setTextColor(mTextColor);
			}

			@Override
			public void onCancel(AmbilWarnaDialog dialog) {
			}
		});
		colorPickerDialog.show();
	}

	/**
	 * Offers characters that a plain keyboard lacks; the chosen one goes into the text input.
	 */
	private Dialog getCharacterMapDialog() {
		AlertDialog.Builder characterMapBuilder = new AlertDialog.Builder(this);
		characterMapBuilder.setTitle(R.string.character_map_menu_item_title);

		final String[] characters = getResources().getStringArray(R.array.character_map_array);
		GridView characterGrid = (GridView)getLayoutInflater().inflate(R.layout.engraving_helper_character_map_dialog_layout, null)
				.findViewById(R.id.character_dialog_grid_view);
		characterGrid.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, characters));
		characterMapBuilder.setView(characterGrid);

		characterMapBuilder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// The dialog is created before the grid's click listener, so that listener can dismiss it.
		final Dialog characterMapDialog = characterMapBuilder.create();
		characterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// getSelectionStart can be -1 without a cursor; the clamp then inserts at the
				// start of the text.
				int cursor = Math.max(0, mTextInputView.getSelectionStart());
				mTextInputView.getText().insert(cursor, characters[position]);
				characterMapDialog.dismiss();
			}
		});
		return characterMapDialog;
	}

	private Dialog getSaveDrawDialog() {
		AlertDialog.Builder nameInputDialog = new AlertDialog.Builder(this);
		nameInputDialog.setTitle(R.string.engraving_helper_save_dialog_title);
		nameInputDialog.setMessage(R.string.engraving_helper_save_dialog_message);

		final EditText fileNameInputView = new EditText(this);
		nameInputDialog.setView(fileNameInputView);

		nameInputDialog.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// An empty name saves nothing; spaces become underscores.
				String fileName = fileNameInputView.getText().toString().replace(" ", "_");
				if (fileName.length() > 0) {
					// A null article selects the plain save into SAVE_FOLDER, with no change to
					// the order.
					SaveDraw saveDraw = new SaveDraw(CreateEngravingPatternActivity.this, fileName, null, false);
					saveDraw.execute(new String[] {});
				}
			}
		});
		nameInputDialog.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		return nameInputDialog.create();
	}

	/**
	 * Asks the number of the current article, then saves it into the order and either clears the
	 * canvas for the next article or sends the order.
	 */
	private Dialog getArticleNumberDialog(final boolean send) {
		AlertDialog.Builder articleDialog = new AlertDialog.Builder(this);
		articleDialog.setMessage(R.string.engraving_helper_set_article_number_dialog_message);

		final EditText articleInputView = new EditText(this);
		articleDialog.setView(articleInputView);

		articleDialog.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String article = articleInputView.getText().toString();
				if (article.length() > 0) {
					// The file name gets underscores while the order keeps the article as typed:
					// "AB 12" is saved as "AB_12" and listed as "AB 12".
					SaveDraw saveArticle = new SaveDraw(CreateEngravingPatternActivity.this, article.replace(" ", "_"), article, send);
					saveArticle.execute(new String[] {});
				}
			}
		});
		articleDialog.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		return articleDialog.create();
	}

	/**
	 * Clears the canvas and the text fields for the next article.
	 */
	private void resetAll() {
		// Font, colour, size, angle and transparency stay as they are for the next article.
		mDrawView.resetAll();
		mDrawView.setText("");
		mDrawView.disableDragMode();
		mDrawView.setAllowsetObject(false);
		mTextInputView.setText("");
		mCircleBox.setChecked(false);
	}

	private void sendOrder() {
		Intent sendOrderIntent = new Intent(this, SendOrderActivity.class);
		// The nested lists go as Serializable extras; these keys must match the ones
		// SendOrderActivity reads.
		sendOrderIntent.putExtra("ORDER_TEXT_LIST", mOrderTextList);
		sendOrderIntent.putExtra("ORDER_TEXT_SIZE_LIST", mOrderTextSizeList);
		sendOrderIntent.putExtra("ORDER_TEXT_FONT_LIST", mOrderTextFontList);
		sendOrderIntent.putExtra("ORDER_TEXT_COLOR_LIST", mOrderTextColorList);
		sendOrderIntent.putExtra("ORDER_RESOURCE_LIST", mOrderResourceList);
		sendOrderIntent.putStringArrayListExtra("ORDER_TEXT_ARTICLE_LIST", mArticleList);
		startActivity(sendOrderIntent);
		// The order has been handed over; sending it again from here would repeat its articles.
		finish();
	}

	private Dialog getNoConsignerAndAdresseeWarningDialog() {
		AlertDialog.Builder noDataBuilder = new AlertDialog.Builder(this);
		noDataBuilder.setMessage(R.string.no_consigner_and_addressee_before_drawing_available_warning);
		noDataBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent startContactActivity = new Intent(CreateEngravingPatternActivity.this, ContactActivity.class);
				startActivity(startContactActivity);
			}
		});
		noDataBuilder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return noDataBuilder.create();
	}

	private Dialog getEndOrderWarningDialog() {
		AlertDialog.Builder endDialogBuilder = new AlertDialog.Builder(this);
		endDialogBuilder.setTitle(R.string.end_activity_warning_dialog_title);
		endDialogBuilder.setMessage(R.string.end_order_activity_warning_message);
		endDialogBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CreateEngravingPatternActivity.this.finish();
			}
		});
		endDialogBuilder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return endDialogBuilder.create();
	}

	@Override
	public void onBackPressed() {
		// The order lists live only in this activity, so leaving asks for confirmation first.
		getEndOrderWarningDialog().show();
	}

	@Override
	protected void onDestroy() {
		if (mDrawView != null) {
			// The view is released before super.onDestroy, and the field is cleared so later code
			// sees no view.
			mDrawView.onDestroyDrawView();
			mDrawView = null;
		}
		super.onDestroy();
	}

	/**
	 * Creates the canvas on the photo at the given path, replacing an existing one.
	 */
	private class SetDrawViewTask extends AsyncTask<String, Void, String> {

		private ProgressDialog pd;
		private Context mContext;
		private String photoPath;
		private int[] scaledSizeValues;

		public SetDrawViewTask(Context ctx, String path, int[] scaleDimensions) {
			mContext = ctx;
			photoPath = path;
			scaledSizeValues = scaleDimensions;
		}

		@Override
		protected String doInBackground(String... params) {
			// No background work is done; the view is built in onPostExecute on the main thread.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is closed first, so it also closes when building fails.
			pd.dismiss();
			try {
				if (mDrawView != null) {
					// An old view is removed from the container and released before its
					// replacement is built.
					mPhotoContainer.removeView(mDrawView);
					mDrawView.onDestroyDrawView();
				}
				// Arguments are the path, the prescale size and fit percent from
				// getScaleDimensions, and the container size; this activity is passed both as
				// context and as the last argument.
				mDrawView = new DrawView(CreateEngravingPatternActivity.this, photoPath, scaledSizeValues[0],
						scaledSizeValues[1], containerWidth, containerHeight, true, CreateEngravingPatternActivity.this);
				// DrawView draws the photo at its full size until told the scale at which it fits.
				mDrawView.setScaleFactor(Math.max(1, scaledSizeValues[1]));

				/* The settings of this screen go to the new view */
				mDrawView.setFont(mFontArray[mFontSpinner.getSelectedItemPosition()]);
				mDrawView.setTextColor(mTextColor);
				setTextSize(readValue(mTextSizeView));
				setTextRotation(readValue(mAngleView));
				setArc();
				setTransparence();

				// The view is added only once it is configured.
				mPhotoContainer.addView(mDrawView);
				mDrawView.requestFocus();
			} catch (Exception ex) {
				Toast.makeText(CreateEngravingPatternActivity.this, R.string.override_not_possible, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(mContext);
			pd.setTitle(mContext.getString(R.string.load_scaled_image_to_view_title));
			pd.setMessage(mContext.getString(R.string.progress_dialog_wait_message));
			pd.show();
			super.onPreExecute();
		}
	}

	/**
	 * Saves the canvas under a file name. With an article, it also saves a PNG per text and adds
	 * the article to the order; afterwards the canvas is cleared, or the order is sent.
	 */
	private class SaveDraw extends AsyncTask<String, Void, String> {

		private ProgressDialog pd;
		private Context ctx;
		private String fileName;
		private String article;
		private boolean send;
		/**
		 * resultInfo stays empty when there is no view, and onPostExecute then only closes the
		 * progress dialog.
		 */
		private String resultInfo = "";

		public SaveDraw(Context cntex, String name, String articleNumber, boolean sendOrder) {
			ctx = cntex;
			fileName = name;
			article = articleNumber;
			send = sendOrder;
		}

		@Override
		protected String doInBackground(String... params) {
			if (mDrawView != null) {
				try {
					// Edit mode is turned off before the canvas is saved.
					mDrawView.disableEditMode();
					if (article == null) {
						// A plain save goes to the SAVE_FOLDER folder; an article uses its name as
						// both file name and folder.
						mDrawView.saveCanvas(fileName, SAVE_FOLDER);
					} else {
						mDrawView.saveCanvas(fileName, fileName);
						mDrawView.saveTextExtra(fileName, fileName);

						// DrawView hands out some of its live lists, so the order keeps copies.
						ArrayList<String> texts = new ArrayList<String>(mDrawView.getTextList());
						ArrayList<String> sizes = new ArrayList<String>(mDrawView.getTextSizeList());
						ArrayList<String> fonts = new ArrayList<String>(mDrawView.getTextFontList());
						ArrayList<String> colors = new ArrayList<String>(mDrawView.getTextColorList());
						// The copies are added only after every DrawView call has succeeded, so a
						// failure adds nothing and the lists stay aligned.
						ArrayList<String> resources = new ArrayList<String>(mDrawView.getTransferUriList());
						mOrderTextList.add(texts);
						mOrderTextSizeList.add(sizes);
						mOrderTextFontList.add(fonts);
						mOrderTextColorList.add(colors);
						mOrderResourceList.add(resources);
						mArticleList.add(article);
					}
					resultInfo = "OK";
				} catch (Exception ex) {
					resultInfo = "NOK";
				}
			}
			return resultInfo;
		}

		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			// NOK shows a toast; OK with an article sends the order or clears the canvas; OK
			// without one needs nothing more.
			if (resultInfo.equals("NOK")) {
				Toast.makeText(CreateEngravingPatternActivity.this, R.string.save_not_possible, Toast.LENGTH_LONG).show();
			} else if (resultInfo.equals("OK") && article != null) {
				// sendOrder finishes this activity, so resetAll runs only when more articles will
				// follow.
				if (send) sendOrder();
				else resetAll();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is shown on the main thread before doInBackground starts.
			pd = new ProgressDialog(ctx);
			pd.setTitle(ctx.getString(R.string.engraving_helper_save_dialog_title));
			pd.setMessage(ctx.getString(R.string.progress_dialog_wait_message));
			pd.show();
			super.onPreExecute();
		}
	}
}
