/*
 * Shows a photo in an EditPicView, lets the user tune it with value fields and plus/minus buttons,
 * switch picture modes, crop, rotate and resize it, and saves the result under a name the user
 * types. onCreate reads the photo path from the PHOTO_URI extra and decodes the photo, shrinking
 * it first when it does not fit the container. SetImageToView then builds the drawing view on the
 * UI thread. Every control forwards its value to that view and does nothing while mEditPicView is
 * null. A long press on a plus or minus button sets a flag that ValueUpdater reads every 100 ms
 * until the touch listener clears it. A new background goes through the image picker, then
 * CapturePicActivity for cropping, then changeBackground.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.ixvavan.capturephotolite.CapturePicActivity;
import de.ixvavan.customcomponentslite.CustomBitmap;
import de.ixvavan.drawviewlite.EditPicView;

import java.net.URI;

/**
 * Edit Photo Activity
 * 
 * Holds the drawing view and handles the editation of the photo preview 
 * and the creation of the drawing. 
 *
 */
public class EditPhotoActivity extends Activity {

	
	/* Photo modi */
	private final int PIC_MODUS_STANDARD = 1;
	/**
	 * Mode constants 1 to 7. They are compared against the spinner position held in PIC_MODUS, so
	 * spinner position N selects the constant with value N, and position 0 matches none of them.
	 */
	private final int PIC_MODUS_THRESHOLD = 2;
	private final int PIC_MODUS_NEGATIVE = 3;
	private final int PIC_MODUS_GHOST = 4;
	private final int PIC_MODUS_SEPIA = 5;
	private final int PIC_MODUS_DEPTH = 6;
	private final int PIC_MODUS_METAL = 7;
	private final int PIC_MODUS_TEST = 8;
	/**
	 * Holds the spinner position last passed to onItemSelected. It is also the value handed to
	 * EditPicView.setModus, and it starts at 1 until the first selection arrives.
	 */
	private int PIC_MODUS = PIC_MODUS_STANDARD;

	/* Action identifiers */
	private int SELECT_BACKGROUND = 2;
	/**
	 * SELECT_BACKGROUND (2) and BG_CROPPING (3) are request codes. onActivityResult uses them to
	 * tell the image-picker result from the cropper result, and the picker result is what starts
	 * the cropper.
	 */
	private int BG_CROPPING = 3;


	
	/* Views and layouts */
	private LinearLayout mEditPhotoContainer;
	/**
	 * The widgets are looked up in init(). setListeners() dereferences every one of them, so it
	 * must run after init() and after setContentView.
	 */
	private Button mBrightnessPlusButton;
	private Button mBrightnessMinusButton;
	private EditText mBrightnessInputView;
	private Button mContrastPlusButton;
	private Button mContrastMinusButton;
	private EditText mContrastInputView;
	private Button mSaturationPlusButton;
	private Button mSaturationMinusButton;
	private EditText mSaturationInputView;
	private Button mThresholdPlusButton;
	private Button mThresholdMinusButton;
	private EditText mThresholdInputView;
	private Button mRedPlusButton;
	private Button mRedMinusButton;
	private EditText mRedInputView;
	private Button mGreenPlusButton;
	private Button mGreenMinusButton;
	private EditText mGreenInputView;
	private Button mBluePlusButton;
	private Button mBlueMinusButton;
	private EditText mBlueInputView;
	private Button mRotateRightButton;
	private Button mRotateLeftButton;
	private Button mResizePlusButton;
	private Button mResizeMinusButton;
	private Button mSaveButton;
	private Button mRebuildButton;
	private Button mLoadButton;
	private Spinner mModusSpinner;
	private ArrayAdapter<String> mModusAdapter;
	private String[] mModusArray;
	private CheckBox mCutBox;
	private Button mCutOutButton;
	private LinearLayout mCropViewContainer;
	private LinearLayout mAdjustValuesContainer;
	private LinearLayout mThresholdViewContainer;
	private LinearLayout mResizeAndPositionViewContainer;
	
	/* photo view */
	private EditPicView mEditPicView;
	
	/* Device related values */
	
	private int maxPhotoSize = 0;
	
	/* Photo */
	private Bitmap mBitmap = null;					// the given photo set as background
	/**
	 * Path component of the photo URI. It is used for both the bounds-only decode and the full
	 * decode, and changeBackground overwrites it with the cropped file's path.
	 */
	private String realPath = "";					// the real path of the background photo
	
	/* Handles and repeatable button methods */
	private boolean setContrastPlus = false;
	/**
	 * Each flag is true only while its button is held after a long press. ValueUpdater repeats
	 * that button's step every 100 ms while the flag stays set, and the button's touch listener
	 * clears it on ACTION_UP or ACTION_CANCEL, which ends the chain.
	 */
	private boolean setContrastMinus = false;
	private boolean setBrightnessPlus = false;
	private boolean setBrightnessMinus = false;
	private boolean setSaturationPlus = false;
	private boolean setSaturationMinus = false;
	private boolean setThresholdPlus = false;
	private boolean setThresholdMinus = false;
	private boolean resizeBitmapPlus = false;
	private boolean resizeBitmapMinus = false;
	private boolean setRedPlus = false;
	private boolean setRedMinus = false;
	private boolean setGreenPlus = false;
	private boolean setGreenMinus = false;
	private boolean setBluePlus = false;
	private boolean setBlueMinus = false;
	/**
	 * Created during field initialisation on the thread that constructs the activity, the main
	 * thread. The ValueUpdater runnables posted to it therefore run on the UI thread and may touch
	 * views directly.
	 */
	private Handler mPicSizeHandler = new Handler();
	
	
	
	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		EditPhotoActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to be called before setContentView. The platform rejects a
		// feature request once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		/* Get the display metrics */
		@SuppressWarnings("deprecation")
		Display display = getWindowManager().getDefaultDisplay();
		int displayWidth = display.getWidth();
        // 20 pixels are taken off the reported height. On an 800x480 display this gives
        // displayHeight 460 and, further down, a container of 600x460 (800 * 0.75 = 600).
        int displayHeight = display.getHeight()-20;
		
        /* Set the view */
        setContentView(R.layout.edit_photo_activity_layout);
        
        /* Init ads */
        AdView adview = (AdView)findViewById(R.id.edit_photo_adview);
    	// Loads a banner into the ad view declared in the layout. The layout must already be set
    	// for findViewById to return it.
    	AdRequest adRequest = new AdRequest();    	
    	adview.loadAd(adRequest);
        
    	/* Init the views */
    	init();
    	
    	/* Set listeners */
    	setListeners();
    	
    	
    	/* Get the sizes for the main container */
    	int containerWidth = (int)(displayWidth*0.75);
    	// The photo area uses 75% of the display width and the reduced display height. These two
    	// values drive both the prescale decision below and the EditPicView size.
    	int containerHeight = displayHeight;
    	
    	
		/* Get the handed over Bundle*/
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The starting activity must supply the photo location as the PHOTO_URI string extra.
		String uriString = extras.getString("PHOTO_URI");
		
		URI uri = URI.create(uriString);
		realPath = uri.getPath();

		
		/* Read only the bounds of the photo */
		BitmapFactory.Options o = new BitmapFactory.Options();
	    // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
	    // outHeight. This makes it cheap to learn the size of a large photo before deciding how to
	    // load it.
	    o.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(realPath, o);
		
		
		/* get the original picture sizes */
		final int picWidth = o.outWidth;
		final int picHeight = o.outHeight;
		
		// Element 0 of the returned array is passed to the CustomBitmap constructor for
		// prescaling. Element 1 is passed as the scale factor of the drawing view.
		int[] scaledSizeValues = CustomBitmap.getScaleDimensions(containerWidth, containerHeight, picWidth, picHeight);
		
		
		/* Retrieve the bitmap */
		try{
			
			// A photo smaller than the container in both dimensions is decoded at full size.
			// Example: 400x300 in a 600x460 container loads directly, while 3264x2448 goes through
			// CustomBitmap.
			if(picWidth < containerWidth && picHeight < containerHeight){
				
				mBitmap = BitmapFactory.decodeFile(realPath);
				
			}else{
				
				CustomBitmap prescaleBitmap = new CustomBitmap(realPath, scaledSizeValues[0]);
				mBitmap = prescaleBitmap.getPrescaledBitmap();
				
			}
		}catch(Exception ex){
			
			// On failure mBitmap stays null, so the check below skips creating the drawing view
			// and the screen shows no photo.
			Toast.makeText(this, R.string.no_resize_possible_warning, Toast.LENGTH_LONG).show();
		}
		
		
		if(mBitmap != null){
			
			/* Set the bitmap after the photo was prescaled */
			SetImageToView setPrescaledImageToView = new SetImageToView(EditPhotoActivity.this, 
					scaledSizeValues[1],
					containerWidth, 
					containerHeight,
					false); 
			
			// The task shows a progress dialog and adds the view in onPostExecute. The save button
			// is disabled right after this and is only enabled once the spinner reports a position
			// other than 0.
			setPrescaledImageToView.execute(new String[] {});
			
		}
		
		/* Disable the save button */
		mSaveButton.setEnabled(false);
		
	}
	
	
	/**
	 * Inits the views.
	 */
	private void init(){

        // Binds each field to its layout view by id. A missing id leaves the field null and fails
        // later in setListeners.
        mEditPhotoContainer= (LinearLayout)findViewById(R.id.main_edit_image_container);
        mBrightnessPlusButton = (Button)findViewById(R.id.edit_image_brightness_plus_button);
        mBrightnessMinusButton = (Button)findViewById(R.id.edit_image_brightness_minus_button);
        mBrightnessInputView = (EditText)findViewById(R.id.edit_image_brightness_input_view);
        mContrastPlusButton = (Button)findViewById(R.id.edit_image_contrast_plus_button);
        mContrastMinusButton = (Button)findViewById(R.id.edit_image_contrast_minus_button);
        mContrastInputView = (EditText)findViewById(R.id.edit_image_contrast_input_view);
        mSaturationPlusButton = (Button)findViewById(R.id.edit_image_saturation_plus_button);
        mSaturationMinusButton = (Button)findViewById(R.id.edit_image_saturation_minus_button);
        mSaturationInputView = (EditText)findViewById(R.id.edit_image_saturation_input_view);
        mThresholdPlusButton = (Button)findViewById(R.id.edit_image_threshold_plus_button);
        mThresholdMinusButton = (Button)findViewById(R.id.edit_image_threshold_minus_button);
        mThresholdInputView = (EditText)findViewById(R.id.edit_image_threshold_input_view);
        mRedPlusButton = (Button)findViewById(R.id.edit_image_red_plus_button);
		mRedMinusButton = (Button)findViewById(R.id.edit_image_red_minus_button);
		mRedInputView = (EditText)findViewById(R.id.edit_image_red_input_view);
		mGreenPlusButton = (Button)findViewById(R.id.edit_image_green_plus_button);
		mGreenMinusButton = (Button)findViewById(R.id.edit_image_green_minus_button);
		mGreenInputView = (EditText)findViewById(R.id.edit_image_green_input_view);
		mBluePlusButton = (Button)findViewById(R.id.edit_image_blue_plus_button);
		mBlueMinusButton = (Button)findViewById(R.id.edit_image_blue_minus_button);
		mBlueInputView = (EditText)findViewById(R.id.edit_image_blue_input_view);
        mRotateRightButton = (Button)findViewById(R.id.edit_image_rotate_bg_right);
        mRotateLeftButton = (Button)findViewById(R.id.edit_image_rotate_bg_left);
        mResizePlusButton = (Button)findViewById(R.id.edit_image_resize_bitmap_plus_button);
        mResizeMinusButton = (Button)findViewById(R.id.edit_image_resize_bitmap_minus_button);
        mSaveButton = (Button)findViewById(R.id.edit_image_save_canvas_button);
        mRebuildButton = (Button)findViewById(R.id.edit_image_rebuild_button);
        mLoadButton = (Button)findViewById(R.id.edit_image_load_canvas_button);
        mModusSpinner = (Spinner)findViewById(R.id.edit_image_modus_spinner);
        mModusArray = this.getResources().getStringArray(R.array.edit_image_modus_array);
        // The adapter draws both the closed spinner and its drop-down rows from mModusArray.
        // Spinner positions are therefore indexes into that string array.
        mModusSpinner.setAdapter(new EditImageModusAdapter(this, R.layout.edit_image_spinner_item, mModusArray));
        mCutBox = (CheckBox)findViewById(R.id.edit_image_cut_box);
        mCutOutButton = (Button)findViewById(R.id.edit_image_cut_out_button);
        mCropViewContainer = (LinearLayout)findViewById(R.id.edit_image_crop_image_container);
        mAdjustValuesContainer = (LinearLayout)findViewById(R.id.edit_image_adjust_values_container);
        mThresholdViewContainer = (LinearLayout)findViewById(R.id.edit_image_threshold_view_container);
        mResizeAndPositionViewContainer = (LinearLayout)findViewById(R.id.edit_image_position_and_size_view_container);
        
	}
	
	
	/**
	 * Sets the listeners for these views.
	 */
	private void setListeners(){
		
		/* Value selectors */
		mBrightnessPlusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				// A short tap changes brightness by one step. The text field and the view are
				// updated together in incrementBrightness.
				incrementBrightness();
			}
		});
		
		mBrightnessPlusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				// Starts the repeat: the flag keeps ValueUpdater re-posting itself every 100 ms
				// until the touch listener clears it.
				setBrightnessPlus = true;
				mPicSizeHandler.post(new ValueUpdater());
				// Returning false leaves the long press unconsumed, so the platform still delivers
				// the normal click on release, which adds one more step.
				return false;
			}
		});
		
		
		/* Stops the repeated update when the touch is released or cancelled. */
		mBrightnessPlusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				// Clearing the flag on release or cancel makes the next ValueUpdater run skip this
				// button and post no follow-up, which ends the repeat.
				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(setBrightnessPlus) setBrightnessPlus = false;

				}

				// Returning false keeps the button's own touch handling running, including its
				// pressed state, click and long-click detection.
				return false;
			}

		});
		
		
		mBrightnessMinusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				decrementBrightness();
			}
		});
		
		mBrightnessMinusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				// Same repeat scheme as the plus button, stepping downwards through
				// decrementBrightness.
				setBrightnessMinus = true;
				mPicSizeHandler.post(new ValueUpdater());
				return false;
			}
		});
		
		mBrightnessMinusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(setBrightnessMinus) setBrightnessMinus = false;

				}

				return false;
			}

		});
		
		
		mBrightnessInputView.setOnEditorActionListener(new OnEditorActionListener(){
			
			// Runs when the keyboard action key is pressed in the brightness field. Input typed
			// before the drawing view exists is ignored here.
			public boolean onEditorAction(TextView textView, int arg1, KeyEvent keyEvent) {
				
				if(mEditPicView != null){
					
					String inputString = mBrightnessInputView.getText().toString();
					
					// An empty field, or one with only "-" or ".", which are no numbers, counts as 0
					// and is written back so the text matches the value applied.
					if(inputString.matches("-?\\.?")){
						
						inputString = "0";
						mBrightnessInputView.setText("0");
						
					}
					
					// Apart from the four cases turned into "0" above, the text goes straight to
					// Float.parseFloat.
					float value = Float.parseFloat(inputString);
					
					// Brightness is clamped to [-255, 255] and the clamped value is written back.
					// Example: typing 300 applies 255 and the field then shows "255.0".
					if(value > 255) {
						value = 255;
						mBrightnessInputView.setText(""+value);
					}
					
					if(value < -255) {
						value = -255;
						mBrightnessInputView.setText(""+value);
					}
					
					// The view receives the clamped value, so the text field and the applied
					// brightness match.
					mEditPicView.setBrightness(value);

				}
				// Returning false does not consume the editor action, so the keyboard's default
				// handling for the action key still happens.
				return false;
			}
		});
		
		/* Contrast settings */
		mContrastPlusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				incrementContrast();
			}
		});
		
		mContrastPlusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				// Contrast uses the same tap, long-press and release pattern as brightness, with
				// contrast flags and steps.
				setContrastPlus = true;
				mPicSizeHandler.post(new ValueUpdater());
				return false;
			}
		});
		
		mContrastPlusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(setContrastPlus) setContrastPlus = false;

				}

				return false;
			}

		});
		
		mContrastMinusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				decrementContrast();
			}
		});
		
		mContrastMinusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				setContrastMinus = true;
				mPicSizeHandler.post(new ValueUpdater());
				return false;
			}
		});
		
		mContrastMinusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(setContrastMinus) setContrastMinus = false;

				}

				return false;
			}

		});
		
		mContrastInputView.setOnEditorActionListener(new OnEditorActionListener(){
			
			public boolean onEditorAction(TextView textView, int arg1, KeyEvent keyEvent) {
				
				if(mEditPicView != null){
					
					String inputString = mContrastInputView.getText().toString();
					
					// As for brightness, an empty field or one holding only "-" or "." counts as 0
					// and is written back.
					if(inputString.matches("-?\\.?")){
						
						inputString = "0";
						mContrastInputView.setText("0");
						
					}
					float value = Float.parseFloat(inputString);
					
					// Contrast shares the [-255, 255] range of brightness and saturation.
					if(value > 255) {
						value = 255;
						mContrastInputView.setText(""+value);
					}
					
					if(value < -255) {
						value = -255;
						mContrastInputView.setText(""+value);
					}
					
					mEditPicView.setContrast(value);

				}
				return false;
			}
		});
        
        /* Saturation settings */
		mSaturationPlusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				incrementSaturation();
			}
		});
		
		mSaturationPlusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				// Saturation buttons repeat through the same ValueUpdater scheme as the other
				// value buttons.
				setSaturationPlus = true;
				mPicSizeHandler.post(new ValueUpdater());
				return false;
			}
		});
		
		mSaturationPlusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(setSaturationPlus) setSaturationPlus = false;

				}

				return false;
			}

		});
		
		mSaturationMinusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				decrementSaturation();
			}
		});
		
		mSaturationMinusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				setSaturationMinus = true;
				mPicSizeHandler.post(new ValueUpdater());
				return false;
			}
		});
		
		mSaturationMinusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(setSaturationMinus) setSaturationMinus = false;

				}

				return false;
			}

		});
		
		
		mSaturationInputView.setOnEditorActionListener(new OnEditorActionListener(){
			
			public boolean onEditorAction(TextView textView, int arg1, KeyEvent keyEvent) {
				
				if(mEditPicView != null){
					
					String inputString = mSaturationInputView.getText().toString();
					
					if(inputString.matches("-?\\.?")){
						
						inputString = "0";
						mSaturationInputView.setText("0");
						
					}
					float value = Float.parseFloat(inputString);
					
					// Saturation is clamped to [-255, 255], the same range its step methods use.
					if(value > 255) {
						value = 255;
						mSaturationInputView.setText(""+value);
					}
					
					if(value < -255) {
						value = -255;
						mSaturationInputView.setText(""+value);
					}
					
					mEditPicView.setSaturation(value);

				}
				return false;
			}
		});
		
        
        /* Threshold settings*/
		mThresholdPlusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				incrementThreshold();
			}
		});
		
		mThresholdPlusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				// Threshold buttons follow the same long-press repeat as the other value buttons.
				setThresholdPlus = true;
				mPicSizeHandler.post(new ValueUpdater());
				return false;
			}
		});
		
		mThresholdPlusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(setThresholdPlus) setThresholdPlus = false;

				}

				return false;
			}

		});
		
		mThresholdMinusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				decrementThreshold();
			}
		});
		
		mThresholdMinusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				setThresholdMinus = true;
				mPicSizeHandler.post(new ValueUpdater());
				return false;
			}
		});
		
		mThresholdMinusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(setThresholdMinus) setThresholdMinus = false;

				}

				return false;
			}

		});
		
		mThresholdInputView.setOnEditorActionListener(new OnEditorActionListener(){
			
			public boolean onEditorAction(TextView textView, int arg1, KeyEvent keyEvent) {
				
				if(mEditPicView != null){
					
					String inputString = mThresholdInputView.getText().toString();
					
					if(inputString.matches("-?\\.?")){
						
						inputString = "0";
						mThresholdInputView.setText("0");
						
					}
					float value = Float.parseFloat(inputString);
					
					if(value > 255) {
						value = 255;
						mThresholdInputView.setText(""+value);
					}
					
					// Unlike brightness, contrast and saturation, the threshold has a lower bound
					// of 0, so the range is [0, 255]. Typing -5 applies 0 and shows "0.0".
					if(value < 0) {
						value = 0;
						mThresholdInputView.setText(""+value);
					}
					
					mEditPicView.setThreshold(value);

				}
				return false;
			}
		});

		
		/* Red settings */
		mRedPlusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				incrementRed();
			}
		});
		
		mRedPlusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				// The red channel buttons use the same tap, long-press and release scheme.
				setRedPlus = true;
				mPicSizeHandler.post(new ValueUpdater());
				return false;
			}
		});
		
		mRedPlusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(setRedPlus) setRedPlus = false;

				}

				return false;
			}

		});
		
		mRedMinusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				decrementRed();
			}
		});
		
		mRedMinusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				setRedMinus = true;
				mPicSizeHandler.post(new ValueUpdater());
				return false;
			}
		});
		
		mRedMinusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(setRedMinus) setRedMinus = false;

				}

				return false;
			}

		});
		
		mRedInputView.setOnEditorActionListener(new OnEditorActionListener(){
			
			public boolean onEditorAction(TextView textView, int arg1, KeyEvent keyEvent) {
				
				if(mEditPicView != null){
					
					String inputString = mRedInputView.getText().toString();
					
					if(inputString.matches("-?\\.?")){
						
						inputString = "0";
						mRedInputView.setText("0");
						
					}
					float value = Float.parseFloat(inputString);
					
					if(value > 255) {
						value = 255;
						mRedInputView.setText(""+value);
					}
					
					// The colour channels red, green and blue are clamped to [0, 255], matching
					// their step methods.
					if(value < 0) {
						value = 0;
						mRedInputView.setText(""+value);
					}
					
					mEditPicView.setRed(value);

				}
				return false;
			}
		});
		
		/* Green settings */
		mGreenPlusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				incrementGreen();
			}
		});
		
		mGreenPlusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				setGreenPlus = true;
				mPicSizeHandler.post(new ValueUpdater());
				return false;
			}
		});
		
		mGreenPlusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(setGreenPlus) setGreenPlus = false;

				}

				return false;
			}

		});
		
		mGreenMinusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				decrementGreen();
			}
		});
		
		mGreenMinusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				setGreenMinus = true;
				mPicSizeHandler.post(new ValueUpdater());
				return false;
			}
		});
		
		mGreenMinusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(setGreenMinus) setGreenMinus = false;

				}

				return false;
			}

		});
		
		mGreenInputView.setOnEditorActionListener(new OnEditorActionListener(){
			
			public boolean onEditorAction(TextView textView, int arg1, KeyEvent keyEvent) {
				
				if(mEditPicView != null){
					
					String inputString = mGreenInputView.getText().toString();
					
					if(inputString.matches("-?\\.?")){
						
						inputString = "0";
						mGreenInputView.setText("0");
						
					}
					float value = Float.parseFloat(inputString);
					
					if(value > 255) {
						value = 255;
						mGreenInputView.setText(""+value);
					}
					
					if(value < 0) {
						// Green shares the [0, 255] range of the other colour channels.
						value = 0;
						mGreenInputView.setText(""+value);
					}
					
					mEditPicView.setGreen(value);

				}
				return false;
			}
		});
		
		/* Blue settings */
		mBluePlusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				incrementBlue();
			}
		});
		
		mBluePlusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				setBluePlus = true;
				mPicSizeHandler.post(new ValueUpdater());
				return false;
			}
		});
		
		mBluePlusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(setBluePlus) setBluePlus = false;

				}

				return false;
			}

		});
		
		mBlueMinusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				decrementBlue();
			}
		});
		
		mBlueMinusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				setBlueMinus = true;
				mPicSizeHandler.post(new ValueUpdater());
				return false;
			}
		});
		
		mBlueMinusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(setBlueMinus) setBlueMinus = false;

				}

				return false;
			}

		});
		
		mBlueInputView.setOnEditorActionListener(new OnEditorActionListener(){
			
			public boolean onEditorAction(TextView textView, int arg1, KeyEvent keyEvent) {
				
				if(mEditPicView != null){
					
					String inputString = mBlueInputView.getText().toString();
					
					if(inputString.matches("-?\\.?")){
						
						inputString = "0";
						mBlueInputView.setText("0");
						
					}
					float value = Float.parseFloat(inputString);
					
					if(value > 255) {
						value = 255;
						mBlueInputView.setText(""+value);
					}
					
					if(value < 0) {
						// Blue shares the [0, 255] range of the other colour channels.
						value = 0;
						mBlueInputView.setText(""+value);
					}
					
					mEditPicView.setBlue(value);

				}
				return false;
			}
		});
		
        /* Bitmap rotation */
        mRotateRightButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				// Rotation is handled entirely by the drawing view, and the tap is ignored until
				// that view exists.
				if(mEditPicView != null) mEditPicView.rotateBgRight();
			}
		});
		
        mRotateLeftButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				if(mEditPicView != null) mEditPicView.rotateBgLeft();
			}
		});
        
        /* Size plus button */
        mResizePlusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				// A tap grows the photo by one scale step, subject to the size check in
				// incrementBitmapSize.
				incrementBitmapSize();
			}
		});
		
        mResizePlusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				// Holding the button keeps growing the photo through ValueUpdater until release.
				resizeBitmapPlus = true;
				mPicSizeHandler.post(new ValueUpdater());
				return false;
			}
		});
		
        mResizePlusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(resizeBitmapPlus) resizeBitmapPlus = false;

				}

				return false;
			}

		});
        
        /* Size minus button */
        mResizeMinusButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View view) {
				decrementBitmapSize();
			}
		});
		
        mResizeMinusButton.setOnLongClickListener(new OnLongClickListener(){
			
			public boolean onLongClick(View arg0) {
				// Holding the minus button keeps shrinking the photo every 100 ms until release.
				resizeBitmapMinus = true;
				mPicSizeHandler.post(new ValueUpdater());
				return false;
			}
		});
		
        mResizeMinusButton.setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View view, MotionEvent motionEvent) {

				if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){

					if(resizeBitmapMinus) resizeBitmapMinus = false;

				}

				return false;
			}

		});
		
		/* save the draw canvas */
		mSaveButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View arg0) {
				
				
				/* open save dialog */
				Dialog dialog = getSaveDrawDialog();
				// The dialog asks for a file name. SaveDraw runs only after it is confirmed with a
				// non-empty name.
				dialog.show();
				
			}
		});
		
		
		/* Modus select */
		mModusSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> adapterView, View view, int item, long id) {

				// The raw spinner position is stored and passed on as the mode. Example: position
				// 3 reaches the PIC_MODUS_GHOST case in enableModusSpecifiedViews.
				PIC_MODUS = item;
				
				// If this fires before SetImageToView has created the view, only PIC_MODUS is
				// stored. Nothing is forwarded, and the save button stays disabled.
				if(mEditPicView  != null){

					mEditPicView.setModus(PIC_MODUS);
					
					// Shows or hides the crop, adjust, threshold and resize panels to match the
					// chosen mode.
					enableModusSpecifiedViews(PIC_MODUS);
					
					// Saving is only possible once a position other than 0 is selected.
					if(PIC_MODUS == 0) mSaveButton.setEnabled(false);
					else mSaveButton.setEnabled(true);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
		
		
		/* Enable cropping checkbox */
		mCutBox.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

				if(mEditPicView != null){

					// The checkbox state is copied to the drawing view, which decides whether
					// cutting is allowed.
					if(arg1) mEditPicView.setAllowCut(true);
					else mEditPicView.setAllowCut(false);

				}
				
			}
			
		});
		
		
		/* Cut out button */
		mCutOutButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View arg0) {
				
				if(mEditPicView != null){
					
					try{
					
						// The cut itself is done inside the drawing view. Any exception it throws
						// is turned into a toast and the activity carries on.
						mEditPicView.getCutBitMap();
						
					}catch(Exception ex){
						
						Toast.makeText(EditPhotoActivity.this, R.string.no_cut_possible, Toast.LENGTH_LONG).show();
					}
					
				}	
			}
		});
		
		
		/* Rebuild button */
		mRebuildButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View arg0) {
				// Rebuilding is delegated to the drawing view.
				if(mEditPicView != null) mEditPicView.rebuild();
			}
		});
		
		
		/* Load / change background image */
		mLoadButton.setOnClickListener(new OnClickListener(){
			
			public void onClick(View arg0) {
				
				// Asks for an image from the external media store. The chooser lets the user pick
				// which app serves the request.
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The result arrives in onActivityResult under SELECT_BACKGROUND, which then
				// starts cropping.
				startActivityForResult(Intent.createChooser(photoPickerIntent , "Select Picture"), SELECT_BACKGROUND);
				
			}
		});
		
	}
	
	
	/**
	 * Loads the cropped photo at the given path and sets it
	 * as new background of the main view.
	 * 
	 * @param path
	 */
	private void changeBackground(String path){
		
		/* Get the display metrics */
		@SuppressWarnings("deprecation")
		Display display = getWindowManager().getDefaultDisplay();
		int displayWidth = display.getWidth();
        // The container size is computed the same way as in onCreate, so the new background gets
        // the same area as the first photo.
        int displayHeight = display.getHeight()-20;
        
        /* Get the sizes for the main container */
    	int containerWidth = (int)(displayWidth*0.75);
    	int containerHeight = displayHeight;
    	
    	// path is the string from the cropper's IMAGE_CROPPED extra. It is parsed as a URI, and
    	// only its path part is kept in realPath.
    	URI uri = URI.create(path);
		realPath = uri.getPath();
    	
    	/* Read only the bounds of the photo */
		
		BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;

		// Bounds-only decode, as in onCreate, to choose between a direct and a prescaled load.
		BitmapFactory.decodeFile(realPath, o);
		
		
		/* get the original picture sizes */
		final int picWidth = o.outWidth;
		final int picHeight = o.outHeight;
		
		int[] scaledSizeValues = CustomBitmap.getScaleDimensions(containerWidth, containerHeight, picWidth, picHeight);
		
		
		/* Retrieve the bitmap */
		try{
			
			// Same rule as in onCreate: direct decode only when the photo is smaller than the
			// container in both dimensions.
			if(picWidth < containerWidth && picHeight < containerHeight){
				
				mBitmap = BitmapFactory.decodeFile(realPath);
				
			}else{
				
				CustomBitmap prescaleBitmap = new CustomBitmap(realPath, scaledSizeValues[0]);
				mBitmap = prescaleBitmap.getPrescaledBitmap();
				
			}
		}catch(Exception ex){
			
			// the old background stays as it is
			Toast.makeText(this, R.string.override_not_possible, Toast.LENGTH_LONG).show();
			return;
		}
		
		
		// mBitmap is only reached after a successful decode here. A null result leaves the current
		// view in place.
		if(mBitmap != null){
			
			/* Set the bitmap after the photo was prescaled */
			SetImageToView setPrescaledImageToView = new SetImageToView(EditPhotoActivity.this, 
					scaledSizeValues[1],
					containerWidth, 
					containerHeight,
					true); 
			
			// changeBG is true, so onPostExecute removes the existing EditPicView before adding
			// the new one, and the container never holds two views.
			setPrescaledImageToView.execute(new String[] {});
			
		}
	}
	
	
	/**
	 * The photo source values are updated when the source image Bitmap is retrieved,
	 * @param requestCode
	 * @param resultCode
	 * @param imageReturnedIntent
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

	    
	    
	    // Cancelled or failed results are ignored, so the current background stays.
	    if(resultCode == RESULT_OK){
	    
		    // Read before the request code is checked. Only the cropping branch uses it, and that
		    // branch guards against null.
		    Bundle extras = imageReturnedIntent.getExtras();
	    	
		    /* Getting a new background photo. */
		    if(requestCode == SELECT_BACKGROUND){
		    	
		    	if(imageReturnedIntent.getData() != null){
		    		
		            Uri selectedImage = imageReturnedIntent.getData();
		            // Asks the media store for the DATA column, which gives a file path for the
		            // picked content URI. The cropper is given that path.
		            String[] filePathColumn = {MediaStore.Images.Media.DATA};

		            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		            
		            // Only the first row of the query result is read.
		            cursor.moveToFirst();

		            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		            String filePath = cursor.getString(columnIndex);
		            // The cursor is closed as soon as the path has been read.
		            cursor.close();
		            
		            try{
		            	
			            Intent captureActivityIntent = new Intent(this, CapturePicActivity.class);
			            // IMAGE_TO_CROP_URI carries the source file and OPTION asks for crop only.
			            // The cropped result returns under BG_CROPPING.
			            captureActivityIntent.putExtra("IMAGE_TO_CROP_URI", filePath);
			            captureActivityIntent.putExtra("OPTION", "CROP_IMAGE_ONLY");
		            	startActivityForResult(captureActivityIntent, BG_CROPPING);
		            	
		            }catch(Exception ex){
		            	
		            	// If CapturePicActivity cannot be started, the user sees a toast and the
		            	// background is unchanged.
		            	Toast.makeText(this, R.string.option_not_possible, Toast.LENGTH_LONG).show();
		            	
		            }
		    	}
		    	
		    /* Bg has been taken and is now cropped. */	
		    }else if(requestCode == BG_CROPPING){
		    	
		    	// The cropper must return the cropped file location as the IMAGE_CROPPED extra.
		    	if(extras != null){
		    		
		    		String imagePath = extras.getString("IMAGE_CROPPED"); 
		    		changeBackground(imagePath);
		    		
		    	}
		    }
		}
    } 
	
	
	/**
	 * Increments the brightness.
	 */
	private void incrementBrightness(){
		
		// The field text is the source of the current value. Unparseable text, including an empty
		// field, leaves the value at 0, so the first tap on an empty field gives 1.0.
		String brightnessSize = mBrightnessInputView.getText().toString();
		float brightnessFloatSize = 0;
		try{
			
			brightnessFloatSize = Float.parseFloat(brightnessSize);

		}catch(Exception ex){}

		// Steps up by 1 below 255 and otherwise pins to 255. Example: "12.0" becomes 13.0, and
		// "300" becomes 255.0.
		if(brightnessFloatSize < 255){
			
			brightnessFloatSize = brightnessFloatSize+1;
			
		}else{
			
			brightnessFloatSize = 255;

		}
		
		// Float.toString writes the value back with a decimal part, such as "13.0", which the next
		// step parses again.
		brightnessSize = Float.toString(brightnessFloatSize);
		mBrightnessInputView.setText(brightnessSize);
		
		if(mEditPicView != null) mEditPicView.setBrightness(brightnessFloatSize);
	}
	
	
	/**
	 * Decrements the brightness.
	 */
	private void decrementBrightness(){
		
		String brightnessSize = mBrightnessInputView.getText().toString();
		float brightnessFloatSize = 0;
		try{
			
			brightnessFloatSize = Float.parseFloat(brightnessSize);

		}catch(Exception ex){}

		// Steps down by 1 above -255 and otherwise pins to -255. Example: "-255.0" stays -255.0.
		if(brightnessFloatSize > -255){
			
			brightnessFloatSize = brightnessFloatSize-1;
			
		}else{
			
			brightnessFloatSize = -255;
			
		}
		
		brightnessSize = Float.toString(brightnessFloatSize);
		mBrightnessInputView.setText(brightnessSize);
		
		if(mEditPicView != null) mEditPicView.setBrightness(brightnessFloatSize);
	}
	
	
	/**
	 * Increments the contrast.
	 */
	private void incrementContrast(){
		
		String contrastSize = mContrastInputView.getText().toString();
		float contrastFloatSize = 0;
		try{
			
			// Parsing follows the brightness steps: unparseable text counts as 0.
			contrastFloatSize = Float.parseFloat(contrastSize);

		}catch(Exception ex){}
		
		// Contrast steps up by 1 and is held at 255 once it reaches or passes it.
		if(contrastFloatSize < 255){
			
			contrastFloatSize = contrastFloatSize+1;
			
		}else{
			
			contrastFloatSize = 255;

		}
		
		contrastSize = Float.toString(contrastFloatSize);
		mContrastInputView.setText(contrastSize);
		
		if(mEditPicView != null) mEditPicView.setContrast(contrastFloatSize);
	}
	
	
	/**
	 * Decrements the contrast.
	 */
	private void decrementContrast(){
		
		String contrastSize = mContrastInputView.getText().toString();
		float contrastFloatSize = 0;
		try{
			
			contrastFloatSize = Float.parseFloat(contrastSize);

		}catch(Exception ex){}
		
		// Contrast steps down by 1 and is held at -255 at or below it.
		if(contrastFloatSize > -255){
			
			contrastFloatSize = contrastFloatSize-1;
			
		}else{
			
			contrastFloatSize = -255;

		}
		
		contrastSize = Float.toString(contrastFloatSize);
		mContrastInputView.setText(contrastSize);
		
		if(mEditPicView != null) mEditPicView.setContrast(contrastFloatSize);
	}
	
	
	
	
	
	/**
	 * Increments the saturation.
	 */
	private void incrementSaturation(){
		
		String saturationSize = mSaturationInputView.getText().toString();
		float saturationFloatSize = 0;
		try{
			
			saturationFloatSize = Float.parseFloat(saturationSize);

		}catch(Exception ex){}
		
		// Saturation steps up by 1 with an upper limit of 255.
		if(saturationFloatSize < 255){
			
			saturationFloatSize = saturationFloatSize+1;
			
		}else{
			
			saturationFloatSize = 255;

		}
		
		saturationSize = Float.toString(saturationFloatSize);
		mSaturationInputView.setText(saturationSize);
		
		if(mEditPicView != null) mEditPicView.setSaturation(saturationFloatSize);
	}
	
	

	/**
	 * Decrements the saturation.
	 */
	private void decrementSaturation(){
		
		String saturationSize = mSaturationInputView.getText().toString();
		float saturationFloatSize = 0;
		try{
			
			saturationFloatSize = Float.parseFloat(saturationSize);

		}catch(Exception ex){}
		
		// Saturation steps down by 1 with a lower limit of -255.
		if(saturationFloatSize > -255){
			
			saturationFloatSize = saturationFloatSize-1;
			
		}else{
			
			saturationFloatSize = -255;

		}
		
		saturationSize = Float.toString(saturationFloatSize);
		mSaturationInputView.setText(saturationSize);
		
		if(mEditPicView != null) mEditPicView.setSaturation(saturationFloatSize);
	}
	
	
	/**
	 * Increments the threshold.
	 */
	private void incrementThreshold(){
		
		String thresholdSize = mThresholdInputView.getText().toString();
		float thresholdFloatSize = 0;
		try{
			
			thresholdFloatSize = Float.parseFloat(thresholdSize);

		}catch(Exception ex){}
		
		// Threshold steps up by 1 with an upper limit of 255.
		if(thresholdFloatSize < 255){
			
			thresholdFloatSize = thresholdFloatSize+1;
			
		}else{
			
			thresholdFloatSize = 255;

		}
		
		thresholdSize = Float.toString(thresholdFloatSize);
		mThresholdInputView.setText(thresholdSize);
		
		if(mEditPicView != null) mEditPicView.setThreshold(thresholdFloatSize);
	}
	
	

	/**
	 * Decrements the threshold.
	 */
	private void decrementThreshold(){
		
		String thresholdSize = mThresholdInputView.getText().toString();
		float thresholdFloatSize = 0;
		try{
			
			thresholdFloatSize = Float.parseFloat(thresholdSize);

		}catch(Exception ex){}
		
		// Threshold stops at 0 instead of -255. Example: "0.0" stays 0.0 and "5.0" becomes 4.0.
		if(thresholdFloatSize > 0){
			
			thresholdFloatSize = thresholdFloatSize-1;
			
		}else{
			
			thresholdFloatSize = 0f;

		}
		
		thresholdSize = Float.toString(thresholdFloatSize);
		mThresholdInputView.setText(thresholdSize);
		
		if(mEditPicView != null) mEditPicView.setThreshold(thresholdFloatSize);
	}
	
	
	

	/**
	 * Increments the red.
	 */
	private void incrementRed(){
		
		String redSize = mRedInputView.getText().toString();
		float redFloatSize = 0;
		try{
			
			redFloatSize = Float.parseFloat(redSize);

		}catch(Exception ex){}
		
		// Red steps up by 1 with an upper limit of 255.
		if(redFloatSize < 255){
			
			redFloatSize = redFloatSize+1;
			
		}else{
			
			redFloatSize = 255;

		}
		
		redSize = Float.toString(redFloatSize);
		mRedInputView.setText(redSize);
		
		if(mEditPicView != null) mEditPicView.setRed(redFloatSize);
	}
	
	

	/**
	 * Decrements the red.
	 */
	private void decrementRed(){
		
		String redSize = mRedInputView.getText().toString();
		float redFloatSize = 0;
		try{
			
			redFloatSize = Float.parseFloat(redSize);

		}catch(Exception ex){}
		
		// Red, like green and blue, stops at 0 when stepping down.
		if(redFloatSize > 0){
			
			redFloatSize = redFloatSize-1;
			
		}else{
			
			redFloatSize = 0;

		}
		
		redSize = Float.toString(redFloatSize);
		mRedInputView.setText(redSize);
		
		if(mEditPicView != null) mEditPicView.setRed(redFloatSize);
	}
	
	
	/**
	 * Increments the green.
	 */
	private void incrementGreen(){
		
		String greenSize = mGreenInputView.getText().toString();
		float greenFloatSize = 0;
		try{
			
			greenFloatSize = Float.parseFloat(greenSize);

		}catch(Exception ex){}
		
		// Green steps up by 1 with an upper limit of 255.
		if(greenFloatSize < 255){
			
			greenFloatSize = greenFloatSize+1;
			
		}else{
			
			greenFloatSize = 255;

		}
		
		greenSize = Float.toString(greenFloatSize);
		mGreenInputView.setText(greenSize);
		
		if(mEditPicView != null) mEditPicView.setGreen(greenFloatSize);
	}
	
	

	/**
	 * Decrements the green.
	 */
	private void decrementGreen(){
		
		String greenSize = mGreenInputView.getText().toString();
		float greenFloatSize = 0;
		try{
			
			greenFloatSize = Float.parseFloat(greenSize);

		}catch(Exception ex){}
		
		// Green stops at 0 when stepping down.
		if(greenFloatSize > 0){
			
			greenFloatSize = greenFloatSize-1;
			
		}else{
			
			greenFloatSize = 0;

		}
		
		greenSize = Float.toString(greenFloatSize);
		mGreenInputView.setText(greenSize);
		
		if(mEditPicView != null) mEditPicView.setGreen(greenFloatSize);
	}
	
	
	/**
	 * Increments the blue.
	 */
	private void incrementBlue(){
		
		String blueSize = mBlueInputView.getText().toString();
		float blueFloatSize = 0;
		try{
			
			blueFloatSize = Float.parseFloat(blueSize);

		}catch(Exception ex){}
		
		// Blue steps up by 1 with an upper limit of 255.
		if(blueFloatSize < 255){
			
			blueFloatSize = blueFloatSize+1;
			
		}else{
			
			blueFloatSize = 255;

		}
		
		blueSize = Float.toString(blueFloatSize);
		mBlueInputView.setText(blueSize);
		
		if(mEditPicView != null) mEditPicView.setBlue(blueFloatSize);
	}
	
	

	/**
	 * Decrements the blue.
	 */
	private void decrementBlue(){
		
		String blueSize = mBlueInputView.getText().toString();
		float blueFloatSize = 0;
		try{
			
			blueFloatSize = Float.parseFloat(blueSize);

		}catch(Exception ex){}
		
		// Blue stops at 0 when stepping down.
		if(blueFloatSize > 0){
			
			blueFloatSize = blueFloatSize-1;
			
		}else{
			
			blueFloatSize = 0;

		}
		
		blueSize = Float.toString(blueFloatSize);
		mBlueInputView.setText(blueSize);
		
		if(mEditPicView != null) mEditPicView.setBlue(blueFloatSize);
	}
	
	
	/**
	 * Increments the size of the bitmap by using the scale factor.
	 */
	private void incrementBitmapSize(){
		
		if(mEditPicView != null){
			
			int bitmapWidth = mEditPicView.getBitmapWidth();
			int bitmapHeight = mEditPicView.getBitmapHeight();
			int containerWidth = mEditPicView.getWidth();
			int containerHeight = mEditPicView.getHeight();
			
			// The scale factor only grows while the photo is smaller than the view in both width
			// and height. Once either side reaches the view size, taps do nothing.
			if(bitmapWidth < containerWidth && bitmapHeight < containerHeight){
				
				int scaleFactor = mEditPicView.getScaleFactor();
				// Growth is one scale step per call, and the drawing view applies the new factor.
				scaleFactor++;
				mEditPicView.setScaleFactor(scaleFactor);
				
			}
		}
		
		
	}
	
	
	/**
	 * Decrements the size of the bitmap by using the scale factor.
	 */
	private void decrementBitmapSize(){
		
		if(mEditPicView != null){
			
			// No lower bound is applied here. The decremented factor goes straight to
			// setScaleFactor.
			int scaleFactor = mEditPicView.getScaleFactor();
			scaleFactor--;
			mEditPicView.setScaleFactor(scaleFactor);
		}
		
	}
	
	
	/**
	 * <p>This dialog is shown when the save button is touched and ask for the fileName
	 * of the created pattern.</p>
	 * 
	 * @return
	 * <br><b>Dialog saveDrawDialog</b> - the done dialog
	 */
	private Dialog getSaveDrawDialog(){
		
		// The Dialog created here is replaced by the builder's result before the method returns.
		Dialog saveDrawDialog = new Dialog(this);
		
		AlertDialog.Builder nameInputDialog = new AlertDialog.Builder(this);
		nameInputDialog.setTitle(R.string.engraving_helper_save_dialog_title);
		nameInputDialog.setMessage(R.string.engraving_helper_save_dialog_message);
				
		// An EditText built in code becomes the dialog body. Its text is read when OK is pressed.
		final EditText fileNameInputView = new EditText(this);

		nameInputDialog.setView(fileNameInputView);
		nameInputDialog.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// An empty name closes the dialog without saving anything.
				String fileName = fileNameInputView.getText().toString();

				/* looks if there is a String */
				if(fileName.length() > 0){
					
					/* adapt fileName if there is a space */
					if(fileName.contains(" ")){
						
						// Every space becomes an underscore. Example: "my pattern" is saved as
						// "my_pattern".
						fileName = fileName.replace(" ", "_");
						
					}
					
					// Saving runs in SaveDraw so the canvas is written off the UI thread behind a
					// progress dialog.
					SaveDraw saveDraw = new SaveDraw(EditPhotoActivity.this, fileName);
					saveDraw.execute(new String[]{});
				}
				
			}
		});
		nameInputDialog.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.dismiss();

			}
		});
		
		// create() builds the dialog without showing it. The save button's listener calls show().
		saveDrawDialog = nameInputDialog.create();
		
		return saveDrawDialog;
		
	}
	
	
	
	/**
	 * Disables the cut out button and the cut out box.
	 */
	public void disableCut(){
		
		// Public, unlike the other helpers here. The activity passes itself to the EditPicView
		// constructor.
		mCutOutButton.setEnabled(false);
		mCutBox.setEnabled(false);
	}
	
	
	/**
	 * Enables the cut out button and the cut out box.
	 */
	public void enableCut(){
		
		// Turns both cut controls back on.
		mCutOutButton.setEnabled(true);
		mCutBox.setEnabled(true);
	}
	
	
	 /**
	  * Shows the values belonging to the current picture effect.
	  * 
	  * @param mode
	  *   Possible values:
	  *   <li>PIC_MODUS_STANDARD
	  *   <li>PIC_MODUS_THRESHOLD
	  *   <li>PIC_MODUS_NEGATIVE
	  *   <li>PIC_MODUS_GHOST
	  *   <li>PIC_MODUS_SEPIA
	  *   <li>PIC_MODUS_DEPTH
	  *   <li>PIC_MODUS_METAL
	  */
	private void enableModusSpecifiedViews(int mode){
		
		// Switches on the field PIC_MODUS, which its only caller has just set to the same value as
		// mode. A value that matches no case, such as 0, leaves every panel's visibility as it
		// was.
		switch(PIC_MODUS){
		
			case PIC_MODUS_STANDARD:
				setStandardModusViews();
				break;
			case PIC_MODUS_THRESHOLD:
				setThresholdModusViews();
				break;
			case PIC_MODUS_NEGATIVE:
				setColorMatrixModusViews();
				break;
			case PIC_MODUS_GHOST:
				setColorMatrixModusViews();
				break;
			case PIC_MODUS_SEPIA:
				setColorMatrixModusViews();
				break;
			case PIC_MODUS_DEPTH:
				setDepthModusViews();
				break;
			case PIC_MODUS_METAL:
				setMetalModusViews();
		}
		
	}
	
	
	/**
	 * Sets the views of the standard modus.
	 */
	private void setStandardModusViews(){
		
		// The standard mode shows every panel except the threshold panel.
		mCropViewContainer.setVisibility(View.VISIBLE);
		mAdjustValuesContainer.setVisibility(View.VISIBLE);
		mThresholdViewContainer.setVisibility(View.GONE);
		mResizeAndPositionViewContainer.setVisibility(View.VISIBLE);
		
	}
	
	
	/**
	 * Sets the views of the threshold modus.
	 */
	private void setThresholdModusViews(){
		
		// The threshold mode swaps the colour-adjust panel for the threshold panel.
		mCropViewContainer.setVisibility(View.VISIBLE);
		mAdjustValuesContainer.setVisibility(View.GONE);
		mThresholdViewContainer.setVisibility(View.VISIBLE);
		mResizeAndPositionViewContainer.setVisibility(View.VISIBLE);
		
	}
	
	
	/**
	 * Sets the views of the color matrix modi.
	 */
	private void setColorMatrixModusViews(){
		
		// Negative, ghost and sepia share this layout: only the crop and resize panels stay
		// visible.
		mCropViewContainer.setVisibility(View.VISIBLE);
		mAdjustValuesContainer.setVisibility(View.GONE);
		mThresholdViewContainer.setVisibility(View.GONE);
		mResizeAndPositionViewContainer.setVisibility(View.VISIBLE);
		
	}
	
	
	/**
	 * Sets the views of the depth modus.
	 */
	private void setDepthModusViews(){
		
		// The depth mode keeps only the resize and position panel.
		mCropViewContainer.setVisibility(View.GONE);
		mAdjustValuesContainer.setVisibility(View.GONE);
		mThresholdViewContainer.setVisibility(View.GONE);
		mResizeAndPositionViewContainer.setVisibility(View.VISIBLE);
		
	}
	
	
	/**
	 * Sets the views of the metal modus.
	 */
	private void setMetalModusViews(){
		
		// The metal mode hides all four panels.
		mCropViewContainer.setVisibility(View.GONE);
		mAdjustValuesContainer.setVisibility(View.GONE);
		mThresholdViewContainer.setVisibility(View.GONE);
		mResizeAndPositionViewContainer.setVisibility(View.GONE);
		
	}
	
	
	
	/**
	 * <p>Dialog that is shown when the user presses the hardware button for a higher hierarchy level.
	 * In detail this means the leaving of the EditPhotoActivity.</p>
	 * 
	 * @return
	 * <br><b>Dialog editPicEndDialog</b> - The done dialog
	 */
	private Dialog getEndOrderWarningDialog(){
		
		Dialog editPicEndDialog = new Dialog(this);
		
		AlertDialog.Builder endDialogBuilder = new AlertDialog.Builder(this);
		endDialogBuilder.setTitle(R.string.end_activity_warning_dialog_title);
		endDialogBuilder.setMessage(R.string.end_order_activity_warning_message);
		
		endDialogBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Finishing only after confirmation means the back key by itself never discards
				// the edited photo.
				EditPhotoActivity.this.finish();
			}

		});
		
		endDialogBuilder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel just closes the dialog and the activity stays open.
				dialog.dismiss();
			}

		});
			
		editPicEndDialog = endDialogBuilder.create();
			
		return editPicEndDialog;
		
	}
	
	
	
	/**
	 * Interruption of onBackPressed to show
	 * a dialog that warns the user about
	 * loosing its work. By comfirming he
	 * returns on the calling activity.
	 */
	@Override
	public void onBackPressed() {
		
		// super.onBackPressed is not called, so leaving the activity always goes through the
		// confirmation dialog.
		Dialog endDialog = getEndOrderWarningDialog();
		endDialog.show();
	}
	
	
	
	/**
     * AsyncTask to load the scaled bitmap to the view.
     * 
     * @param Context ctx
     *  The Activity context that creates this instance.
     * <p>
     * @param int scaleFactor
     *  The factor to get the bitmap scaled.
     * <p>
     * @param int contWidthSize
     *  The original container width.
     * <p>
     * @param int contHeightSize
     * 	The original container height.
     * <p>
     * @param boolean changeBG
     *  Whether an existing view is replaced.
     */
    private class SetImageToView extends AsyncTask<String, Void, String> {
     
        /**
         * Created in onPreExecute and dismissed in onPostExecute. Both run on the UI thread around
         * doInBackground.
         */
        private ProgressDialog pd;
        /**
         * Container size and scale factor are captured at construction and handed unchanged to the
         * EditPicView constructor.
         */
        private int contWidth = 0;
        private int contHeight = 0;
        private int bitmapScaleFactor = 0;
        /**
         * When true, the current EditPicView is removed before the new one is added.
         */
        private boolean changeBackground = false;
        private Context mContext;
         
        public SetImageToView(Context ctx, int scaleFactor, int contWidthSize, int contHeightSize, boolean changeBG){
        	
            mContext = ctx;
            contWidth = contWidthSize;
            contHeight = contHeightSize;
            bitmapScaleFactor = scaleFactor;
            changeBackground = changeBG;
            
        }
 
        @Override
        protected String doInBackground(String... params) {
 
        	
            // No work is done off the UI thread. The task's effect is the progress dialog followed
            // by building the view in onPostExecute.
            return null;
        }
        
        
        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed first, so it also closes when building the view fails.
            pd.dismiss();
            
            try{
            	
            	if(changeBackground){
            		
            		// Removing the old view before adding the new one keeps a single drawing view
            		// in the container.
            		mEditPhotoContainer.removeView(mEditPicView);
                	mEditPicView = null;
            		
            	}
            	
            	// The view reads mBitmap as it stands when the task finishes. maxPhotoSize is
            	// passed as initialised, and the activity itself is the last argument.
            	mEditPicView = new EditPicView(EditPhotoActivity.this, 
                		mBitmap, maxPhotoSize, 
                		bitmapScaleFactor, 
                		contWidth, 
                		contHeight, 
                		EditPhotoActivity.this);
            	
            	
            	// Added to the container on the UI thread. requestFocus then directs input to the
            	// new drawing view.
            	mEditPhotoContainer.addView(mEditPicView);
            	mEditPicView.requestFocus();
            	
            }catch(Exception ex){
            	
            	// Any failure while building or adding the view is reported by a toast and the
            	// activity stays open.
            	Toast.makeText(EditPhotoActivity.this, R.string.override_not_possible, Toast.LENGTH_LONG).show();
            	
            }
            super.onPostExecute(result);
        }
         
        @Override
        protected void onPreExecute() {
            // The progress dialog uses the context given at construction, which is the activity
            // itself.
            pd = new ProgressDialog(mContext);
            pd.setTitle(EditPhotoActivity.this.getString(R.string.load_scaled_image_to_view_title));
            pd.setMessage(EditPhotoActivity.this.getString(R.string.progress_dialog_wait_message));
            pd.show();
            super.onPreExecute();
        }
    }

    
    
	/**
     * AsyncTask to save the draw canvas of the edit view.
     * 
     * @param Context cntex
     *  The Activity context that creates an instance of this async task.
     * <p>
     * @param String filePath
     *  The file name the canvas is saved under.
     * 
     */
    private class SaveDraw extends AsyncTask<String, Void, String> {
    	
    	private ProgressDialog pd;
    	/**
    	 * The file name from the save dialog, with spaces already replaced by underscores.
    	 */
    	private String patternFilePath = "";
    	/**
    	 * "OK" on success, "NOK" on an exception. It stays empty when there is no drawing view,
    	 * and then no message is shown.
    	 */
    	private String resultInfo = "";
    	private Context ctx;
    	
    	
    	public SaveDraw(Context cntex, String filePath){
    		
    		resultInfo = "";
			ctx = cntex;
    		patternFilePath = filePath;
    		
    	}

		@Override
		protected String doInBackground(String... params) {
			
			/* Write the draw in the editPicView */ 
			if(mEditPicView != null){
				
				try{
					
					// Writes the canvas from the background thread, using the drawing view owned
					// by the activity.
					mEditPicView.saveEditPicCanvas(patternFilePath);
					resultInfo = "OK";
					
				}catch(Exception ex){
					
					// Any exception from the save is reduced to "NOK". The user sees the toast in
					// onPostExecute.
					resultInfo = "NOK";
				}
			}
			
			return resultInfo;
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			
			// Reads the field rather than the result argument; both hold the same string. Success
			// gives no message, only failure does.
			if(resultInfo.equals("NOK")){
				
				Toast.makeText(EditPhotoActivity.this, R.string.save_not_possible, Toast.LENGTH_LONG).show();
				
			}
			
			super.onPostExecute(result);
		}
		
		
		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the save starts, and dismissed when it ends.
			pd = new ProgressDialog(ctx);
			pd.setTitle(ctx.getString(R.string.engraving_helper_save_dialog_title));
			pd.setMessage(ctx.getString(R.string.progress_dialog_wait_message));
			pd.show();
			super.onPreExecute();
		}
    }
    
	
	
    /**
     * Own adapter to layout the spinner item in a certain way.
     *
     */
    private class EditImageModusAdapter extends ArrayAdapter<String>{
		
    	 public EditImageModusAdapter(Context ctx, int textViewResourceId, String[] objects) {
             // The row layout passed here matches the one inflated in getEditImageModusView.
             super(ctx, textViewResourceId, objects);
             
         }
		 
    	 public View getDropDownView(int position, View convertView,ViewGroup parent) {
               // The open list and the closed spinner use the same row builder, so both look
               // alike.
               return getEditImageModusView(position, convertView, parent);
         }
		
         public View getView(int position, View convertView, ViewGroup parent) {
               return getEditImageModusView(position, convertView, parent);
         }
         
         public View getEditImageModusView(int position, View convertView, ViewGroup parent) {
        	 
        	 // A new row is inflated on every call and convertView is left unused. The parent is
        	 // given for layout params without attaching the row.
        	 View row = getLayoutInflater().inflate(R.layout.edit_image_spinner_item, parent, false);
        	 
        	 TextView label = (TextView)row.findViewById(R.id.edit_image_spinner_item_view);
        	 // The label comes straight from mModusArray, so position must be a valid index into
        	 // that array.
        	 label.setText(mModusArray[position]);
        	 
        	 return row;
         }

	}
    
    
 
	/**
	 * Handles notifications on the incrementing/decrementing button action.
	 *
	 */
	private class ValueUpdater implements Runnable{
		
		public void run(){
			
			// Each flag is checked independently, so one run steps every button whose flag is set.
			if(setBrightnessPlus){
				incrementBrightness();
				// Rescheduling is done with a new ValueUpdater 100 ms later, so holding a button
				// gives about ten steps per second. The chain ends at the first run that finds the
				// flag cleared.
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
			if(setBrightnessMinus){
				decrementBrightness();
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
			if(setContrastPlus){
				incrementContrast();
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
			if(setContrastMinus){
				decrementContrast();
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
			if(setSaturationPlus){
				incrementSaturation();
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
			if(setSaturationMinus){
				decrementSaturation();
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
			if(setThresholdPlus){
				incrementThreshold();
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
			if(setThresholdMinus){
				decrementThreshold();
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
			if(setRedPlus){
				incrementRed();
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
			if(setRedMinus){
				decrementRed();
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
			if(setGreenPlus){
				incrementGreen();
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
			if(setGreenMinus){
				decrementGreen();
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
			if(setBluePlus){
				incrementBlue();
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
			if(setBlueMinus){
				decrementBlue();
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
			// Resizing repeats through the same scheme, subject to the size limit in
			// incrementBitmapSize.
			if(resizeBitmapPlus){
				incrementBitmapSize();
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
			if(resizeBitmapMinus){
				decrementBitmapSize();
				mPicSizeHandler.postDelayed(new ValueUpdater(), 100);
			}
			
		}
	}
}
