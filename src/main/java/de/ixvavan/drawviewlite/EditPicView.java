/*
 * Shows an editable photo: the source bitmap is scaled by a percentage, centred in a container of
 * fixed size, turned in 90-degree steps and drawn through a colour filter chosen by the current
 * mode. When cutting is allowed, finger moves build a path, and each draw turns that path into a
 * mask in bitmap coordinates. getCutBitMap then uses the mask to cut a piece from the source, and
 * from then on onDraw shows the piece instead of the whole picture until rebuild restores it. Most
 * setters store a value and invalidate, so changes are applied in onDraw, which rebuilds the
 * scaled bitmap and matrix each frame. What the view shows can be saved as a cropped PNG.
 */
package de.ixvavan.drawviewlite;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import de.ixvavan.customcomponentslite.CustomBitmap;
import de.ixvavan.engravinghelperlite.EditPhotoActivity;
import de.ixvavan.engravinghelperlite.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class EditPicView extends View implements View.OnTouchListener {
	// context
	private Context mContext;
	private EditPhotoActivity mActivity;
	
	// Position
	private float containerWidthCenter = 0;
	/**
	 * Half the container size, set in the constructor by integer division (601 wide gives 300);
	 * setMatrix centres the bitmap on this point.
	 */
	private float containerHeightCenter = 0;
	private int containerWidth = 0;
	private int containerHeight = 0;
	
	private int bitmapMaxScaleFactor;
	/**
	 * Percent of the source size used for drawing: 100 draws 1:1 and 150 turns a 400 px wide
	 * source into 600 px; the product is truncated, so 33 percent of 100 px gives 33 px.
	 */
	private int bitmapScaleFactor = 100;
	private Paint mBackgroundPaint = new Paint();
	private Paint mBitmapPaint = new Paint();

	private Matrix mBackgroundMatrix = new Matrix();
	
	/**
	 * Rotation in degrees around the bitmap centre; it only changes by rotateBgDegrees and is
	 * never wrapped, which postRotate accepts.
	 */
	private int bgPosition = 0;
	private int rotateBgDegrees = 90;
	
	// Bearbeitungswerte
	private float brightness = 1;
	/**
	 * Only the standard mode reads brightness, contrast and saturation, and threshold only feeds
	 * the threshold filter; saturation starting at 0 makes the standard mode grey.
	 */
	private float contrast = 1;
	private float threshold = 128;
	private float saturation = 0;
	
	// Liste der Modi
	private final int PIC_MODUS_STANDARD = 1;
	/**
	 * Mode codes set through setModus(int); codes above PIC_MODUS_SEPIA are redrawn behind a
	 * progress dialog, and the test code has no drawing case, so the view stays cleared.
	 */
	private final int PIC_MODUS_THRESHOLD = 2;
	private final int PIC_MODUS_NEGATIVE = 3;
	private final int PIC_MODUS_GHOST = 4;
	private final int PIC_MODUS_SEPIA = 5;
	private final int PIC_MODUS_DEPTH = 6;
	private final int PIC_MODUS_METAL = 7;
	private final int PIC_MODUS_TEST = 8;
	
	private int PIC_MODUS = PIC_MODUS_STANDARD;

	// die Matrix
	private float identityValue = 1;
	private float[] colorMatrix = {
			identityValue,0,0,0,  0,
			0,identityValue,0,0,  0,
			0,0,identityValue,0,  0,
			0,0,0,1,  0
	};
	
	// Colormatrix
	private ColorMatrix colorMatrixHelper = new ColorMatrix();
	private ColorMatrix colorMatrixHelper2 = new ColorMatrix();
	private ColorFilter colorFilter;
	private ColorFilter colorFilter2;
	/**
	 * Added with brightness to each colour row's offset in the standard mode, in 0–255 channel
	 * units.
	 */
	private float red = 1f;
	private float green = 1f;
	private float blue = 1f;
	
	// Cutting BitMap
	private boolean allowCut = false;
	private Paint mCutPaint = new Paint();
	private float pathWidth = 3f;
	private int pathColor = Color.GREEN;
	
	private float startCutPathX = 0;
	private float startCutPathY = 0;
	private float endCutPathX = 0;
	private float endCutPathY = 0;
	/**
	 * Touch points are also kept as [x, y] pairs, one start pair per down and one pair per move;
	 * both lists are cleared on each new down.
	 */
	private ArrayList<ArrayList<Float>> mCutPathStartPoints = new ArrayList<ArrayList<Float>>();
	private ArrayList<ArrayList<Float>> mCutPathCurrentMovePoints = new ArrayList<ArrayList<Float>>();
	
	private Path mCutPath = new Path();
	
	private Paint mMaskPaint = new Paint();
	/**
	 * Rebuilt on each draw while cutting: the size of the scaled base, transparent outside the
	 * filled path.
	 */
	private Bitmap maskImg = null;
	/**
	 * Non-null once a cut has been taken; its presence switches onDraw from the base picture to
	 * the piece.
	 */
	private Bitmap cutBitmap = null;
	/**
	 * Unscaled piece; onDraw rescales it each frame so a later scale change applies to the cut as
	 * well.
	 */
	private Bitmap originalCut = null;
	
	/**
	 * Source picture from the activity; it is only read, and every scaled copy is made from it.
	 */
	private Bitmap mEditPictureBitmap;
	
	/**
	 * Scaled copy of the source, remade each frame while no cut exists and set to null after a
	 * cut, which rebuild and the size getters test.
	 */
	private Bitmap bMap;
	
	public EditPicView(Context context, Bitmap bitmap, int maxSize, int photoScaleFactor, int itemWidth, int itemHeight, EditPhotoActivity activity) {
		super(context);
		mContext = context;
		mActivity = activity;
		containerWidthCenter = itemWidth / 2;
		containerHeightCenter = itemHeight / 2;
		bitmapMaxScaleFactor = photoScaleFactor;
		containerWidth = itemWidth;
		containerHeight = itemHeight;
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		
		mBackgroundPaint.setColor(Color.WHITE);
    	mBackgroundPaint.setAntiAlias(true);
		
    	mEditPictureBitmap = bitmap;
    	
    	// Cutting Paint
		mCutPaint.setColor(pathColor);
		mCutPaint.setStyle(Paint.Style.STROKE);
		mCutPaint.setStrokeWidth(pathWidth);
		mCutPaint.setAntiAlias(true);
		
		mMaskPaint.setAntiAlias(true);
		mMaskPaint.setStyle(Paint.Style.FILL);
		mMaskPaint.setColor(Color.GREEN);
		
		// Built once here so its size can be read before the first draw.
		bMap = getBaseBitmap();
	}
	/**
	 * Clears the canvas, then draws either the whole picture or the cut piece. On the whole
	 * picture the path is drawn on top and the mask recomputed, so getCutBitMap finds one matching
	 * the latest path, turn and scale. A scale that truncates to 0 px makes createScaledBitmap
	 * throw, which lands in the catch and shows a toast.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
		
		try {
			if( cutBitmap == null ) {
				bMap = getBaseBitmap();
		    	setMatrix(bMap);
		    	setModus(bMap, canvas);
				
		    	if( allowCut ) {
			    	canvas.drawPath(mCutPath, mCutPaint);
			    	cutArea(bMap);
				}
			} else if( cutBitmap != null ) {
				if( originalCut != null ) {
					// Rescaled from the unscaled piece so a changed scale factor applies; this
					// replaces the piece scaled in getCutBitMap.
					cutBitmap = getResizedBitmap(originalCut);
				}
				
				setMatrix(cutBitmap);
				setModus(cutBitmap, canvas);
			}
		} catch ( Exception e ) {
			Toast.makeText(mContext, mContext.getString(R.string.too_much_objects_exception_warning), Toast.LENGTH_SHORT).show();
		}
		
		super.onDraw(canvas);
	}
	
	/**
	 * With cutting allowed, a down starts a new path and each move adds a straight segment, all in
	 * view coordinates, the same space the path is drawn in. getAction is compared unmasked, so
	 * second-finger events match no branch. The event is always consumed and a redraw requested,
	 * even with cutting off.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		if( allowCut ) {
			if( event.getAction() == MotionEvent.ACTION_DOWN ) {
				mCutPath.reset();
				mCutPathStartPoints.clear();
				mCutPathCurrentMovePoints.clear();
				
				startCutPathX = event.getX();
				startCutPathY = event.getY();
				
				ArrayList<Float> pointList = new ArrayList<Float>();
				pointList.add(startCutPathX);
				pointList.add(startCutPathY);
				
				mCutPathStartPoints.add( pointList );
				
				mCutPath.moveTo( startCutPathX, startCutPathY );
			} else if( event.getAction() == MotionEvent.ACTION_MOVE ) {
				endCutPathX = event.getX();
				endCutPathY = event.getY();
				mCutPath.lineTo( endCutPathX, endCutPathY );
				
				ArrayList<Float> endPoints = new ArrayList<Float>();
				endPoints.add(endCutPathX);
				endPoints.add(endCutPathY);
				
				mCutPathCurrentMovePoints.add( endPoints );
			} else if( event.getAction() == MotionEvent.ACTION_UP ) {
				
			}
		}
		
		invalidate();
		
		return true;
	}
	
	/**
	 * Called from onDraw after the base has been drawn, so mBackgroundMatrix already holds this
	 * frame's placement; the mask is in scaled-bitmap pixels because it has the size of b.
	 */
	private void cutArea(Bitmap b) {
		int width = b.getWidth();
	    int height = b.getHeight();
	    
	    maskImg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas mMaskCanvas = new Canvas( maskImg );
	    
	    mMaskCanvas.drawColor(Color.TRANSPARENT);
	    
	    Path copyPath = new Path();
	    
	    // The touch path is in view coordinates; the inverse of the bitmap's matrix puts it into
	    // bitmap coordinates. With the unturned bitmap drawn at (40, 60), a touch at (100, 100)
	    // lands on mask pixel (60, 40); a turned bitmap is turned back.
	    Matrix viewToBitmap = new Matrix();
	    mBackgroundMatrix.invert(viewToBitmap);
	    mCutPath.transform(viewToBitmap, copyPath);
	    
	    // A fill paint fills the area the open stroke path encloses, joining its last point to its
	    // first.
	    mMaskCanvas.drawPath(copyPath, mMaskPaint);
	}
	
	/**
	 * Needs a mask made by cutArea during a draw with cutting on. Example of the stretch: a
	 * 1000×800 source at 50 percent gives a 500×400 base and mask, stretched back to 1000×800.
	 * Afterwards bMap is null, which makes onDraw show the piece and lets rebuild restore the
	 * base.
	 */
	public void getCutBitMap() {
		if( bMap != null ) {
			// The mask is traced on the scaled bitmap; stretched to the source's size it cuts the
			// piece unscaled, which is then scaled once by the scale factor.
			Bitmap sourceMask = Bitmap.createScaledBitmap(maskImg, mEditPictureBitmap.getWidth(), mEditPictureBitmap.getHeight(), true);
			cutBitmap = CustomBitmap.getCutArea(mEditPictureBitmap, sourceMask);
			originalCut = CustomBitmap.getCutArea(mEditPictureBitmap, sourceMask);
		} else {
			// With no base, the current piece is cut again with the last mask, which is not
			// stretched here.
			cutBitmap = CustomBitmap.getCutArea(cutBitmap, maskImg);
		}
		
		int bitmapWidth = cutBitmap.getWidth();
		int bitmapHeight = cutBitmap.getHeight();
		
		// Example: a 300×200 piece at 150 percent becomes 450×300.
		int maxWidth = bitmapScaleFactor * bitmapWidth / 100;
		int maxHeight = bitmapScaleFactor * bitmapHeight / 100;
		
		cutBitmap = Bitmap.createScaledBitmap(cutBitmap, maxWidth, maxHeight, true);
		
		if( bMap != null ) {
			bMap = null;
		}
		
		// The activity turns cutting off; rebuild turns it back on.
		mActivity.disableCut();
		
		invalidate();
	}
	
	/**
	 * onDraw calls this every frame while no cut exists, so a new scale factor shows on the next
	 * draw.
	 */
	private Bitmap getBaseBitmap() {
		int bitmapWidth = mEditPictureBitmap.getWidth();
    	int bitmapHeight = mEditPictureBitmap.getHeight();
    	
    	int maxWidth = bitmapScaleFactor * bitmapWidth / 100;
		int maxHeight = bitmapScaleFactor * bitmapHeight / 100;
    	
    	return Bitmap.createScaledBitmap(mEditPictureBitmap, maxWidth, maxHeight, true);
	}
	
	/**
	 * Same percentage rule as getBaseBitmap, applied to any bitmap; onDraw uses it on the unscaled
	 * cut piece.
	 */
	private Bitmap getResizedBitmap(Bitmap bitmap) {
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		
		int maxWidth = bitmapScaleFactor * bitmapWidth / 100;
		int maxHeight = bitmapScaleFactor * bitmapHeight / 100;
		
		return Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, true);
	}
	
	/**
	 * Moves the bitmap so its centre sits on the container centre, then turns it about that
	 * centre. Example: centre (300, 400) and a 201×100 bitmap give centre (100, 50) by integer
	 * division, offset (200, 350) and pivot (300, 400).
	 */
	private void setMatrix(Bitmap bitmap) {
		int scaledBitmapWidth = bitmap.getWidth();
		int scaledBitmapHeight = bitmap.getHeight();
		float scaledBitmapCenterWidth = scaledBitmapWidth / 2;
		float scaledBitmapCenterHeight = scaledBitmapHeight / 2;
		
		float scaledBitmapXPos = ( containerWidthCenter - scaledBitmapCenterWidth );
		float scaledBitmapYPos = ( containerHeightCenter - scaledBitmapCenterHeight );
		
		int objectXCenter = bitmap.getWidth() / 2;
		int objectYCenter = bitmap.getHeight() / 2;
		
		// Bitmap Matrix
		mBackgroundMatrix.setTranslate( scaledBitmapXPos, scaledBitmapYPos );
		mBackgroundMatrix.postRotate(bgPosition, objectXCenter + scaledBitmapXPos, objectYCenter + scaledBitmapYPos);
	}
	
	/**
	 * Draws the bitmap through mBackgroundMatrix with the filter of the current mode; the depth
	 * and metal modes instead draw a processed copy with a plain paint.
	 */
	private void setModus(Bitmap bitmap, Canvas canvas) {
		switch ( PIC_MODUS ) {
			case PIC_MODUS_STANDARD:
				// setSaturation resets the shared matrix before writing, so contrast and offsets
				// from the last frame do not pile up.
				colorMatrixHelper.setSaturation ( saturation );
				float[] helperArray = colorMatrixHelper.getArray();
				
				float contrastFactor = contrast;
				float brightnessFactor = brightness;
				
				// Each colour row is multiplied by contrast and its fifth value, an offset, gets
				// the channel value and brightness added; the alpha row is kept. Example:
				// saturation 0 gives the red row 0.213, 0.715, 0.072; contrast 2 makes it 0.426,
				// 1.43, 0.144, and the defaults add an offset of 2.
				colorMatrixHelper.set(new float[] {
					helperArray[0] * contrastFactor, helperArray[1] * contrastFactor, helperArray[2] * contrastFactor, helperArray[3] * contrastFactor, helperArray[4] * contrastFactor + red + brightnessFactor,
					helperArray[5] * contrastFactor, helperArray[6] * contrastFactor, helperArray[7] * contrastFactor, helperArray[8] * contrastFactor, helperArray[9] * contrastFactor + green + brightnessFactor,
					helperArray[10] * contrastFactor, helperArray[11] * contrastFactor, helperArray[12] * contrastFactor, helperArray[13] * contrastFactor, helperArray[14] * contrastFactor + blue + brightnessFactor,
					helperArray[15], helperArray[16], helperArray[17], helperArray[18], helperArray[19]
				});
				
				colorFilter = new ColorMatrixColorFilter(colorMatrixHelper);
				
				mBitmapPaint.setColorFilter(colorFilter);
				canvas.drawBitmap(bitmap, mBackgroundMatrix, mBitmapPaint);
			break;
			case PIC_MODUS_THRESHOLD:
				ColorFilter threshold2 = CustomBitmap.thresholdModus(colorMatrixHelper, threshold);
				
				// A fresh paint keeps the standard mode's filter on mBitmapPaint untouched.
				Paint paint = new Paint();
				paint.setColorFilter(threshold2);
				canvas.drawBitmap(bitmap, mBackgroundMatrix, paint);
			break;
			case PIC_MODUS_NEGATIVE:
				ColorFilter negative = CustomBitmap.negativeModus(colorMatrixHelper);
				
				Paint paint2 = new Paint();
				paint2.setColorFilter(negative);
				canvas.drawBitmap(bitmap, mBackgroundMatrix, paint2);
			break;
			case PIC_MODUS_GHOST:
				ColorFilter ghost = CustomBitmap.ghostModus(colorMatrixHelper);
				
				Paint paint3 = new Paint();
				paint3.setColorFilter(ghost);
				canvas.drawBitmap(bitmap, mBackgroundMatrix, paint3);
			break;
			case PIC_MODUS_SEPIA:
				ColorFilter sepia = CustomBitmap.sepiaModus(colorMatrixHelper);
				
				Paint paint4 = new Paint();
				paint4.setColorFilter(sepia);
				canvas.drawBitmap(bitmap, mBackgroundMatrix, paint4);
			break;
			case PIC_MODUS_DEPTH:
				Bitmap colorDepth = CustomBitmap.decreaseColorDepth(bitmap, 50);
				canvas.drawBitmap(colorDepth, mBackgroundMatrix, new Paint());
			break;
			case PIC_MODUS_METAL:
				Bitmap metal = CustomBitmap.engrave(bitmap);
				canvas.drawBitmap(metal, mBackgroundMatrix, new Paint());
			break;
		}
	}
	
	/**
	 * Saves what the view shows, not the source: the drawing cache is cropped by CustomBitmap and
	 * written as a PNG named newFilePath plus .png in a folder on external storage, created when
	 * missing. A failed open or write shows a toast and returns before the media scan.
	 */
	public void saveEditPicCanvas(String newFilePath) {
		File path = new File(Environment.getExternalStorageDirectory() + "/omd_engraving_helper_lite/patterns/");
		if( !path.exists() ) {
			path.mkdirs();
		}
		
		try {
			this.setDrawingCacheEnabled(true);
			
			final File file = new File(Environment.getExternalStorageDirectory() + "/omd_engraving_helper_lite/patterns/" + newFilePath + ".png" );
			
			try (FileOutputStream stream = new FileOutputStream( file )) {
				
				Bitmap bm = this.getDrawingCache();
				
				bm = CustomBitmap.getCroppedBitmap( bm );
				
				// PNG is lossless, so the quality value 100 has no effect.
				bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
				
				stream.flush();
			}
			
			// Tell the media scanner about the new file so that it is
			// immediately available to the user. 
			MediaScannerConnection.scanFile(mContext,
					new String[] { file.toString() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
							
						}
			});
		} catch (FileNotFoundException fnEx) {
			Toast.makeText(mContext, R.string.save_edit_pic_aborted_warning, Toast.LENGTH_LONG).show();
			return;
		} catch (IOException e) {
			Toast.makeText(mContext, R.string.save_edit_pic_aborted_warning, Toast.LENGTH_LONG).show();
			return;
		}
	}
	
	/**
	 * Four right turns give 360, the same placement as 0.
	 */
	public void rotateBgRight() {
		bgPosition += rotateBgDegrees;
		invalidate();
	}
	
	public void rotateBgLeft() {
		bgPosition -= rotateBgDegrees;
		invalidate();
	}
	
	/**
	 * Size of the scaled base, or 0 once a cut has set bMap to null.
	 */
	public int getBitmapWidth() {
		int bitmapWidth = 0;
		if( bMap != null ) {
			bitmapWidth = bMap.getWidth();
		}
		
		return bitmapWidth;
	} 
	
	public int getBitmapHeight() {
		int bitmapHeight = 0;
		if( bMap != null ) {
			bitmapHeight = bMap.getHeight();
		}
		
		return bitmapHeight;
	}
	
	/**
	 * Applied on the next draw, which rebuilds the base or rescales the cut piece.
	 */
	public void setScaleFactor( int scale ) {
		bitmapScaleFactor = scale;
		
		invalidate();
	}
	
	public int getScaleFactor() {
		return bitmapScaleFactor;
	}
	
	public void setBrightness(float newBrightnessValue) {
		brightness = newBrightnessValue;
		
		invalidate();
	}
	
	public void setContrast( float newContrastValue ) {
		this.contrast = newContrastValue;
		
		invalidate();
	}
	
	public void setThreshold( float newThresholdValue ) {
		this.threshold = newThresholdValue;
		
		invalidate();
	}
	
	public void setRed( float newRedValue ) {
		this.red = newRedValue;
		
		invalidate();
	}
	
	public void setGreen( float newGreenValue ) {
		this.green = newGreenValue;
		
		invalidate();
	}
	
	public void setBlue( float newBlueValue ) {
		this.blue = newBlueValue;
		
		invalidate();
	}
	
	public void setModus( int modus ) {
		PIC_MODUS = modus;
		
		// Modes after sepia (depth, metal and the unused test value) go through RefreshTask so a
		// progress dialog is up while the redraw is queued.
		if( PIC_MODUS > PIC_MODUS_SEPIA ) {
			// An AsyncTask runs only once, so each call makes a new task.
			RefreshTask refreshTask = new RefreshTask();
			refreshTask.execute();
		} else {
			invalidate();
		}
	}
	
	public void setSaturation( float newValue ) {
		this.saturation = newValue;
		
		invalidate();
	}
	
	/**
	 * Does not redraw; the path shows after the next touch, which invalidates.
	 */
	public void setAllowCut( boolean allow ) {
		allowCut = allow;
	}
	
	/**
	 * Only after a cut (bMap null) are the base, an empty path and the activity's cut option
	 * restored; the cut bitmaps are recycled and dropped in any case, which returns onDraw to the
	 * whole picture.
	 */
	public void rebuild() {
		if( bMap == null ) {
			bMap = getBaseBitmap();
		
			mCutPath.reset();
			
			mActivity.enableCut();
		}
		if( cutBitmap != null ) {
			cutBitmap.recycle();
			cutBitmap = null;
		}
		if( originalCut != null ) {
			originalCut.recycle();
			originalCut = null;
		}
		
		invalidate();
	}
	
	// Refresh Task
	private class RefreshTask extends AsyncTask<String, Void, String> {
		
		/**
		 * Created with each task, so each run has its own dialog.
		 */
		ProgressDialog pd = new ProgressDialog(mContext);
		
		@Override
		protected void onPostExecute(String result) {
			// doInBackground does no work, so this runs on the UI thread right after onPreExecute.
			invalidate();
			pd.dismiss();
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			pd.setTitle(mContext.getString(R.string.edit_image_pd_title));
			pd.setMessage(mContext.getString(R.string.edit_image_pd_message));
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			return null;
		}
	}
}
