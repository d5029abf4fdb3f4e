/*
 * Renders an editable engraving layout: a background photo scaled by a percentage and turned in
 * 90-degree steps, one live item (text, or an image object) that follows the finger, and any
 * number of placed texts and objects kept in parallel lists. onTouch moves the live item; a second
 * finger held still starts a Timer that cycles an edit mode, and while a mode is active each drag
 * changes the size or rotation and reports the value to the activity. fixText and fixObject copy
 * the live state into the lists, and onDraw repaints every layer from that state on each frame.
 * The save methods write the rendered view, or each placed text on its own, as PNG files and
 * collect their URIs in mTransferList. The constructor decodes the background, which every draw
 * needs, and onDestroyDrawView recycles the bitmaps at the end.
 */
package de.ixvavan.drawviewlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import de.ixvavan.customcomponentslite.CustomBitmap;
import de.ixvavan.engravinghelperlite.CreateEngravingPatternActivity;
import de.ixvavan.engravinghelperlite.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DrawView extends View implements View.OnTouchListener {
	/**
	 * Decoded once in the constructor as a mutable copy; it is null if decoding fails, and then
	 * setBitmapPattern throws on every draw and onDraw shows its warning toast.
	 */
	private Bitmap backgroundBitmap;
	/**
	 * Scaled copy of the background, rebuilt on every draw; its size is what getBitmapWidth and
	 * getBitmapHeight report.
	 */
	private Bitmap bMap;
	/**
	 * Scaled bitmap of the live image object; onTouch uses its size to centre the object on the
	 * finger, and setText sets it back to null.
	 */
	private Bitmap mPatternObject;
	private String backgroundFilePath = "";
	/**
	 * Filled by integer division before widening to float, so a container 1081 px wide gets a
	 * centre of 540, not 540.5.
	 */
	private float containerWidthCenter = 0, containerHeightCenter = 0;
	private Paint mTextPaint = new Paint();
	private Paint mFixedTextPaint = new Paint();
	/**
	 * Baseline origin of the live text, as Canvas.drawText expects, not its top-left corner.
	 */
	private float textPosX = 100, textPosY = 100;
	private String engravingText = "";
	private Paint paint = new Paint();
	private Paint mPatternRectanglePaint = new Paint();
	/**
	 * These eight lists are parallel: fixText appends to each, removeLastTextObject removes the
	 * same index from each, and the draw and save loops read index i from all of them, so they
	 * must always have equal length.
	 */
	private ArrayList<String> mTextList = new ArrayList<String>();
	private ArrayList<ArrayList<Float>> mSaveTextPositionList = new ArrayList<ArrayList<Float>>();
	private ArrayList<Float> mTextSizeList = new ArrayList<Float>();
	private ArrayList<Float> mTextRotationList = new ArrayList<Float>();
	private ArrayList<Float> mTextArcList = new ArrayList<Float>();
	private ArrayList<Float> mTextArcStartList = new ArrayList<Float>();
	private ArrayList<Integer> mTextColorList = new ArrayList<Integer>();
	private ArrayList<String> mTextFontList = new ArrayList<String>();
	/**
	 * Sliding window of up to six live-object positions, sampled by the long-press Timer.
	 */
	private ArrayList<ArrayList<Float>> mMotionDetectorList = new ArrayList<ArrayList<Float>>();
	/**
	 * Four parallel lists for placed image objects (file path, position, rotation, size percent),
	 * appended by fixObject and trimmed together by removeLastPatternObject.
	 */
	private ArrayList<String> mPatternObjectPathList = new ArrayList<String>();
	private ArrayList<ArrayList<Float>> mPatternObjectPositionList = new ArrayList<ArrayList<Float>>();
	private ArrayList<Float> mPatternObjectRotationList = new ArrayList<Float>();
	private ArrayList<Float> mPatternObjectSizeList = new ArrayList<Float>();
	private Matrix mFixedPatternObjectMatrix = new Matrix();
	/**
	 * Only element 0 is read; setPatternObject and setFixedPatternObjects pass it to CustomBitmap
	 * when an image is larger than the container.
	 */
	private int[] patternObjectScaleDimensions = new int[4];

	private Typeface currentFont;
	private Typeface mFixedFont;

	/**
	 * rotation is in degrees and is shared by the live text and the live object; arc is the radius
	 * of the circle that arched text follows; arcStart of exactly 0 means straight text, and any
	 * other value draws the text on that circle, turned by arcStart degrees.
	 */
	private float rotation = 0, arc = 0, arcStart = 0;
	private Rect mRect = new Rect();
	private Rect mDrawRect = new Rect();
	private String patternObjectFilePath = "";
	private float patternObjectXPos = 0, patternObjectYPos = 0;
	private RectF oval = new RectF();
	final RectF drawTextOval = new RectF();
	private Path path = new Path();
	private Path drawTextPath = new Path();
	private Matrix mMatrix = new Matrix();
	private Matrix mDrawnMatrix = new Matrix();
	private Matrix mPatternObjectMatrix = new Matrix();
	private Matrix mBackgroundMatrix = new Matrix();

	private boolean setDraggable = false;
	/**
	 * Also serves as the size percentage of the live object: setPatternObject grows the image by
	 * textSize percent, so 40 turns a 100 px wide image into 140 px.
	 */
	private float textSize = 40;
	private float textLength = 0;
	/**
	 * Background size as a percentage of the decoded image; 100 keeps the original size.
	 */
	private int bitmapScaleFactor = 100;
	private int bitmapMaxScaleFactor = 0;
	/**
	 * When true and a pattern file path is set, onDraw draws the live image object, and
	 * setTextToBitmapPattern skips the live text.
	 */
	private boolean allowSetObject = false;
	private Context mContext;

	private int containerWidth = 0;
	private int containerHeight = 0;

	private int fixedTextColor = Color.GREEN;
	private Paint mBitmapPatternPaint;

	private String fontName = "";

	/**
	 * bgPosition collects these steps without any bound: two right turns give 180, four give 360,
	 * which draws the same as 0.
	 */
	private int rotateBgDegrees = 90;
	private int bgPosition = 0;
	private ArrayList<ArrayList<Float>> oldSpacingList = new ArrayList<ArrayList<Float>>();
	/**
	 * Mode codes that are only compared with each other; EDIT_MODE starts at MODE_NONE.
	 */
	private int MODE_NONE = 5, MODE_RESIZE = 6, MODE_ROTATE = 7;
	/**
	 * Written from the Timer thread in listenToUserAction and read on the UI thread in onTouch and
	 * onDraw, hence volatile.
	 */
	private volatile int EDIT_MODE = MODE_NONE;
	/**
	 * Set by getIsMoving on the Timer thread and read right after by the same Timer task.
	 */
	private volatile boolean isMoving = true;
	/**
	 * Where the first finger went down; resize and rotate compare each move against this point,
	 * not against the previous move.
	 */
	private float startRotationXPoint = 0, startRotationYPoint = 0;
	private float textWidth = 0, textArcOvalHeight = 0, textArcOvalWidth = 0;
	/**
	 * URIs of written files and, after getTransferUriList, of placed objects; the two-argument
	 * save methods clear it first.
	 */
	private ArrayList<String> mTransferList = new ArrayList<String>();

	private Timer mLongPressListener;

	/**
	 * Receives the new size and rotation values, so its input fields follow gesture edits.
	 */
	private CreateEngravingPatternActivity mActivity;

	/**
	 * Stores the container size and the activity, registers itself as its own touch listener, and
	 * decodes the background, so a bad file path shows up as a null backgroundBitmap from the
	 * first draw on.
	 */
	public DrawView(final Context context, String filePath, int maxSize, int photoScaleFactor,
			int containerWidthSize, int containerHeightSize, boolean isPhoto, CreateEngravingPatternActivity activity) {
		super(context);

		mContext = context;
		backgroundFilePath = filePath;
		containerWidthCenter = containerWidthSize / 2;
		containerHeightCenter = containerHeightSize / 2;

		bitmapMaxScaleFactor = photoScaleFactor;
		containerWidth = containerWidthSize;
		containerHeight = containerHeightSize;
		currentFont = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		mActivity = activity;

		setFocusable(true);
		setFocusableInTouchMode(true);

		setOnTouchListener(this);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);

		mTextPaint.setColor(Color.GREEN);
		mTextPaint.setTextSize(textSize);

		// Must happen before the first onDraw, because setBitmapPattern reads the bitmap's size at
		// once.
		backgroundBitmap = decodeBackgroundBitmap(mContext);
		// A null paint draws the background opaque; setBackgroundTransparent swaps in a paint with
		// alpha 0.
		mBitmapPatternPaint = null;
	}

	/**
	 * Paints the layers in a fixed order (background, texts, live object, placed objects), so
	 * later layers cover earlier ones. Each layer has its own try block, so if one layer throws, a
	 * toast appears and the remaining layers are still drawn.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		// CLEAR mode wipes the canvas to transparent rather than black, so pixels left uncovered
		// stay transparent in the saved drawing cache.
		canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
		try {
			setBitmapPattern(canvas);
		} catch (Exception e) {
			Toast.makeText(mContext,
					mContext.getString(R.string.too_much_objects_exception_warning), Toast.LENGTH_SHORT).show();
		}
		try {
			setTextToBitmapPattern(canvas);
		} catch (Exception e) {
			Toast.makeText(mContext,
					mContext.getString(R.string.too_much_objects_exception_warning), Toast.LENGTH_SHORT).show();
		}

		if (allowSetObject == true && patternObjectFilePath.length() > 0) {
			try {
				setPatternObject(canvas, patternObjectFilePath);
			} catch (Exception e) {
				Toast.makeText(mContext, mContext.getString(R.string.resource_too_big_exception_warning), Toast.LENGTH_SHORT).show();
			}

		}

		try {
			setFixedPatternObjects(canvas);
		} catch (Exception e) {
			Toast.makeText(mContext,
					mContext.getString(R.string.too_much_objects_exception_warning), Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// With no edit mode active, a drag moves the live text and the live object together;
		// whichever one is drawn uses its own coordinates.
		if (event.getAction() == MotionEvent.ACTION_MOVE
				&& EDIT_MODE == MODE_NONE) {
			float textWidth = mTextPaint.measureText(engravingText);
			Rect rect = new Rect();
			mTextPaint.getTextBounds(engravingText, 0, engravingText.length(),
					rect);
			// Straight text is centred on the finger horizontally and its baseline sits 50 px
			// above it: a text 200 px wide with the finger at (300, 400) gets its origin at (200,
			// 350).
			if (arcStart == 0) {
				this.textPosX = event.getX() - (textWidth / 2);
				this.textPosY = event.getY() - 50;
			} else {
				this.textPosX = event.getX() - (textArcOvalWidth / 2 - arc)
						- rotation;
				this.textPosY = event.getY()
						- (textArcOvalHeight / 2 - arc / 2 - rotation);
			}
			// Without an object bitmap the sizes stay 0, so the object's top-left corner lands on
			// the finger.
			int patternObjectWidth = 0;
			int patternObjectHeight = 0;
			if (mPatternObject != null) {
				patternObjectWidth = mPatternObject.getWidth();
				patternObjectHeight = mPatternObject.getHeight();
			}

			patternObjectXPos = event.getX() - patternObjectWidth / 2;
			patternObjectYPos = event.getY() - patternObjectHeight / 2;
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startRotationYPoint = event.getY();
			startRotationXPoint = event.getX();
		}
		// Lifting the finger cancels any pending long-press timer, so a mode change needs the
		// fingers to stay down.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			stopListenToUserAction();
		}
		// Masking removes the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
		// finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_MOVE:

			// In resize or rotate mode, each move event applies one step; any exception is
			// dropped, so a failed step does not end touch handling.
			try {
				if (mPatternObject == null) {
					if (EDIT_MODE == MODE_RESIZE) {
						touchAndZoom(event);
					} else if (EDIT_MODE == MODE_ROTATE) {
						touchAndRotate(event);
					}
				} else {
					if (EDIT_MODE == MODE_RESIZE) {
						touchAndZoom(event);
					} else if (EDIT_MODE == MODE_ROTATE) {
						touchAndRotate(event);
					}
				}
			} catch (Exception e) {

			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger going down starts the long-press timer in every mode.
			listenToUserAction(event);
			break;

		case MotionEvent.ACTION_POINTER_UP:
			oldSpacingList.clear();
			break;
		}

		// Always consumes the event, so the view keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * Each move event above the down point shrinks the size by 2 and each one below grows it by 2,
	 * so the change depends on how many events arrive, not on the distance moved: ten events below
	 * add 20. Only text is clamped at 0; with an object the value may go negative, which
	 * setPatternObject turns into a smaller image.
	 */
	private void touchAndZoom(MotionEvent event) {
		if (event.getY() < startRotationYPoint) {
			textSize -= 2;
			if (mPatternObject == null && textSize < 0) {
				textSize = 0;
			}
			setTextSize(textSize);
			mActivity.actualizeTextSizeField(textSize);
		} else if (event.getY() > startRotationYPoint) {
			textSize += 2;
			setTextSize(textSize);
			mActivity.actualizeTextSizeField(textSize);
		} else {
			if (event.getX() > startRotationXPoint) {

			} else {

			}
		}
	}

	/**
	 * Each move event above the down point adds 5 degrees and each one below subtracts 5, with the
	 * result clamped to the range -360 to 360; the activity's rotation field is updated on every
	 * step.
	 */
	private void touchAndRotate(MotionEvent event) {
		if (event.getY() < startRotationYPoint) {
			rotation += 5;
			if (rotation > 360) {
				rotation = 360;
			}
			setTextRotation(rotation);
			mActivity.actualizeRotationField(rotation);
		} else if (event.getY() > startRotationYPoint) {
			rotation -= 5;
			if (rotation < -360) {
				rotation = -360;
			}
			setTextRotation(rotation);
			mActivity.actualizeRotationField(rotation);
		} else {
			if (event.getX() > startRotationXPoint) {

			} else {

			}
		}
		setTextRotation(rotation);
	}

	/**
	 * Records the current object position and reports whether the oldest and newest of the last
	 * six samples differ by at least 5 px on either axis. It runs on the Timer thread, so it and
	 * resetAll hold the view's lock for the motion list.
	 */
	private synchronized boolean getIsMoving() {
		// The oldest sample is dropped before the new one is added, so index 5 is always the
		// newest and index 0 the one from 2.5 s earlier. With fewer than six samples, get(5)
		// throws, the caller swallows it, and isMoving keeps its earlier value. The list is only
		// emptied by resetAll, so a timer started later can decide on its very first tick.
		if (mMotionDetectorList.size() == 6) {
			mMotionDetectorList.remove(0);
		}

		ArrayList<Float> XYList = new ArrayList<Float>();
		XYList.add(patternObjectXPos);
		XYList.add(patternObjectYPos);
		mMotionDetectorList.add(XYList);

		float pointerX1 = mMotionDetectorList.get(0).get(0);
		float pointerX2 = mMotionDetectorList.get(5).get(0);
		float pointerY1 = mMotionDetectorList.get(0).get(1);
		float pointerY2 = mMotionDetectorList.get(5).get(1);

		float differenceX, differenceY;
		differenceX = (pointerX1 - pointerX2);
		differenceY = (pointerY1 - pointerY2);

		if (differenceX < 0) {
			differenceX = differenceX * (-1);
		}
		if (differenceY < 0) {
			differenceY = differenceY * (-1);
		}

		isMoving = true;
		// "Still" only if both axes moved less than 5 px, so a drag along one axis counts as moving.
		if (differenceY < 5 && differenceX < 5) {
			isMoving = false;
		} else {
			isMoving = true;
		}

		return isMoving;
	}

	// A held, resting multi-touch cycles through none -> resize -> rotate -> none.
	private void listenToUserAction(MotionEvent event) {
		// A further finger replaces the running timer, which would otherwise cycle on forever.
		stopListenToUserAction();
		// A new Timer thread starts for each second finger; its first check runs after 1000 ms,
		// then every 500 ms.
		mLongPressListener = new Timer();
		mLongPressListener.schedule(new TimerTask() {
			@Override
			public void run() {

				try {
					// An exception from a window that is not yet full is ignored; isMoving then
					// still holds its earlier value, which starts out true.
					getIsMoving();
				} catch (Exception e) {

				}
				// Every mode change also cancels this timer, so one hold moves the mode on by one
				// step only; the next step needs another second finger to go down.
				if (isMoving == false) {
					if (EDIT_MODE == MODE_NONE) {
						EDIT_MODE = MODE_RESIZE;
						// The mode changes on the Timer thread, but invalidate must run on the UI
						// thread; RefreshTask reaches it through onPostExecute.
						RefreshTask refresher = new RefreshTask();
						refresher.execute();
						stopListenToUserAction();

					} else if (EDIT_MODE == MODE_RESIZE) {
						EDIT_MODE = MODE_ROTATE;
						RefreshTask refresher = new RefreshTask();
						refresher.execute();
						stopListenToUserAction();
					}

					else if (EDIT_MODE == MODE_ROTATE) {
						EDIT_MODE = MODE_NONE;

						RefreshTask refresher = new RefreshTask();
						refresher.execute();
						stopListenToUserAction();
					}

				}

			}

		}, 1000, 500);

	}

	private void stopListenToUserAction() {
		// The cancelled Timer stays referenced; cancelling it again has no effect.
		if (mLongPressListener != null) {

			mLongPressListener.cancel();

		}

	}

	/**
	 * Does no background work; its only job is to call invalidate from onPostExecute, which
	 * AsyncTask runs on the UI thread.
	 */
	private class RefreshTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPostExecute(String result) {

			invalidate();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			return null;
		}

	}

	/**
	 * Draws the rotate-mode frame: a stroke rectangle 10 px inside the canvas, a quarter arc in a
	 * 100 px box near each corner, and a V-shaped tip near the ends of each arc. It draws under
	 * whatever transform the canvas currently has, so it turns with the live text, and it changes
	 * the shared mPatternRectanglePaint.
	 */
	private void drawRotationRectangle(Canvas canvas, int color) {

		if (mPatternRectanglePaint != null) {
			mPatternRectanglePaint.setStrokeWidth(5.0f);
			mPatternRectanglePaint.setColor(color);
			mPatternRectanglePaint.setStyle(Paint.Style.STROKE);
			mPatternRectanglePaint.setAntiAlias(true);
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		float rectLeft = 10;
		float rectTop = 10;
		float rectRight = width - 10;
		float rectBottom = height - 10;
		canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom,
				mPatternRectanglePaint);
		// A local path, so the field path holding the live text's circle is left untouched.
		Path path = new Path();

		RectF upperLeftOval = new RectF();
		// Top-left arc box runs from (30, 30) to (130, 130); the sweep from 180 to 270 degrees
		// goes from the left side up to the top.
		upperLeftOval.set(rectLeft + 20, rectTop + 20, rectLeft + 120, rectTop
				+ 120);
		path.addArc(upperLeftOval, 180, 90);

		RectF rightUpperOval = new RectF();
		rightUpperOval.set(rectRight - 120, rectTop + 20, rectRight - 20,
				rectTop + 120);
		path.addArc(rightUpperOval, 270, 90);

		RectF rightBottomOval = new RectF();
		rightBottomOval.set(rectRight - 120, rectBottom - 120, rectRight - 20,
				rectBottom - 20);
		path.addArc(rightBottomOval, 0, 90);

		RectF leftBottomOval = new RectF();
		leftBottomOval.set(rectLeft + 20, rectBottom - 120, rectLeft + 120,
				rectBottom - 20);
		path.addArc(leftBottomOval, 90, 90);

		float arcLeftXPosStart = rectLeft + 20;
		float arcLeftYPosStart = rectTop + 80;
		path.moveTo(arcLeftXPosStart, arcLeftYPosStart);
		path.lineTo(arcLeftXPosStart - 20, arcLeftYPosStart - 20);
		path.moveTo(arcLeftXPosStart, arcLeftYPosStart);
		path.lineTo(arcLeftXPosStart + 20, arcLeftYPosStart - 20);

		float arcLeftXPosStartPointRight = rectLeft + 80;
		float arcLeftYPosStartPointRight = rectTop + 20;
		path.moveTo(arcLeftXPosStartPointRight, arcLeftYPosStartPointRight);
		path.lineTo(arcLeftXPosStartPointRight - 20,
				arcLeftYPosStartPointRight - 20);
		path.moveTo(arcLeftXPosStartPointRight, arcLeftYPosStartPointRight);
		path.lineTo(arcLeftXPosStartPointRight - 20,
				arcLeftYPosStartPointRight + 20);

		float arcLeftBottomXPosStart = rectLeft + 20;
		float arcLeftYBottomPosStart = rectBottom - 80;
		path.moveTo(arcLeftBottomXPosStart, arcLeftYBottomPosStart);
		path.lineTo(arcLeftBottomXPosStart - 20, arcLeftYBottomPosStart + 20);
		path.moveTo(arcLeftBottomXPosStart, arcLeftYBottomPosStart);
		path.lineTo(arcLeftBottomXPosStart + 20, arcLeftYBottomPosStart + 20);

		float arcLeftBottomXPosStartPointRight = rectLeft + 80;
		float arcLeftYBottomPosStartPointRight = rectBottom - 20;
		path.moveTo(arcLeftBottomXPosStartPointRight,
				arcLeftYBottomPosStartPointRight);
		path.lineTo(arcLeftBottomXPosStartPointRight - 20,
				arcLeftYBottomPosStartPointRight - 20);
		path.moveTo(arcLeftBottomXPosStartPointRight,
				arcLeftYBottomPosStartPointRight);
		path.lineTo(arcLeftBottomXPosStartPointRight - 20,
				arcLeftYBottomPosStartPointRight + 20);

		float arcRightXPosStart = rectRight - 20;
		float arcRightYPosStart = rectTop + 80;
		path.moveTo(arcRightXPosStart, arcRightYPosStart);
		path.lineTo(arcRightXPosStart - 20, arcRightYPosStart - 20);
		path.moveTo(arcRightXPosStart, arcRightYPosStart);
		path.lineTo(arcRightXPosStart + 20, arcRightYPosStart - 20);

		float arcRightXPosStartPointLeft = rectRight - 80;
		float arcRightYPosStartPointLeft = rectTop + 20;
		path.moveTo(arcRightXPosStartPointLeft, arcRightYPosStartPointLeft);
		path.lineTo(arcRightXPosStartPointLeft + 20,
				arcRightYPosStartPointLeft - 20);
		path.moveTo(arcRightXPosStartPointLeft, arcRightYPosStartPointLeft);
		path.lineTo(arcRightXPosStartPointLeft + 20,
				arcRightYPosStartPointLeft + 20);

		float arcRightBottomXPosStart = rectRight - 20;
		float arcRightYBottomPosStart = rectBottom - 80;
		path.moveTo(arcRightBottomXPosStart, arcRightYBottomPosStart);
		path.lineTo(arcRightBottomXPosStart - 20,
				arcRightYBottomPosStart + 20);
		path.moveTo(arcRightBottomXPosStart, arcRightYBottomPosStart);
		path.lineTo(arcRightBottomXPosStart + 20, arcRightYBottomPosStart + 20);

		float arcRightBottomXPosStartPointLeft = rectRight - 80;
		float arcRightYBottomPosStartPointLeft = rectBottom - 20;
		path.moveTo(arcRightBottomXPosStartPointLeft,
				arcRightYBottomPosStartPointLeft);
		path.lineTo(arcRightBottomXPosStartPointLeft + 20,
				arcRightYBottomPosStartPointLeft - 20);
		path.moveTo(arcRightBottomXPosStartPointLeft,
				arcRightYBottomPosStartPointLeft);
		path.lineTo(arcRightBottomXPosStartPointLeft + 20,
				arcRightYBottomPosStartPointLeft + 20);

		canvas.drawPath(path, mPatternRectanglePaint);

	}

	/**
	 * Draws the resize-mode frame: a stroke rectangle 25 px inside the canvas and a right triangle
	 * at each corner, reaching 20 px beyond it. The top-left one runs through (5, 5), (5, 45) and
	 * (45, 5).
	 */
	private void drawResizeRectangle(Canvas canvas, int color) {

		if (mPatternRectanglePaint != null) {
			mPatternRectanglePaint.setStrokeWidth(5.0f);
			mPatternRectanglePaint.setColor(color);
			mPatternRectanglePaint.setStyle(Paint.Style.STROKE);
			mPatternRectanglePaint.setAntiAlias(true);
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		float rectLeft = 25;
		float rectTop = 25;
		float rectRight = width - 25;
		float rectBottom = height - 25;
		canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom,
				mPatternRectanglePaint);
		Path path = new Path();

		float arcLeftXPos = rectLeft - 20;
		float arcLeftYPos = rectTop - 20;
		path.moveTo(arcLeftXPos, arcLeftYPos);
		path.lineTo(arcLeftXPos, arcLeftYPos + 40);
		path.lineTo(arcLeftXPos + 40, arcLeftYPos);
		path.lineTo(arcLeftXPos, arcLeftYPos);

		float arcLeftBottomXPos = rectLeft - 20;
		float arcLeftBottomYPos = rectBottom + 20;
		path.moveTo(arcLeftBottomXPos, arcLeftBottomYPos);
		path.lineTo(arcLeftBottomXPos, arcLeftBottomYPos - 40);
		path.lineTo(arcLeftBottomXPos + 40, arcLeftBottomYPos);
		path.lineTo(arcLeftBottomXPos, arcLeftBottomYPos);

		float arcRightXPos = rectRight + 20;
		float arcRightYPos = rectTop - 20;
		path.moveTo(arcRightXPos, arcRightYPos);
		path.lineTo(arcRightXPos, arcRightYPos + 40);
		path.lineTo(arcRightXPos - 40, arcRightYPos);
		path.lineTo(arcRightXPos, arcRightYPos);

		float arcRightBottomXPos = rectRight + 20;
		float arcRightBottomYPos = rectBottom + 20;
		path.moveTo(arcRightBottomXPos, arcRightBottomYPos);
		path.lineTo(arcRightBottomXPos, arcRightBottomYPos - 40);
		path.lineTo(arcRightBottomXPos - 40, arcRightBottomYPos);
		path.lineTo(arcRightBottomXPos, arcRightBottomYPos);

		canvas.drawPath(path, mPatternRectanglePaint);
	}

	/**
	 * Scales the background with integer percent math, centres it in the container and turns it
	 * about its own centre by bgPosition. Example: 2000x1000 at 50 becomes 1000x500; with a
	 * 1080x1920 container the centre is (540, 960), so the top-left corner is (40, 710). A factor
	 * giving a size of 0 makes createScaledBitmap throw, and onDraw then shows its warning.
	 */
	private void setBitmapPattern(Canvas patternCanvas) {
		int bitmapWidth = backgroundBitmap.getWidth();
		int bitmapHeight = backgroundBitmap.getHeight();

		int scaleWidth = (bitmapScaleFactor * bitmapWidth) / 100;
		int scaleHeight = (bitmapScaleFactor * bitmapHeight) / 100;

		bMap = Bitmap
				.createScaledBitmap(backgroundBitmap, scaleWidth, scaleHeight, true);

		int scaledBitmapWidth = bMap.getWidth();
		int scaledBitmapHeight = bMap.getHeight();
		float scaledBitmapCenterWidth = scaledBitmapWidth / 2;
		float scaledBitmapCenterHeight = scaledBitmapHeight / 2;
		float scaledBitmapXPos = containerWidthCenter
				- scaledBitmapCenterWidth;
		float scaledBitmapYPos = containerHeightCenter
				- scaledBitmapCenterHeight;
		int objectXCenter = bMap.getWidth() / 2;
		int objectYCenter = bMap.getHeight() / 2;
		mBackgroundMatrix.setTranslate(scaledBitmapXPos, scaledBitmapYPos);
		// postRotate after setTranslate turns the picture about its centre in container
		// coordinates, so quarter turns keep it centred.
		mBackgroundMatrix.postRotate(bgPosition, objectXCenter
				+ scaledBitmapXPos, objectYCenter + scaledBitmapYPos);
		// A paint with alpha 0 still runs the whole placement but leaves the background invisible.
		patternCanvas.drawBitmap(bMap, mBackgroundMatrix, mBitmapPatternPaint);
	}

	/**
	 * Draws the live text only when no object is being placed and drag mode is on, then draws
	 * every placed text from the parallel lists.
	 */
	private void setTextToBitmapPattern(Canvas patternCanvas) {
		paint.setColor(Color.WHITE);
		path.reset();
		if (allowSetObject == false && setDraggable == true) {

			// The live text uses the current font and size, and fixedTextColor, which fixText also
			// stores for the text it places.
			mTextPaint.setTypeface(currentFont);
			mTextPaint.setTextSize(textSize);
			mTextPaint.getTextBounds(engravingText, 0, engravingText.length(),
					mRect);
			mTextPaint.setColor(fixedTextColor);
			patternCanvas.translate(textPosX, textPosY);
			patternCanvas.translate(-textPosX, -textPosY);
			patternCanvas.save();
			// Text bounds are measured from the baseline origin, so their centre lies above the
			// baseline; adding the position turns the text about its visual centre.
			patternCanvas.rotate(rotation, textPosX + mRect.exactCenterX(),
					textPosY + mRect.exactCenterY());

			if (arcStart == 0) {
				patternCanvas.drawText(engravingText, textPosX, textPosY,
						mTextPaint);
				textWidth = mTextPaint.measureText(engravingText);
				// The mode frame is drawn inside the rotated canvas state, so the frame turns with
				// the text.
				if (EDIT_MODE == MODE_RESIZE) {
					drawResizeRectangle(patternCanvas, Color.RED);
				} else if (EDIT_MODE == MODE_ROTATE) {
					drawRotationRectangle(patternCanvas, Color.YELLOW);
				}
				patternCanvas.restore();
			} else {
				// This local value shadows the field and is passed on through setTextLength.
				float textLength = mTextPaint.measureText(engravingText);
				setTextLength(textLength);
				// Circle of radius arc centred on the text position: arc 100 at (300, 400) gives
				// the oval (200, 300) to (400, 500); its 200x200 size is cached for onTouch.
				oval.set(textPosX - arc, textPosY - arc, textPosX + arc,
						textPosY + arc);
				textArcOvalHeight = oval.height();
				textArcOvalWidth = oval.width();
				// A full circle starting at the rightmost point and running clockwise on screen;
				// turning it by arcStart moves where the text starts, so 90 starts the text at the
				// bottom.
				path.addArc(oval, 0, 360);
				mMatrix.reset();
				path.computeBounds(oval, true);
				mMatrix.postRotate(arcStart, (oval.right + oval.left) / 2,
						(oval.bottom + oval.top) / 2);
				path.transform(mMatrix);

				patternCanvas.drawTextOnPath(engravingText, path, 0, 0,
						mTextPaint);
				textWidth = mTextPaint.measureText(engravingText);
				if (EDIT_MODE == MODE_RESIZE) {
					drawResizeRectangle(patternCanvas, Color.RED);
				} else if (EDIT_MODE == MODE_ROTATE) {
					drawRotationRectangle(patternCanvas, Color.YELLOW);
				}
				patternCanvas.restore();
			}
		}

		// Each placed text is drawn from index i of every parallel list, using its own paint state
		// rather than the live text's.
		for (int i = 0; i < mTextList.size(); i++) {

			patternCanvas.save();
			String drawText = mTextList.get(i);
			float drawTextPosX = mSaveTextPositionList.get(i).get(0);
			float drawTextPosY = mSaveTextPositionList.get(i).get(1);
			float drawTextSize = mTextSizeList.get(i);
			float drawTextAngle = mTextRotationList.get(i);
			float drawTextArc = mTextArcList.get(i);
			float drawTextArcStart = mTextArcStartList.get(i);
			int drawTextColor = mTextColorList.get(i);
			String drawTextFont = mTextFontList.get(i);
			// The font is loaded from assets/fonts on every frame; if loading throws, for example
			// for a name with no such asset, the default typeface is used.
			try {
				mFixedFont = Typeface.createFromAsset(mContext.getAssets(),
						"fonts/" + drawTextFont);
			} catch (Exception e) {
				mFixedFont = Typeface.create(Typeface.DEFAULT,
						Typeface.NORMAL);
			}
			mFixedTextPaint.setTypeface(mFixedFont);
			mFixedTextPaint.setTextSize(drawTextSize);
			mFixedTextPaint.setColor(drawTextColor);

			mFixedTextPaint.getTextBounds(drawText, 0, drawText.length(),
					mDrawRect);

			patternCanvas.translate(drawTextPosX, drawTextPosY);
			patternCanvas.translate(-drawTextPosX, -drawTextPosY);
			patternCanvas.save();
			patternCanvas.rotate(drawTextAngle,
					drawTextPosX + mDrawRect.exactCenterX(),
					drawTextPosY + mDrawRect.exactCenterY());

			// The same straight-or-arched rule as for the live text, using the stored values;
			// arched texts use drawTextPath and mDrawnMatrix, so the live text's path is not
			// disturbed.
			if (drawTextArcStart == 0) {
				patternCanvas.drawText(drawText, drawTextPosX, drawTextPosY,
						mFixedTextPaint);

				patternCanvas.restore();
			} else {

				drawTextPath.reset();
				mDrawnMatrix.reset();
				drawTextOval.set(drawTextPosX - drawTextArc, drawTextPosY
						- drawTextArc, drawTextPosX + drawTextArc,
						drawTextPosY + drawTextArc);
				drawTextPath.addArc(drawTextOval, 0, 360);
				drawTextPath.computeBounds(drawTextOval, true);
				mDrawnMatrix.postRotate(drawTextArcStart,
						(drawTextOval.right + drawTextOval.left) / 2,
						(drawTextOval.bottom + drawTextOval.top) / 2);
				drawTextPath.transform(mDrawnMatrix);
				patternCanvas.drawTextOnPath(drawText, drawTextPath, 0, 0,
						mFixedTextPaint);

				patternCanvas.restore();
			}
		}
	}

	/**
	 * Loads the live object image on every draw. It first decodes bounds only, to read the size
	 * without allocating pixels; an image larger than the container on either side is prescaled by
	 * CustomBitmap, and a smaller one is decoded in full. The result is then grown by textSize
	 * percent. It also empties engravingText, so the object and the live text do not show
	 * together.
	 */
	private void setPatternObject(Canvas patternCanvas, String filePath) {
		engravingText = "";
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);
		int patternWidth = options.outWidth;
		int patternHeight = options.outHeight;
		Bitmap patternBitmap = null;
		int[] scalePatternDimensions = getPatternObjectScaleDimensions();
		// Either side exceeding the container is enough to take the prescale path.
		if (patternWidth > containerWidth | patternHeight > containerHeight) {
			try {
				CustomBitmap b = new CustomBitmap(filePath,
						scalePatternDimensions[0]);
				patternBitmap = b.getPrescaledBitmap();
			} catch (Exception e) {
				Toast.makeText(
						mContext,
						mContext.getString(R.string.no_resize_possible_warning), Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			patternBitmap = BitmapFactory.decodeFile(filePath);
		}
		if (patternBitmap != null) {
			int objectWidth = patternBitmap.getWidth();
			int objectHeight = patternBitmap.getHeight();
			// A size of 0 is raised to 1, and this also changes the stored textSize that the UI
			// reads.
			if (textSize == 0) {
				textSize = 1;
			}

			// The cast applies to textSize alone, so 40.9 counts as 40; with 40, a 250x100 image
			// grows by 100 and 40 to 350x140. A value of -100 or less gives a size of 0 or below,
			// createScaledBitmap throws, and onDraw shows the resource warning.
			int scalePatternObjectWidthSize = (int) textSize * objectWidth / 100;
			int scalePatternObjectHeightSize = (int) textSize * objectHeight / 100;

			int patternObjectScaledWidth = objectWidth
					+ scalePatternObjectWidthSize;
			int patternObjectScaledHeight = objectHeight
					+ scalePatternObjectHeightSize;
			mPatternObject = Bitmap.createScaledBitmap(patternBitmap,
					patternObjectScaledWidth, patternObjectScaledHeight, true);
			// The source is recycled unless createScaledBitmap handed it back.
			if (patternBitmap != mPatternObject) {
				patternBitmap.recycle();
			}
		}

		// If this decode failed, mPatternObject still holds the bitmap from an earlier draw, and
		// that one is drawn.
		if (mPatternObject != null) {
			int objectXCenter = mPatternObject.getWidth() / 2;
			int objectYCenter = mPatternObject.getHeight() / 2;
			// Placed at its top-left position and turned about its centre by the same rotation the
			// live text uses.
			mPatternObjectMatrix.setTranslate(patternObjectXPos,
					patternObjectYPos);
			mPatternObjectMatrix.postRotate(rotation, patternObjectXPos
					+ objectXCenter, patternObjectYPos + objectYCenter);
			patternCanvas.drawBitmap(mPatternObject, mPatternObjectMatrix, null);
			if (EDIT_MODE == MODE_RESIZE) {
				drawResizeRectangle(patternCanvas, Color.RED);
			} else if (EDIT_MODE == MODE_ROTATE) {
				drawRotationRectangle(patternCanvas, Color.YELLOW);
			}
		}
	}

	/**
	 * Redraws every placed object from its stored path, size, position and rotation, decoding and
	 * scaling the file again on each frame the same way setPatternObject does.
	 */
	private void setFixedPatternObjects(Canvas patternCanvas) {
		for (int i = 0; i < mPatternObjectPathList.size(); i++) {
			String fixedObjectPath = mPatternObjectPathList.get(i);
			float fixedObjectSize = mPatternObjectSizeList.get(i);
			float fixedObjectXPos = mPatternObjectPositionList.get(i).get(0);
			float fixedObjectYPos = mPatternObjectPositionList.get(i).get(1);
			float fixedObjectRotation = mPatternObjectRotationList.get(i);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(fixedObjectPath, options);
			int patternWidth = options.outWidth;
			int patternHeight = options.outHeight;
			Bitmap patternBitmap = null;
			Bitmap fixedPatternObject = null;
			int[] scalePatternDimensions = getPatternObjectScaleDimensions();
			if (patternWidth > containerWidth | patternHeight > containerHeight) {
				try {
					CustomBitmap b = new CustomBitmap(fixedObjectPath,
							scalePatternDimensions[0]);
					patternBitmap = b.getPrescaledBitmap();
				} catch (Exception e) {
					Toast.makeText(
							mContext,
							mContext.getString(R.string.no_resize_possible_warning), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				patternBitmap = BitmapFactory.decodeFile(fixedObjectPath);
			}
			if (patternBitmap != null) {
				int objectWidth = patternBitmap.getWidth();
				int objectHeight = patternBitmap.getHeight();
				if (fixedObjectSize == 0) {
					fixedObjectSize = 1;
				}

				int scalePatternObjectWidthSize = (int) fixedObjectSize * objectWidth / 100;
				int scalePatternObjectHeightSize = (int) fixedObjectSize * objectHeight / 100;

				int patternObjectScaledWidth = patternBitmap.getWidth()
						+ scalePatternObjectWidthSize;
				int patternObjectScaledHeight = patternBitmap.getHeight()
						+ scalePatternObjectHeightSize;
				// Kept apart from mPatternObject, whose size centres the object being placed.
				fixedPatternObject = Bitmap.createScaledBitmap(patternBitmap,
						patternObjectScaledWidth, patternObjectScaledHeight,
						true);
				if (patternBitmap != fixedPatternObject) {
					patternBitmap.recycle();
				}
			}
			// An object that fails to decode is not drawn.
			if (fixedPatternObject != null) {
				// Each object turns about its own centre, worked out from the scaled bitmap.
				int fixedPatternObjectXCenter = fixedPatternObject.getWidth() / 2;
				int fixedPatternObjectYCenter = fixedPatternObject.getHeight() / 2;
				mFixedPatternObjectMatrix.reset();
				mFixedPatternObjectMatrix.setTranslate(fixedObjectXPos,
						fixedObjectYPos);
				mFixedPatternObjectMatrix.postRotate(fixedObjectRotation,
						fixedObjectXPos + fixedPatternObjectXCenter,
						fixedObjectYPos + fixedPatternObjectYCenter);
				patternCanvas.drawBitmap(fixedPatternObject,
						mFixedPatternObjectMatrix, null);
			}
		}
	}

	/**
	 * If decoding fails, decodeFile returns null and the following getConfig call throws, which
	 * ends up as a null result. The copy is mutable; a null config falls back to ARGB_8888.
	 */
	private Bitmap decodeBackgroundBitmap(final Context mContext) {
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(backgroundFilePath);
			Bitmap.Config bitmapConfig = bitmap.getConfig();
			if (bitmapConfig == null) {
				bitmapConfig = Bitmap.Config.ARGB_8888;
			}

			bitmap = bitmap.copy(bitmapConfig, true);
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Renders the view through its drawing cache and writes it unchanged as a PNG named
	 * filename.png under omd_engraving_helper/patterns/fileMode on external storage, then asks the
	 * media scanner to index the file. I/O failures are printed and rethrown as RuntimeException.
	 */
	public void saveUncroppedCanvas(final String filename, final String fileMode) {
		mTransferList.clear();
		File folder = new File(Environment.getExternalStorageDirectory()
				+ "/omd_engraving_helper/patterns/" + fileMode + "/");
		if (!folder.exists()) {
			folder.mkdirs();
		}

		try {

			// With the cache on, getDrawingCache returns the view as last drawn; passing false
			// asks for no auto-scaling.
			setDrawingCacheEnabled(true);
			Bitmap bitmap;
			File saveFile = new File(
					Environment.getExternalStorageDirectory()
							+ "/omd_engraving_helper/patterns/" + fileMode
							+ "/" + filename + ".png");
			// The URI is recorded before writing, so it stays in the list even if the write fails;
			// the caller then gets the exception.
			mTransferList.add(Uri.fromFile(saveFile).toString());
			// try-with-resources closes the stream even when compress or flush throws.
			try (FileOutputStream fos = new FileOutputStream(saveFile)) {
				setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
				bitmap = getDrawingCache(false);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			}

			// Registers the new file with the media index; the completion callback does nothing.
			MediaScannerConnection.scanFile(
					this.mContext,
					new String[] { saveFile.toString() },
					null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
						}
					});

		} catch (FileNotFoundException e) {

			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {

			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same as saveUncroppedCanvas, but the folder is omd_engraving_helper_lite/patterns/fileMode
	 * and the image is passed through CustomBitmap.getCroppedBitmap before writing.
	 */
	public void saveCanvas(final String filename, final String fileMode) {
		mTransferList.clear();
		File folder = new File(Environment.getExternalStorageDirectory()
				+ "/omd_engraving_helper_lite/patterns/" + fileMode + "/");
		if (!folder.exists()) {
			folder.mkdirs();
		}

		try {

			setDrawingCacheEnabled(true);
			Bitmap bitmap;
			File saveFile = new File(
					Environment.getExternalStorageDirectory()
							+ "/omd_engraving_helper_lite/patterns/" + fileMode
							+ "/" + filename + ".png");
			mTransferList.add(Uri.fromFile(saveFile).toString());
			try (FileOutputStream fos = new FileOutputStream(saveFile)) {

				setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
				bitmap = getDrawingCache(false);

				Bitmap bb = CustomBitmap.getCroppedBitmap(bitmap);

				bb.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			}

			MediaScannerConnection.scanFile(
					this.mContext,
					new String[] { saveFile.toString() },
					null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
						}
					});

		} catch (FileNotFoundException e) {

			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {

			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Crops the given bitmap and writes it as a PNG in the same folder as saveCanvas. This
	 * overload does not clear mTransferList, so repeated calls from saveTextExtra add one URI
	 * each. I/O failures are only logged and printed, not rethrown.
	 */
	public void saveCanvas(final String filename, final String fileMode,
			Bitmap saveBitmap) {
		Log.d("engrave", "Save Canvas:" + filename);
		Bitmap b = CustomBitmap.getCroppedBitmap(saveBitmap);

		File folder = new File(Environment.getExternalStorageDirectory()
				+ "/omd_engraving_helper_lite/patterns/" + fileMode + "/");
		if (!folder.exists()) {
			folder.mkdirs();
		}

		try {

			setDrawingCacheEnabled(true);

			File saveFile = new File(
					Environment.getExternalStorageDirectory()
							+ "/omd_engraving_helper_lite/patterns/" + fileMode
							+ "/" + filename + ".png");
			mTransferList.add(Uri.fromFile(saveFile).toString());
			try (FileOutputStream fos = new FileOutputStream(saveFile)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			}

			MediaScannerConnection.scanFile(
					this.mContext,
					new String[] { saveFile.toString() },
					null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
						}
					});

		} catch (FileNotFoundException e) {
			Log.d("engrave", "FIleNotFound ex");
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("engrave", "IO ex");
			e.printStackTrace();
		}
	}

	/**
	 * For each placed text, renders that text alone onto a new transparent bitmap the size of the
	 * container, using the same steps as the on-screen loop, saves it through the three-argument
	 * saveCanvas, then recycles the bitmap.
	 */
	public void saveTextExtra(final String filename, String fileMode) {
		for (int i = 0; i < mTextList.size(); i++) {
			Bitmap bgb = Bitmap.createBitmap(containerWidth, containerHeight, Bitmap.Config.ARGB_8888);
			Canvas patternCanvas = new Canvas(bgb);
			patternCanvas.save();
			String drawText = mTextList.get(i);
			float drawTextPosX = mSaveTextPositionList.get(i).get(0);
			float drawTextPosY = mSaveTextPositionList.get(i).get(1);
			float drawTextSize = mTextSizeList.get(i);
			float drawTextAngle = mTextRotationList.get(i);
			float drawTextArc = mTextArcList.get(i);
			float drawTextArcStart = mTextArcStartList.get(i);
			int drawTextColor = mTextColorList.get(i);
			String drawTextFont = mTextFontList.get(i);
			try {
				mFixedFont = Typeface.createFromAsset(mContext.getAssets(),
						"fonts/" + drawTextFont);
			} catch (Exception e) {
				mFixedFont = Typeface.create(Typeface.DEFAULT,
						Typeface.NORMAL);
			}
			mFixedTextPaint.setTypeface(mFixedFont);
			mFixedTextPaint.setTextSize(drawTextSize);
			mFixedTextPaint.setColor(drawTextColor);

			mFixedTextPaint.getTextBounds(drawText, 0, drawText.length(),
					mDrawRect);

			patternCanvas.translate(drawTextPosX, drawTextPosY);
			patternCanvas.translate(-drawTextPosX, -drawTextPosY);
			patternCanvas.save();
			patternCanvas.rotate(drawTextAngle,
					drawTextPosX + mDrawRect.exactCenterX(),
					drawTextPosY + mDrawRect.exactCenterY());

			if (drawTextArcStart == 0) {
				patternCanvas.drawText(drawText, drawTextPosX, drawTextPosY,
						mFixedTextPaint);
				patternCanvas.restore();
				// The file name is the text followed by its index, such as "Hi0"; arched texts get
				// the index twice, such as "Hi00". A separator in the text becomes "_", so the file
				// stays in its folder.
				saveCanvas(mTextList.get(i).replace(File.separatorChar, '_') + i, fileMode, bgb);
				// Safe to recycle here only because saveCanvas has already finished writing the
				// file from its cropped copy.
				bgb.recycle();
			} else {

				drawTextPath.reset();
				mDrawnMatrix.reset();
				drawTextOval.set(drawTextPosX - drawTextArc, drawTextPosY
						- drawTextArc, drawTextPosX + drawTextArc,
						drawTextPosY + drawTextArc);
				drawTextPath.addArc(drawTextOval, 0, 360);
				drawTextPath.computeBounds(drawTextOval, true);
				mDrawnMatrix.postRotate(drawTextArcStart,
						(drawTextOval.right + drawTextOval.left) / 2,
						(drawTextOval.bottom + drawTextOval.top) / 2);
				drawTextPath.transform(mDrawnMatrix);
				patternCanvas.drawTextOnPath(drawText, drawTextPath, 0, 0,
						mFixedTextPaint);

				patternCanvas.restore();
				saveCanvas(mTextList.get(i).replace(File.separatorChar, '_') + i + i, fileMode, bgb);
				bgb.recycle();
			}
		}

	}

	/**
	 * Setting text drops the object bitmap, so onTouch centres on the text again; the object path
	 * is kept, and setPatternObject clears the text whenever it draws.
	 */
	public void setText(String text) {
		engravingText = text;
		if (mPatternObject != null) {
			mPatternObject = null;
		}
		invalidate();
	}

	public String getText() {
		return engravingText;
	}

	/**
	 * Takes a snapshot of the live text's content, position, size, rotation, arc, arc start,
	 * colour and font name, adding it at the same index in every parallel list. The font is stored
	 * as a name and loaded again at draw time.
	 */
	public void fixText() {
		mTextList.add(engravingText);
		ArrayList<Float> positionList = new ArrayList<Float>();
		positionList.add(textPosX);
		positionList.add(textPosY);
		mSaveTextPositionList.add(positionList);
		mTextSizeList.add(getTextSize());
		mTextRotationList.add(rotation);
		mTextArcList.add(arc);
		mTextArcStartList.add(arcStart);
		mTextColorList.add(fixedTextColor);
		mTextFontList.add(fontName);
		invalidate();
	}

	/**
	 * Stores the path, position and rotation, plus textSize as the object's size percentage, at
	 * one shared index across the four object lists.
	 */
	public void fixObject() {

		mPatternObjectPathList.add(patternObjectFilePath);

		ArrayList<Float> objectPositionList = new ArrayList<Float>();
		objectPositionList.add(patternObjectXPos);
		objectPositionList.add(patternObjectYPos);
		mPatternObjectPositionList.add(objectPositionList);
		mPatternObjectRotationList.add(rotation);
		mPatternObjectSizeList.add(textSize);
		invalidate();

	}

	public void enableDragMode() {
		setDraggable = true;
	}

	public void disableDragMode() {
		setDraggable = false;
	}

	public boolean getDragMode() {
		return setDraggable;
	}

	public float getTextSize() {
		return textSize;
	}

	/**
	 * No bounds check here; touchAndZoom is the only place that clamps the value.
	 */
	public void setTextSize(float size) {
		textSize = size;
		invalidate();
	}

	public void setTextRotation(float angle) {
		rotation = angle;
		invalidate();
	}

	public float getTextRotation() {
		return this.rotation;
	}

	public void setArc(float arc) {
		this.arc = arc;
		invalidate();
	}

	public float getArc() {
		return this.arc;
	}

	public void setArcStart(float arcStart) {
		this.arcStart = arcStart;
		invalidate();
	}

	public float getArcStart() {
		return this.arcStart;
	}

	public void setTextLength(float textLength) {
		this.textLength = textLength;
	}

	public float getTextLength() {
		return this.textLength;
	}

	public float getTextWidth() {
		return this.textWidth;
	}

	/**
	 * Not checked; a factor that gives a zero size makes the background draw throw.
	 */
	public void setScaleFactor(int factor) {
		bitmapScaleFactor = factor;
		invalidate();
	}

	public int getScaleFactor() {
		return bitmapScaleFactor;
	}

	public int getMaxScaleFactor() {
		return bitmapMaxScaleFactor;
	}

	public int getFixedTextQuantity() {
		return mTextList.size();
	}

	/**
	 * Size of the last drawn scaled background; 0 before the first draw and after
	 * onDestroyDrawView.
	 */
	public int getBitmapWidth() {
		int bitmapWidth = 0;
		if (bMap != null) {
			bitmapWidth = bMap.getWidth();
		}
		return bitmapWidth;

	}

	public int getBitmapHeight() {
		int bitmapHeight = 0;
		if (bMap != null) {
			bitmapHeight = bMap.getHeight();
		}
		return bitmapHeight;
	}

	/**
	 * Removes the same last index from all eight lists, keeping them aligned; does nothing when
	 * none are placed.
	 */
	public void removeLastTextObject() {
		int textListSize = mTextList.size();
		if (textListSize > 0) {
			int lastTextObjectCount = textListSize - 1;
			mTextList.remove(lastTextObjectCount);
			mSaveTextPositionList.remove(lastTextObjectCount);
			mTextSizeList.remove(lastTextObjectCount);
			mTextRotationList.remove(lastTextObjectCount);
			mTextArcList.remove(lastTextObjectCount);
			mTextArcStartList.remove(lastTextObjectCount);
			mTextColorList.remove(lastTextObjectCount);
			mTextFontList.remove(lastTextObjectCount);
			invalidate();
		}
	}

	public void removeLastPatternObject() {
		int pathListSize = mPatternObjectPathList.size();
		if (pathListSize > 0) {
			int lastPatternCount = pathListSize - 1;
			mPatternObjectPathList.remove(lastPatternCount);
			mPatternObjectPositionList.remove(lastPatternCount);
			mPatternObjectRotationList.remove(lastPatternCount);
			mPatternObjectSizeList.remove(lastPatternCount);
			invalidate();
		}
	}

	/**
	 * Does not invalidate; the new path is used on the next draw.
	 */
	public void setPatternFilePath(String filePath) {
		patternObjectFilePath = filePath;

	}

	public String getPatternFilePath() {
		return patternObjectFilePath;
	}

	public void setAllowsetObject(boolean allowsetObject) {
		allowSetObject = allowsetObject;
	}

	public boolean getAllowSetObject() {
		return this.allowSetObject;
	}

	/**
	 * Keeps the caller's array itself, so later changes made to it by the caller take effect here
	 * too.
	 */
	public void setPatternObjectScaleDimensions(int[] dimensions) {
		patternObjectScaleDimensions = dimensions;
	}

	public int[] getPatternObjectScaleDimensions() {
		return this.patternObjectScaleDimensions;
	}

	/**
	 * The colour applies to the live text and to the next text placed by fixText.
	 */
	public void setTextColor(int col) {
		if (mTextPaint != null) {
			fixedTextColor = col;
			invalidate();
		}
	}

	public int getTextColor() {
		return fixedTextColor;
	}

	/**
	 * "default" selects the built-in typeface, and any other name is loaded from assets/fonts. If
	 * loading throws, currentFont falls back to the default, fontName keeps its earlier value, and
	 * no redraw is requested.
	 */
	public void setFont(String fontName) {
		try {
			if (fontName.equals("default")) {
				this.currentFont = Typeface.create(Typeface.DEFAULT,
						Typeface.NORMAL);
			} else {
				this.currentFont = Typeface.createFromAsset(
						mContext.getAssets(), "fonts/" + fontName);
			}
			this.fontName = fontName;
			invalidate();
		} catch (Exception e) {
			this.currentFont = Typeface.create(Typeface.DEFAULT,
					Typeface.NORMAL);
		}
	}

	public String getFontName() {
		return this.fontName;
	}

	public Typeface getFont() {
		return this.currentFont;
	}

	public void changeBackground() {

	}

	/**
	 * Each call adds 90 degrees; the total is never wrapped.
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
	 * Only invalidates when the mode actually changes.
	 */
	public void disableEditMode() {
		if (EDIT_MODE != MODE_NONE) {
			EDIT_MODE = MODE_NONE;
			invalidate();
		}
	}

	public int getEditMode() {
		return this.EDIT_MODE;
	}

	/**
	 * Returns the internal list itself, so changes the caller makes to it change what gets drawn.
	 */
	public ArrayList<String> getTextList() {
		return this.mTextList;
	}

	public int getTextListSize() {
		return this.mTextList.size();
	}

	/**
	 * Colours become signed decimal strings; Color.GREEN, for example, gives "-16711936".
	 */
	public ArrayList<String> getTextColorList() {
		ArrayList<String> colorList = new ArrayList<String>();
		for (int i = 0; i < mTextColorList.size(); i++) {
			colorList.add(mTextColorList.get(i).toString());
		}
		return colorList;
	}

	/**
	 * Float.toString gives values such as "40.0" for a size of 40.
	 */
	public ArrayList<String> getTextSizeList() {
		ArrayList<String> sizeList = new ArrayList<String>();
		for (int i = 0; i < mTextSizeList.size(); i++) {
			sizeList.add(Float.toString(mTextSizeList.get(i)));
		}
		return sizeList;
	}

	public ArrayList<String> getTextFontList() {
		return this.mTextFontList;
	}

	/**
	 * Appends the object URIs on every call without clearing first, so two calls with no save in
	 * between list each object twice.
	 */
	public ArrayList<String> getTransferUriList() {
		for (int i = 0; i < mPatternObjectPathList.size(); i++) {
			Uri objectPathUri = Uri.fromFile(new File(mPatternObjectPathList
					.get(i)));
			mTransferList.add(objectPathUri.toString());
		}
		return this.mTransferList;
	}

	public ArrayList<String> getObjectPathList() {
		return this.mPatternObjectPathList;
	}

	public int getObjectListSize() {
		return this.mPatternObjectPathList.size();
	}

	/**
	 * The background is still placed and drawn, just fully transparent, so saved images show only
	 * the texts and objects.
	 */
	public void setBackgroundTransparent() {
		mBitmapPatternPaint = new Paint();
		mBitmapPatternPaint.setAlpha(0);
		invalidate();
	}

	public void removeBackgroundTransparent() {
		mBitmapPatternPaint = null;
		invalidate();
	}

	public Paint getBackgroundPaint() {
		return this.mBitmapPatternPaint;
	}

	/**
	 * Clears every placed text and object, the motion window and the cached transforms; it shares
	 * the view's lock with getIsMoving. The live text, the object path, size, rotation and
	 * background settings are kept. Turning the drawing cache off and on again drops the cached
	 * bitmap, so the next save renders afresh.
	 */
	public synchronized void resetAll() {
		mTextList.clear();
		mSaveTextPositionList.clear();
		mTextSizeList.clear();
		mTextRotationList.clear();
		mTextArcList.clear();
		mTextArcStartList.clear();
		mTextColorList.clear();
		mTextFontList.clear();
		mMotionDetectorList.clear();
		mPatternObjectPathList.clear();
		mPatternObjectPositionList.clear();
		mPatternObjectRotationList.clear();
		mPatternObjectSizeList.clear();
		mFixedPatternObjectMatrix.reset();
		path.reset();
		drawTextPath.reset();
		mMatrix.reset();
		mDrawnMatrix.reset();
		mPatternObjectMatrix.reset();
		mBackgroundMatrix.reset();
		oldSpacingList.clear();
		setDrawingCacheEnabled(false);
		setDrawingCacheEnabled(true);
		invalidate();
	}

	/**
	 * Must be called when the view is discarded; after it, any draw fails because backgroundBitmap is null.
	 */
	public void onDestroyDrawView() {

		// Each bitmap is set to null after recycling, so a second call does nothing.
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		if (bMap != null) {
			bMap.recycle();
			bMap = null;
		}
		if (mPatternObject != null) {
			mPatternObject.recycle();
			mPatternObject = null;
		}

	}

}
