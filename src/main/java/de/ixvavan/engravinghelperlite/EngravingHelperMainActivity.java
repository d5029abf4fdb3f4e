/*
 * Runs the main menu screen. On creation it goes fullscreen, loads a banner ad, finds and wires
 * the buttons, and checks free storage: it tries external storage first and falls back to internal
 * storage only when the external figure stays zero. If space is short it shows a blocking dialog
 * that closes the activity; otherwise it starts a background task that copies bundled fonts and
 * checked font-pack fonts to external storage. Image flows chain through request codes into
 * CapturePicActivity for cropping and then into a pattern or edit screen. Leaving by back or
 * destroy deletes temp image folders and the pack fonts recorded during the copy.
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
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import de.ixvavan.capturephotolite.CapturePicActivity;
import de.ixvavan.contactdatabaselite.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*****************************
 * Main Screen
 *
 * Check for free storage
 *    - check free space on external storage
 *    - if no external storage space found -> check free space on local storage
 *    - if to less space -> show error message and finish application
 *
 */

public class EngravingHelperMainActivity extends Activity{
	
	private ImageButton mCameraButton;
	private ImageButton mFolderButton;
	private ImageButton mContactDetailsButton;
	private ImageButton mOrderButton;
	private ImageButton mInfoButton;
	private ImageButton mPlaystoreButton;
	private ImageButton mCustomPatternButton;
	private ImageButton mEditPhotoButton;
	
	private PackageManager mPackageManager;

	
	/**
	 * Request codes for startActivityForResult, kept distinct so onActivityResult can tell the
	 * flows apart. SELECT_IMAGE leads to IMAGE_CROPPING, SELECT_IMAGE_TO_EDIT leads to
	 * EDIT_IMAGE_CROPPING, and CAPTURE_PHOTO returns a finished picture directly.
	 */
	private int CAPTURE_PHOTO = 1;
	private int SELECT_IMAGE = 2;
	private int IMAGE_CROPPING = 3;
	private int SELECT_IMAGE_TO_EDIT = 4;
	private int EDIT_IMAGE_CROPPING = 5;
	/**
	 * 9437184 is 9 × 1024 × 1024 bytes, so any figure below 9 MiB triggers the too-little-space
	 * dialog in init.
	 */
	private long minFreeSpace = 9437184; // minimum free space in bytes needed on storage
	private long freeInternalMemory = 0;
	private long freeExternalMemory = 0;
	/**
	 * Stays 0 when both storage queries throw, so the minimum-space check in init fails and the
	 * dialog is shown.
	 */
	private long currentMemory = 0;
	/**
	 * Paths of pack fonts written by copyPackageFonts on the background thread.
	 * uninstallFontPackageFonts reads the list on exit to delete exactly those files.
	 */
	private ArrayList<String> deleteFontPathList = new ArrayList<String>();
	/**
	 * Key of the boolean in default shared preferences that records EULA acceptance; it is read in
	 * eulaAccepted and written by the EULA dialog's OK button.
	 */
	private String eulaAccept = "EULA_ACCEPT_LITE";
	
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
         // requestWindowFeature must run before setContentView, otherwise the platform throws, so
         // this call cannot move below the layout line.
         requestWindowFeature(Window.FEATURE_NO_TITLE);   	
        
        setContentView(R.layout.main);
        
        // set adview
        AdView adview = (AdView) findViewById(R.id.main_adview);
		AdRequest adRequest = new AdRequest();
		
		adview.loadAd(adRequest);
        
        
        
        // The order matters: init needs the inflated layout to find the buttons, and setListeners
        // dereferences those buttons, so swapping these calls would throw a NullPointerException.
        init();
        setListeners();
        
        
        // Runs on every creation until the flag is stored, so a user who cancelled sees the EULA
        // again on the next launch.
        if(!eulaAccepted()){
        	Dialog eulaDialog = getEulaDialog();
        	eulaDialog.show();
        }
        
        
        
        
    }
   
    /**
     * check if eula accepted
     * @return
     */
    private boolean eulaAccepted(){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean(eulaAccept, false);
    }
    
    private Dialog getEulaDialog(){
    	Dialog eulaDialog = new Dialog(this);
    	AlertDialog.Builder eulaBuilder = new AlertDialog.Builder(this);
    	// Not cancelable, so back cannot dismiss it: the user must accept, which stores the flag,
    	// or cancel, which finishes the activity.
    	eulaBuilder.setCancelable(false);
    	
    	String eulaTitle = getString(R.string.info_eula_button_text);
    	// Loads the EULA text through readFromFile, which decodes the raw resource as ISO-8859-1.
    	String eula = readFromFile(R.raw.eula);
    	
    	eulaBuilder.setTitle(eulaTitle);
    	eulaBuilder.setMessage(eula);
    	eulaBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EngravingHelperMainActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(eulaAccept, true);
				// commit writes synchronously, so the flag is persisted before the manual dialog
				// appears and before any later eulaAccepted check.
				editor.commit();
				dialog.dismiss();
				Dialog manualDialog = getManualDialog();
				manualDialog.show();
			}
		});
    	
    	eulaBuilder.setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The flag is not written here, so eulaAccepted still returns false on the next
				// launch.
				finish();				
			}
		});
    	
    	return eulaBuilder.create();
    }
    
    /**
     * Shown only right after the EULA is accepted. OK opens InfoActivity, and cancel just closes
     * the dialog.
     */
    private Dialog getManualDialog(){
    	Dialog manualDialog = new Dialog(this);
    	AlertDialog.Builder manualBuilder = new AlertDialog.Builder(this);
    	manualBuilder.setMessage(R.string.start_manual_dialog_message);
    	manualBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent startInfoActivity = new Intent(EngravingHelperMainActivity.this, InfoActivity.class);
				startActivity(startInfoActivity);
				dialog.dismiss();			
			}
		});
    	
    	manualBuilder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	
    	return manualBuilder.create();
    	
    }
    
    
    private void init(){
    	mCameraButton = (ImageButton) findViewById(R.id.engraving_helper_photo_button);
    	mFolderButton = (ImageButton) findViewById(R.id.engraving_helper_folder_button);
    	
    	mCustomPatternButton = (ImageButton) findViewById(R.id.engraving_helper_custom_pattern_button);
    	mEditPhotoButton = (ImageButton) findViewById(R.id.engraving_helper_edit_photo_button);
    	
    	mContactDetailsButton = (ImageButton) findViewById(R.id.engraving_helper_contact_details_button);
    	mOrderButton = (ImageButton) findViewById(R.id.engraving_helper_order_details_button);
    	mInfoButton = (ImageButton) findViewById(R.id.engraving_helper_info_button);
    	mPlaystoreButton = (ImageButton) findViewById(R.id.engraving_helper_developer_button);
    	
		// check size of free space on external and internal storage 
		try {
			// Any exception from the external query leaves freeExternalMemory at 0, which routes
			// control into the internal fallback below.
			freeExternalMemory = remainingExternalStorage();
			currentMemory = freeExternalMemory;
			Log.d("engrave","SD check");
		} catch (Exception e) {
			Log.d("engrave","not enough or no external storage");
		}
		// The fallback runs only when external storage reports exactly zero. For example,
		// 5,242,880 free external bytes is nonzero, so internal storage is not consulted, and 5
		// MiB is then compared against the 9 MiB minimum.
		if(freeExternalMemory==0){ // if not enory space or no sd card
			Log.d("engrave","SD to low check internal");
			try {
				freeInternalMemory = remainingLocalStorage();
				currentMemory = freeInternalMemory;
			} catch (Exception e) {
				Log.d("engrave","not enough or no local storage");
			}
		}
		// For example, 8,388,608 bytes (8 MiB) is less than 9,437,184, so the dialog shows and its
		// OK finishes the activity. 10 MiB passes and starts the font copy task.
		if( currentMemory < minFreeSpace ){ // if to less space, show dialog and quit application
			Dialog spaceDialog = getTooLessSpaceDialog();
			spaceDialog.show();			
		} else {
			new CopyFontsToSD(this).execute();
		}
			
    }
    
	
	/**
	 * Reads the raw resource one byte at a time into a buffer and decodes the bytes as ISO-8859-1,
	 * which maps each byte to one character. If a read fails, the bytes gathered so far are still
	 * decoded, so the result can be partial or empty rather than an exception.
	 */
	private String readFromFile(int resource){
		
		InputStream helpTextInputStream = getResources().openRawResource(resource);
		ByteArrayOutputStream helpTextOutput = new ByteArrayOutputStream();
		int i;
		String outPutString ="";
		
		try {
			i = helpTextInputStream.read();
			while (i != -1)
			{
				helpTextOutput.write(i);
				i = helpTextInputStream.read();
			}
			helpTextInputStream.close();
		} catch (Exception ex) { ex.printStackTrace(); }
		
		try {
			outPutString = new String(helpTextOutput.toByteArray(), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return outPutString;
	}
	
	/**
	 * Picks the unit exponent as floor(log(bytes)/log(unit)). For example, 1536 with si false
	 * gives unit 1024, exp 1, prefix "Ki" and "1.5 KiB"; 999 with si true returns "999 B".
	 * String.format uses the default locale, so the decimal separator can be a comma.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	
	@SuppressWarnings("deprecation")
	private long remainingLocalStorage(){
		// Both factors are cast to long before multiplying, so a large volume does not overflow
		// int. For example, 4096 × 2,000,000 = 8,192,000,000, which is beyond int range. Available
		// blocks are those usable by apps, not all free blocks.
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		stat.restat(Environment.getDataDirectory().getPath());
		long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		return bytesAvailable;
	}
	
	@SuppressWarnings("deprecation")
	private long remainingExternalStorage(){
		// Uses the same long arithmetic as remainingLocalStorage, on the external storage
		// directory. StatFs can throw when that path is unusable; init catches that case.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		stat.restat(Environment.getExternalStorageDirectory().getPath());
		long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
		return bytesAvailable;		
	}
    
    
    /**
     * Buttons started with a request code report back through onActivityResult. The others only
     * launch a screen, except the order button, which first checks the contact database.
     */
    private void setListeners(){
    	mCameraButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//call capturePic activity
				Intent captureActivityIntent = new Intent(EngravingHelperMainActivity.this, CapturePicActivity.class);
				// CapturePicActivity hands its result back under the "PICTURE_CAPTURED" extra,
				// which onActivityResult reads for CAPTURE_PHOTO.
				captureActivityIntent.putExtra("PICTURE_CAPTURED", "FILE_URI");
				captureActivityIntent.putExtra("OPTION", "SHOOT_PHOTO");
				startActivityForResult(captureActivityIntent, CAPTURE_PHOTO);
			}
		});
    	
    	mFolderButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Call intent to choose from gallery
				Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The chooser wraps an ACTION_PICK on external MediaStore images. The picked
				// content URI comes back as the result's data and is resolved to a file path in
				// onActivityResult.
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_IMAGE);					
			}
		});
    	
    	
    	
    	mCustomPatternButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent startCustomPatternActivity = new Intent(EngravingHelperMainActivity.this, CreateCustomPatternActivity.class);
				startActivity(startCustomPatternActivity);				
			}
		});
    	
    	mEditPhotoButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				//Call intent to choose from gallery
				Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_IMAGE_TO_EDIT);					
			}
		});
    	
    	
    	
    	mContactDetailsButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent startContactActivity = new Intent(EngravingHelperMainActivity.this, ContactActivity.class);
				startActivity(startContactActivity);				
			}
		});
    	
    	mOrderButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The order screen opens only when the database holds at least one consigner and
				// one addressee profile. Otherwise the warning dialog offers to open
				// ContactActivity.
				if(addresseeAndConsignerAvailable(EngravingHelperMainActivity.this)){
					Intent startManualOrderIntent = new Intent(EngravingHelperMainActivity.this, ManualOrderActivity.class);
					startActivity(startManualOrderIntent);
				}
				else {
					Dialog warning = getNoConsignerAndAdresseeWarningDialog();
					warning.show();
				}
				
			}
		});
    	
    	mInfoButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent startInfoActivity = new Intent(EngravingHelperMainActivity.this, InfoActivity.class);
				startActivity(startInfoActivity);
				
			}
		});
    	
    	mPlaystoreButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://search?q=pub:SampleDeveloper"));
				// without an app store the user is told that the option is not possible
				try {
					// Without an app that handles the market URI, startActivity throws
					// ActivityNotFoundException, which is turned into a toast here.
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(EngravingHelperMainActivity.this, R.string.option_not_possible, Toast.LENGTH_LONG).show();
				}
			}
		});
    }
    
        
     /**
     * Nimmt die Daten vom Auswahldialog und wertet sie aus
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is never consulted: only a non-null data intent and its data or extras decide
        // what happens, so a result with no intent is ignored.
        Log.d("engrave","Result:" + data);
        if(data!=null){
        	Bundle extras = data.getExtras();
	        if(requestCode == SELECT_IMAGE){
	        	if(data.getData()!=null){
	        		// parse uri from return intent
	        		Uri selectedImage = data.getData();
	                String[] filePathColumn = { MediaStore.Images.Media.DATA };

	                // Queries the MediaStore DATA column to turn the content URI into a file path,
	                // which is then passed to CapturePicActivity as IMAGE_TO_CROP_URI in crop-only
	                // mode.
	                Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
	                cursor.moveToFirst();

	                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	                String filePath = cursor.getString(columnIndex);
	                cursor.close();
	                
	                //call capturePic activity
					Intent captureActivityIntent = new Intent(this, CapturePicActivity.class);
					captureActivityIntent.putExtra("IMAGE_TO_CROP_URI", filePath);
					captureActivityIntent.putExtra("OPTION", "CROP_IMAGE_ONLY");
					startActivityForResult(captureActivityIntent, IMAGE_CROPPING);
					
					
					
	        	}
	        }
	        else if(requestCode == IMAGE_CROPPING){
	        	if(extras!=null){
	        		String imageUri = extras.getString("IMAGE_CROPPED");
	        		if(fileExists(imageUri)){	        			
	        			Dialog startEngravingPatternDialog = getStartEngravingPatternDialog(imageUri);
	        			startEngravingPatternDialog.show();	        			
	        		}
	        			
	        	}
	        }
	        
	        else if(requestCode == CAPTURE_PHOTO){	        	
	        	if(extras!=null){
	        		String photoUri = extras.getString("PICTURE_CAPTURED");
	        		if(fileExists(photoUri)){
	        			Dialog startEngravingPatternDialog = getStartEngravingPatternDialog(photoUri);
	        			startEngravingPatternDialog.show();
	        		}        			
	        	}
	        }
	        else if(requestCode == SELECT_IMAGE_TO_EDIT){	
	        	if(data.getData()!=null){
	        		// parse uri from return intent
	        		Uri selectedImage = data.getData();
	                String[] filePathColumn = { MediaStore.Images.Media.DATA };

	                // Same path lookup as the SELECT_IMAGE branch, but the crop result comes back
	                // as EDIT_IMAGE_CROPPING, which routes it to the photo editor instead of the
	                // pattern prompt.
	                Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
	                cursor.moveToFirst();

	                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	                String filePath = cursor.getString(columnIndex);
	                cursor.close();
	                
	                //call capturePic activity
					Intent captureActivityIntent = new Intent(this, CapturePicActivity.class);
					captureActivityIntent.putExtra("IMAGE_TO_CROP_URI", filePath);
					captureActivityIntent.putExtra("OPTION", "CROP_IMAGE_ONLY");
					startActivityForResult(captureActivityIntent, EDIT_IMAGE_CROPPING);	        		
	        	}
	        }
	        
	        else if(requestCode == EDIT_IMAGE_CROPPING){
	        	if(extras!=null){
	        		String imageUri = extras.getString("IMAGE_CROPPED");
	        		// Unlike the other crop branch, no prompt is shown here; an existing cropped
	        		// file goes straight to EditPhotoActivity.
	        		if(fileExists(imageUri)){	        			
	        			Intent startEditPhoto = new Intent(this, EditPhotoActivity.class);	
	        			startEditPhoto.putExtra("PHOTO_URI", imageUri);
	        			startActivity(startEditPhoto);
	        			
	        		}
	        			
	        	}
	        	
	        }
        }
        
    }
    
    /**
     * photoUri is final so the OK listener can pass it to CreateEngravingPatternActivity as
     * PHOTO_URI; cancel only dismisses the dialog.
     */
    private Dialog getStartEngravingPatternDialog(final String photoUri){
    	Dialog dialog = new Dialog(this);
    	AlertDialog.Builder engravingPatternBuilder = new AlertDialog.Builder(this);    	
    	engravingPatternBuilder.setMessage(R.string.start_edit_engraving_pattern_activity_dialog_message);    	
    	engravingPatternBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {															
				Intent startCreatePattern = new Intent(EngravingHelperMainActivity.this, CreateEngravingPatternActivity.class);
				startCreatePattern.putExtra("PHOTO_URI", photoUri);
				startActivity(startCreatePattern);
			}
		});
    	engravingPatternBuilder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		});    	    	
    	return engravingPatternBuilder.create();    	
    }
        
    
    private boolean fileExists(String fileName){
    	// URI.create throws on a null or malformed string, and File(URI) throws unless the URI is
    	// an absolute file: URI. Either exception propagates to the caller in onActivityResult.
    	URI uri = URI.create(fileName);
    	File checkFile = new File(uri);
    	return checkFile.exists();
    }
    
    /**
     * copy fonts from assets to sdcard
     */
    private void copyAssets() {
    	

		// Copies every file in the "fonts" asset folder to the external fonts directory, creating
		// that directory on the first pass and overwriting existing files. An IOException on one
		// file skips just that file. If listing fails, files stays null and the loop throws, which
		// the background task reports as failure.
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			files = assetManager.list("fonts");
		} catch (IOException e) {
		}
		for (String filename : files) {
			InputStream in = null;
			OutputStream out = null;
			try {
			  
			  String path = Environment.getExternalStorageDirectory().toString()+"/omd_engraving_helper/fonts/";
			  File file = new File(path);
			  if(!file.exists())
				  file.mkdirs();
			  
			  in = assetManager.open("fonts/"+filename);
			  out = new FileOutputStream(path+filename);
			  copyFile(in, out);
			  in.close();
			  in = null;
			  out.flush();
			  out.close();
			  out = null;
			} catch(IOException e) {
			} finally {
				// closes the streams that an error left open; after a copy both are null
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e) {
				}
			}

		}

	}
   
    /**
     * Caches the PackageManager in mPackageManager and returns the names of installed packages
     * that contain the font-pack prefix tested below. An empty list means no packs, and the later
     * copy step then does nothing.
     */
    private ArrayList<String> getFontPackageNames(){
    	mPackageManager = this.getPackageManager();
    	List<ApplicationInfo> appList = mPackageManager.getInstalledApplications(0);
    	ArrayList<String> fontPackageList = new ArrayList<String>();
    	for(int i=0; i < appList.size(); i++){
    		String appPackageName = appList.get(i).packageName.toString();
    		Log.d("engrave", "appPack:" + appPackageName);
    		if(appPackageName.contains("de.ixvavan.fontpack.")){
    			fontPackageList.add(appPackageName);
    			Log.d("engrave", "treffer");
    		}    		
    	}
    	
    	return fontPackageList;    	
    }
    
    
    private void copyPackageFonts(){
    	AssetManager ass = null;
    	// Cleared at the start of each run so the exit cleanup deletes only fonts written by the
    	// latest copy.
    	deleteFontPathList.clear();
    	ArrayList<String> fontPackages = getFontPackageNames();
    	ArrayList<String> fontList = new ArrayList<String>();
    	// the assets of the pack that each font was found in
    	HashMap<String, AssetManager> fontAssets = new HashMap<String, AssetManager>();
    	this.mPackageManager = this.getPackageManager();
    	for(int i=0; i<fontPackages.size(); i++){
    		String pack = fontPackages.get(i);
    		try {
    			Resources res = mPackageManager.getResourcesForApplication(pack);
				ass = res.getAssets();
				// Scans the pack's root assets. Any exception for one pack, such as a package that
				// cannot be loaded, skips the rest of that pack and moves on to the next.
				String[] assList = ass.list("");				
				for(int j=0; j < assList.length;j++){
					String assetName = assList[j];
					Context fontContext = createPackageContext(pack, 0);
					SharedPreferences packagePrefs = fontContext.getSharedPreferences("FONT_PREFS", Context.MODE_PRIVATE);
					// A font is taken only when its name contains a font extension and the pack's
					// own FONT_PREFS stores "<name>_CHECKED" as true. The test uses contains, so
					// "a.ttf.bak" also matches.
					if(assetName.contains(".ttf") || assetName.contains(".TTF") || assetName.contains(".otf") || assetName.contains(".OTF")){
						if(packagePrefs.getBoolean(assetName+"_CHECKED", false)){
							fontList.add(assetName);
							// A name found in two packs appears twice in fontList, but the map
							// keeps the last pack put, so both copies read from that pack.
							fontAssets.put(assetName, ass);
						}
					}
					
				}
					
				
			} catch (Exception e) {
				// font package not found
			} 		
    	}
    	
    	for (String filename : fontList) {

			InputStream in = null;
			OutputStream out = null;
			
			try {
			  
			  String path = Environment.getExternalStorageDirectory().toString()+"/omd_engraving_helper/fonts/";
			  File file = new File(path);
			  if(!file.exists())
				  file.mkdirs();
			  
			  in = fontAssets.get(filename).open(filename);
			  out = new FileOutputStream(path+filename);
			  copyFile(in, out);
			  // The path is recorded only after copyFile succeeds, so cleanup never targets a file
			  // whose copy failed. Fonts from copyAssets are never recorded and stay on storage.
			  deleteFontPathList.add(path+filename);
			  in.close();
			  in = null;
			  out.flush();
			  out.close();
			  out = null;
			} catch(IOException e) {
			} finally {
				// closes the streams that an error left open; after a copy both are null
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e) {
				}
			}
			
    	}
    }
    
    /**
     * Streams in 1024-byte chunks until read returns -1; for example, a 2500-byte file takes reads
     * of 1024, 1024 and 452. It leaves both streams open, and the callers close them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
		  out.write(buffer, 0, read);
		}
	}
    
    /**
     * removes copied font files from external storage
     */
    private void uninstallFontPackageFonts(){
    	// Deletes only the recorded pack fonts. Paths whose files are already gone are skipped, so
    	// running this twice is harmless.
    	if(deleteFontPathList!=null){
    		for(int i=0; i < deleteFontPathList.size(); i++){
    			File file = new File(deleteFontPathList.get(i));
    			if(file.exists())
    				file.delete();    			
    		}    		
    	}
    }
    
    /**
     * Static so it works with any Context. It counts consigner and addressee profiles and returns
     * true only if both counts are above zero, closing both cursors and the helper before
     * returning.
     */
    static boolean addresseeAndConsignerAvailable(Context context){
    	boolean available = false;
    	DatabaseHelper helper = new DatabaseHelper(context);
    	helper.open();
    	Cursor consignerCursor = helper.getConsignerProfiles();
    	int consignerCount = consignerCursor.getCount();
    	Cursor addresseeCursor = helper.getAdresseeProfiles();
    	int addresseeCount = addresseeCursor.getCount();
    	if(consignerCount > 0 && addresseeCount > 0)
    		available = true;
    	consignerCursor.close();
    	addresseeCursor.close();
    	helper.closeAll();
    	return available;    	
    }
    
    private Dialog getNoConsignerAndAdresseeWarningDialog(){
    	Dialog noDataDialog = new Dialog(this);
    	AlertDialog.Builder noDataBuilder = new AlertDialog.Builder(this);
    	// Not cancelable, so the user must choose: OK opens ContactActivity to enter the missing
    	// profiles, and cancel dismisses the dialog.
    	noDataBuilder.setCancelable(false);
    	noDataBuilder.setMessage(R.string.no_consigner_and_addressee_available_warning);
    	noDataBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent startContactActivity = new Intent(EngravingHelperMainActivity.this, ContactActivity.class);
				startActivity(startContactActivity);				
			}
		});
    	
    	noDataBuilder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		});
    	return noDataBuilder.create();
    	
    }
    
    private Dialog getTooLessSpaceDialog(){
    	Dialog tooLessSpaceDialog = new Dialog(this);
    	AlertDialog.Builder tooLessWarningBuilder = new AlertDialog.Builder(this);
    	// Not cancelable, like the EULA dialog, so back cannot leave the app running without space.
    	tooLessWarningBuilder.setCancelable(false);
    	tooLessWarningBuilder.setMessage(R.string.too_less_memory_warning);
    	tooLessWarningBuilder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
				
			}
		});
    	return tooLessWarningBuilder.create();    	
    }
    
    /* *************************************
	 * helper for deleting temp files
	 **************************************/
    /**
     * deletes a directory with all files and sub-directories
     * @param path : Path to directory
     * @return true if successful, otherwise false
     */
	public static boolean deleteDirectory(File path) {
		// Recurses into subdirectories and deletes files, ignoring failures on individual entries.
		// The result reflects only the final delete of path itself, so a missing path returns
		// false. When listFiles returns null, it returns true without deleting path.
		if( path.exists() ) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		return( path.delete() );
	}
	
	private void deleteTempFiles(){
		String sdPath = Environment.getExternalStorageDirectory().toString();
		// These are the lite temp folders under external storage. The fonts folder is not removed
		// here; only the pack fonts listed in deleteFontPathList are deleted.
		String deleteImageDir = sdPath+"/omd_engraving_helper_lite/images/";
		String deletePhotoDir = sdPath + "/omd_engraving_helper_lite/photos/";
		deleteDirectory(new File(deleteImageDir));
		deleteDirectory(new File(deletePhotoDir));
		uninstallFontPackageFonts();
	}

	
	@Override
	public void onBackPressed() {
		try {
			// Back runs cleanup, and super then finishes the activity, so onDestroy runs it again;
			// the second pass finds the files already gone.
			deleteTempFiles(); //delete temp files
		}
		catch(Exception e) {
			// nothing to handle
		}	
		
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		try {
			deleteTempFiles(); //delete temp files
		}
		catch(Exception e) {
			// nothing to handle
		}	
		super.onDestroy();
	}
	
	/**
	 * Builds its progress dialog in the constructor and shows it in onPreExecute on the UI thread.
	 * It runs both copy methods in doInBackground and dismisses the dialog in onPostExecute.
	 * Per-file IOExceptions are swallowed inside the copy methods, so "NOK" results only from
	 * exceptions that escape them, such as a failed asset listing.
	 */
	private class CopyFontsToSD extends AsyncTask<String, Void, String>{

		private ProgressDialog mPd;
		private String title = "";
		private String message = "";
		private Context mContext;
		private String resultString = "";

		
		public CopyFontsToSD(Context ctx){
			mContext = ctx;			
			title = mContext.getString(R.string.progress_dialog_wait_message);
			message = mContext.getString(R.string.copy_fonts_to_sd_message);
			mPd = new ProgressDialog(mContext);
			mPd.setTitle(title);
			mPd.setMessage(message);
		}
		
		@Override
		protected String doInBackground(String... params) {

			try{
				 copyAssets();
				 copyPackageFonts();
				 // Set only after both copies return without throwing. The same value is stored in
				 // the field and returned, and onPostExecute reads the field.
				 resultString = "OK";
			}catch(Exception e){
				resultString = "NOK";
			}
			
			return resultString;
		}
		
		@Override
		protected void onPostExecute(String result) {
			mPd.dismiss();
			// Only failure gives feedback; on success the dialog simply closes.
			if(resultString.equals("NOK")){
				Toast.makeText(EngravingHelperMainActivity.this, R.string.font_load_failed, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {				
			mPd.show();
			super.onPreExecute();
		}
		
	}
	
	
}
