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
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import de.ixvavan.customcomponentslite.CustomBitmap;
import de.ixvavan.engravinghelperlite.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
  * This class provides drawing functionality without restrictions for creating a custom pattern. All relevant
  * modes like "pen", "rectangle" and so on are provided.
  * Only basic paint funcionality without using any open graphics library was implemented.
  */
public class CustomPatternView extends View implements View.OnTouchListener {

    //--- Paint permanent attributes ---
    // Needs to be done this way because otherwise, paint settings are lost

    /** Indicates the pen's color and width */
    private Paint mFingerPaint = new Paint();
    /**
     * These Paths are used during a move on the screen.
     * This Path is used for painting the moving object.
     */
    private Path mFingerPaintPath = new Path();
    /** This Path is used for the eraser while the finger is moving */
    private Path mErasePath = new Path();

    /** List for storing all move points of a path for permanent drawings */
    private ArrayList<ArrayList<ArrayList<Float>>> mPathMovePoints = new ArrayList<ArrayList<ArrayList<Float>>>();
    /** List for storing all start points of a path for permanent drawings */
    private ArrayList<ArrayList<Float>> mPathStartPoints = new ArrayList<ArrayList<Float>>();
    /** List for storing all move points of a current path */
    private ArrayList<ArrayList<Float>> mCurrentMovePoints = new ArrayList<ArrayList<Float>>();
    /**
     * Parallel to mPathStartPoints and mPathMovePoints: index i of all four lists describes the
     * same finished pen stroke, so they must always grow and shrink together.
     */
    private ArrayList<Integer> mFixedFingerPaintColor = new ArrayList<Integer>();
    private ArrayList<Integer> mFixedFingerPaintLineWidth = new ArrayList<Integer>();

    //declare paint object for rectangle painting
    private Paint mRectanglePaint = new Paint();
    /** This Rect is used for the moving object */
    private Rect mRectangle = new Rect();
    /** Finished Rectangles are stored in this list */
    private ArrayList<Rect> mRectList = new ArrayList<Rect>();
    private ArrayList<Integer> mRectanglePaintColor = new ArrayList<Integer>();
	private ArrayList<Integer> mRectanglePaintLineWidth = new ArrayList<Integer>();

    //declare paint object for filled rectangle painting
    private Paint mFilledRectanglePaint = new Paint();
    /** This Rect is used for the moving object */
    private Rect mFilledRectangle = new Rect();
    /** Finished Rectangles are stored in this list */
    private ArrayList<Rect> mFilledRectangleList = new ArrayList<Rect>();
    private ArrayList<Integer> mFilledRectanglePaintColor = new ArrayList<Integer>();
    private ArrayList<Integer> mFilledRectanglePaintLineWidth = new ArrayList<Integer>();

    //declare paint object for oval painting
    private Paint mOvalPaint = new Paint();
    /** This Rect is used for the moving object */
    private RectF mOval = new RectF();
    /** Finished Ovals are stored in this list */
    private ArrayList<RectF> mOvalList = new ArrayList<RectF>();
    private ArrayList<Integer> mOvalPaintColor = new ArrayList<Integer>();
    private ArrayList<Integer> mOvalPaintLineWidth = new ArrayList<Integer>();

    //declare paint object for filled oval painting
    private Paint mFilledOvalPaint = new Paint();
    /** This Rect is used for the moving object */
    private RectF mFilledOval = new RectF();
    /** Finished Ovals are stored in this list */
    private ArrayList<RectF> mFilledOvalList = new ArrayList<RectF>();
    private ArrayList<Integer> mFilledOvalPaintColor = new ArrayList<Integer>();
    private ArrayList<Integer> mFilledOvalPaintLineWidth = new ArrayList<Integer>();

    //declare paint object for line painting
    private Paint mLinePaint = new Paint();
    /** Start points are stored in this list */
    private ArrayList<ArrayList<Float>> mLineStartPointList = new ArrayList<ArrayList<Float>>();
    /** End points are stored in this list */
    private ArrayList<ArrayList<Float>> mLineEndPointList = new ArrayList<ArrayList<Float>>();
    /** The fixed line color is stored in this list */
    private ArrayList<Integer> mLinePaintColor = new ArrayList<Integer>();
    private ArrayList<Integer> mLinePaintLineWidth = new ArrayList<Integer>();

    //declare paint object for erase drawing
    private Paint mEraserPaint = new Paint();
    /** Finished eraser paths are stored in this list */
    private ArrayList<ArrayList<ArrayList<Float>>> mEraserPathMovePoints = new ArrayList<ArrayList<ArrayList<Float>>>();
    /** The eraser paths' start points are stored in this list */
    private ArrayList<ArrayList<Float>> mEraserPathStartPoints = new ArrayList<ArrayList<Float>>();
    /** List for storing all move points of a path which is currently drawn */
    private ArrayList<ArrayList<Float>> mEraserCurrentMovePoints = new ArrayList<ArrayList<Float>>();
    /** The fixed eraser line width is stored in this list */
    private ArrayList<Integer> mEraserLineWidth = new ArrayList<Integer>();
    
    /** Remember the coordinates where the current rectangle begins */
    private float rectLeft = 0;
    /** Remember the coordinates where the current rectangle begins */
    private float rectTop = 0;
    /** Remember the coordinates where the current rectangle ends */
    private float rectRight = 0;
    /** Remember the coordinates where the current rectangle ends */
    private float rectBottom = 0;

    //--- draw modes ---
    /** Indicates the painting mode of finger */
    private final int MODE_PEN = 1;
    /** Indicates the painting mode of rectangle */
    private final int MODE_RECTANGLE = 2;
    /** Indicates the painting mode of filled rectangle */
    private final int MODE_RECTANGLE_FILLED = 3;
    /** Indicates the painting mode of oval */
    private final int MODE_OVAL = 4;
    /** Indicates the painting mode of filled oval */
    private final int MODE_OVAL_FILLED = 5;
    /** Indicates the painting mode of line */
    private final int MODE_LINE = 6;
    /** Indicates the painting mode of erase */
    private final int MODE_ERASE = 7;
    /** Indicates the special mode of drag and drop the custom pattern */
    private final int MODE_MOVE_PATTERN = 8;
    /** Used for storing the current painting mode */
    private int DRAW_MODE = MODE_PEN;
    
    //--- helper fields ---
    /** Indicates the paint object for finger painting */
    private final int FINGER = 0;
    /** Indicates the paint object for rectangle painting */
    private final int RECTANGLE = 1;
    /** Indicates the paint object for filled rectangle painting */
    private final int RECTANGLE_FILLED = 2;
    /** Indicates the paint object for oval painting */
    private final int OVAL = 3;
    /** Indicates the paint object for filled oval painting */
    private final int OVAL_FILLED = 4;
    /** Indicates the paint object for line painting */
    private final int LINE = 5;
    /** Indicates the paint object for erase painting */
    private final int ERASE = 6;
    /** Used for store the order how the draw objects where painted*/
    private ArrayList<ArrayList<Integer>> mOrderList = new ArrayList<ArrayList<Integer>>();
    /** store the actual start x position when pen is used */
    private float startPathX = 0;
    /** store the actual start y position when pen is used */
    private float startPathY = 0;
    /** store the actual end x position when pen is used */
    private float endPathX = 0;
    /** store the actual end y position when pen is used */
    private float endPathY = 0;
    /** store the actual start x position when line is used */
    private float startLineX = 0;
    /** store the actual start y position when line is used */
    private float startLineY = 0;
    /** store the actual end x position when line is used */
    private float endLineX = 0;
    /** store the actual end y position when line is used */
    private float endLineY = 0;
    /** store the actual start x position when erase is used */
    private float eraseStartX = 0;
    /** store the actual start y position when erase is used */
    private float eraseStartY = 0;
    /** store the actual end x position when erase is used */
    private float eraseEndX = 0;
    /** store the actual end y position when erase is used */
    private float eraseEndY = 0;
    /** Stores the line color for painting */
    private int lineColor = Color.BLACK;
    /** Stores the line width for painting */
    private int lineWidth = 10;
	/** this transfer mode clears the pixels when erasing */
	private PorterDuffXfermode mXferMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	private Paint.Style mStyle = Paint.Style.STROKE;
	
	/** The bitmap object which holds the pattern */
	private Bitmap mPatternObject;
	/** Stores the scaling dimensions for custom pattern object*/
	private int[] patternObjectScaleDimensions = new int[4];
	/** Remembers the complete file path including filename of the pattern */
	private String patternObjectFilePath = "";
	/** Remember the width of the container object which is used to determine the pattern's scale dimensions */
	private int containerWidth = 0;
	/** Remember the height of the container object which is used to determine the pattern's scale dimensions */
	private int containerHeight = 0;
	/** Stores the pattern's ratio in percent */
	private int patternSize = 0;
    /** Stores the pattern's placement matrix for moving the pattern by pressing and draging it */
    private Matrix mPatternObjectMatrix = new Matrix();
    /** Stores the pattern's x position */
    private float patternObjectXPos = 0;
    /** Stores the pattern's y position */
    private float patternObjectYPos = 0;
    /** Paint used for drawing the pattern bitmap with filtering */
    private Paint mBitmapAlphaPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    
    //--- settings fields ---
    private Context mContext;
    
    /**
     * All live paints start with the same color and width, so what is on screen matches lineColor
     * and lineWidth before any setter is called.
     */
    public CustomPatternView(Context ctx) {
        super(ctx);
        mContext = ctx;
        mFingerPaint.setColor(lineColor);
        mFingerPaint.setAntiAlias(true);
        mFingerPaint.setDither(true);
        mFingerPaint.setStyle(android.graphics.Paint.Style.STROKE);
        mFingerPaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        mFingerPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        mFingerPaint.setStrokeWidth(lineWidth);
        
        mRectanglePaint.setColor(lineColor);
        mRectanglePaint.setAntiAlias(true);
        mRectanglePaint.setDither(true);
        mRectanglePaint.setStyle(android.graphics.Paint.Style.STROKE);
        mRectanglePaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        mRectanglePaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        mRectanglePaint.setStrokeWidth(lineWidth);

        mFilledRectanglePaint.setColor(lineColor);
        mFilledRectanglePaint.setAntiAlias(true);
        mFilledRectanglePaint.setDither(true);
        mFilledRectanglePaint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
        mFilledRectanglePaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        mFilledRectanglePaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        mFilledRectanglePaint.setStrokeWidth(lineWidth);

        mOvalPaint.setColor(lineColor);
        mOvalPaint.setAntiAlias(true);
        mOvalPaint.setDither(true);
        mOvalPaint.setStyle(android.graphics.Paint.Style.STROKE);
        mOvalPaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        mOvalPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        mOvalPaint.setStrokeWidth(lineWidth);

        mFilledOvalPaint.setColor(lineColor);
        mFilledOvalPaint.setAntiAlias(true);
        mFilledOvalPaint.setDither(true);
        mFilledOvalPaint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
        mFilledOvalPaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        mFilledOvalPaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        mFilledOvalPaint.setStrokeWidth(lineWidth);

        mLinePaint.setColor(lineColor);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setDither(true);
        // The live line paint uses FILL_AND_STROKE, while replayed lines use STROKE. Both look the
        // same for a line, which has no area to fill.
        mLinePaint.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
        mLinePaint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
        mLinePaint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        mLinePaint.setStrokeWidth(lineWidth);

        mEraserPaint.setMaskFilter(null);
		mEraserPaint.setColor(Color.BLACK);
		mEraserPaint.setAntiAlias(true);
		mEraserPaint.setDither(true);
		mEraserPaint.setStyle(mStyle);
		mEraserPaint.setStrokeJoin(Paint.Join.ROUND);
		mEraserPaint.setStrokeCap(Paint.Cap.ROUND);
		mEraserPaint.setStrokeWidth(lineWidth);
        
        setFocusable(true);
        setFocusableInTouchMode(true);
        
        this.setOnTouchListener(this);
    }
    
    @Override 
    protected void onDraw(Canvas canvas) {
    	//first of all delete all old canvas
    	canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
    	//then redraw the custom pattern
        if (patternObjectFilePath.length() > 0) {
        	// drawing may fail for resources that are too big
        	try {
        		// setTranslate replaces the whole matrix, so only the position from the last move
        		// applies and no scaling builds up.
        		mPatternObjectMatrix.setTranslate(patternObjectXPos, patternObjectYPos);
            	canvas.drawBitmap(mPatternObject, mPatternObjectMatrix, mBitmapAlphaPaint);
        	} catch (Exception e) { 
        		Toast.makeText(
        			mContext, 
        			mContext.getString(R.string.resource_too_big_exception_warning),
        			Toast.LENGTH_SHORT).show();
        	}
        	
        }
    	//then draw all finished and current paths 
    	this.drawAllObjects(canvas);
    }
    
    /**
     * Always returns true, so the view receives the move and up events of every gesture. A cancel
     * ends the gesture as an up does. Other events still reach the invalidate and cache toggle
     * below.
     */
    @Override 
    public boolean onTouch(View view, MotionEvent event) {
    	if (event.getAction() == MotionEvent.ACTION_DOWN)
    	{
    		//if pen is used start drawPath
    		switch(DRAW_MODE) {
    		case MODE_PEN:
    			startPathX = event.getX();
    			startPathY = event.getY();
				mFingerPaintPath.moveTo(startPathX, startPathY);
				//store the moved points in a list for permanent drawings
				ArrayList<Float> startPoints = new ArrayList<Float>();
				startPoints.add(startPathX);
				startPoints.add(startPathY);
				// The start point is added on touch down, but the move points and the order entry
				// are added only on touch up or cancel. A start point is therefore unmatched until
				// the stroke ends.
				mPathStartPoints.add(startPoints);
				break;
    		case MODE_RECTANGLE: 
                rectLeft =  event.getX();
                rectTop = event.getY();
                rectRight = event.getX();
                rectBottom = event.getY();
                break;
    		case MODE_RECTANGLE_FILLED:
    			rectLeft =  event.getX();
                rectTop = event.getY();
                rectRight = event.getX();
                rectBottom = event.getY();
    			break;
    		case MODE_OVAL: 
                rectLeft =  event.getX();
                rectTop = event.getY();
                rectRight = event.getX();
                rectBottom = event.getY();
                break;
    		case MODE_OVAL_FILLED: 
                rectLeft =  event.getX();
                rectTop = event.getY();
                rectRight = event.getX();
                rectBottom = event.getY();
                break;
    		case MODE_LINE:
    			startLineX = event.getX();
    			startLineY = event.getY();
    			//store the start points in a list for permanent drawings
				ArrayList<Float> startList = new ArrayList<Float>();
				startList.add(startLineX);
				startList.add(startLineY);
				// The start point is stored on touch down, and its matching end point is stored
				// only on touch up or cancel. The line start and end lists stay aligned only if
				// every down in line mode is followed by an up or cancel in line mode.
				mLineStartPointList.add(startList);
    			break;
    		case MODE_ERASE:
    			eraseStartX = event.getX();
    			eraseStartY = event.getY();
				mErasePath.moveTo(eraseStartX, eraseStartY);
				//store the moved points in a list for permanent drawings
				ArrayList<Float> eraseStartPoints = new ArrayList<Float>();
				eraseStartPoints.add(eraseStartX);
				eraseStartPoints.add(eraseStartY);
				mEraserPathStartPoints.add(eraseStartPoints);
				break;
    		default:
    			break;
    		}
    	}
    	else if (event.getAction() == MotionEvent.ACTION_MOVE)
    	{
    		switch(DRAW_MODE) {
    		case MODE_PEN: 
    			endPathX = event.getX();
    			endPathY = event.getY();
				mFingerPaintPath.lineTo(endPathX, endPathY);
				//store the moved points in a list for permanent drawings
				ArrayList<Float> points = new ArrayList<Float>();
				points.add(endPathX);
				points.add(endPathY);
				mCurrentMovePoints.add(points);
    			break;
    		case MODE_RECTANGLE: 
                rectRight =  event.getX(); 
                rectBottom = event.getY();
                // Touch coordinates are cut to whole pixels. If the finger moves left or up of the
                // start point, right is less than left, and the rectangle is not sorted before it
                // is drawn.
                mRectangle.set(
                		(int) rectLeft, 
                		(int) rectTop, 
                		(int) rectRight, 
                		(int) rectBottom);
                break;
    		case MODE_RECTANGLE_FILLED:
    			rectRight =  event.getX(); 
                rectBottom = event.getY();
                mFilledRectangle.set(
                		(int) rectLeft, 
                		(int) rectTop, 
                		(int) rectRight, 
                		(int) rectBottom);
    			break;
    		case MODE_OVAL:
    			rectRight =  event.getX(); 
                rectBottom = event.getY();
                mOval.set(
                		(int) rectLeft, 
                		(int) rectTop, 
                		(int) rectRight, 
                		(int) rectBottom);
                break;
    		case MODE_OVAL_FILLED:
    			rectRight =  event.getX(); 
                rectBottom = event.getY();
                mFilledOval.set(
                		(int) rectLeft, 
                		(int) rectTop, 
                		(int) rectRight, 
                		(int) rectBottom);
                break;
    		case MODE_LINE:
    			endLineX = event.getX();
    			endLineY = event.getY();
    			break;
    		case MODE_ERASE:
    			eraseEndX = event.getX();
    			eraseEndY = event.getY();
				mErasePath.lineTo(eraseEndX, eraseEndY);
				//store the moved points in a list for permanent drawings
				ArrayList<Float> erasePoints = new ArrayList<Float>();
				erasePoints.add(eraseEndX);
				erasePoints.add(eraseEndY);
				mEraserCurrentMovePoints.add(erasePoints);
    			break;
    		case MODE_MOVE_PATTERN:
    			//disable the drawing cache while the pattern is moved
    			this.setDrawingCacheEnabled(false);
    			// get the size of the pattern
    			int patternObjectWidth = 0;
    			int patternObjectHeight = 0;
    			if (mPatternObject != null) {
    				patternObjectWidth = mPatternObject.getWidth();
        			patternObjectHeight = mPatternObject.getHeight();
    			}
    			// center pattern x and y touch position
    			patternObjectXPos = event.getX() - (patternObjectWidth / 2);
    			patternObjectYPos = event.getY() - (patternObjectHeight / 2);
    			break;
    		}
    	}
    	else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
    	{
    		switch(DRAW_MODE) {
    		case MODE_PEN: 
    			//enable and disable a view for receiving the drawming cache
    			this.setDrawingCacheEnabled(false);
    			//copy the moved points into a new list
    			ArrayList<ArrayList<Float>> transmitList = new ArrayList<ArrayList<Float>>();
    			// A new outer list is built so that clearing mCurrentMovePoints below does not
    			// empty the stored stroke. The inner point pairs are shared, not copied.
    			for (int i = 0; i < mCurrentMovePoints.size(); i++) {
    				transmitList.add(mCurrentMovePoints.get(i));
    			}
 				//finally save the move points permanently
    			mPathMovePoints.add(transmitList);
    			mFixedFingerPaintColor.add(lineColor);
 				mFixedFingerPaintLineWidth.add(lineWidth);
 				// The scratch list is cleared only after its points have been copied out; the next
 				// stroke then starts empty.
 				mCurrentMovePoints.clear();
 				ArrayList<Integer> orderPen = new ArrayList<Integer>();
 				orderPen.add(FINGER);
 				// The stored index is size - 1 taken right after the add, which is the slot this
 				// stroke just took in every parallel pen list.
 				orderPen.add(mPathMovePoints.size() - 1);
 				mOrderList.add(orderPen);
 				// Once the stroke is replayed from the stored lists, the live path must be reset,
 				// or it would be drawn a second time with the current paint.
 				mFingerPaintPath.reset();
 				break;
    		case MODE_RECTANGLE: 
    			this.setDrawingCacheEnabled(false);
    			Rect rect = new Rect();
    			rect.set((int) rectLeft, (int) rectTop, (int) rectRight, (int) rectBottom);
            	mRectList.add(rect);
            	mRectanglePaintColor.add(lineColor);
				mRectanglePaintLineWidth.add(lineWidth);
	            ArrayList<Integer> orderRect = new ArrayList<Integer>();
	            orderRect.add(RECTANGLE);
	            orderRect.add(mRectList.size() - 1);
	            mOrderList.add(orderRect);
            	// setEmpty makes the live rectangle draw nothing until the next move in this mode.
            	mRectangle.setEmpty(); 
            	break;
    		case MODE_RECTANGLE_FILLED:
    			this.setDrawingCacheEnabled(false);
    			Rect filledRect = new Rect();
    			filledRect.set((int) rectLeft, (int) rectTop, (int) rectRight, (int) rectBottom);
            	mFilledRectangleList.add(filledRect);
            	mFilledRectanglePaintColor.add(lineColor);
                mFilledRectanglePaintLineWidth.add(lineWidth);
                ArrayList<Integer> orderFilledRect = new ArrayList<Integer>();
                orderFilledRect.add(RECTANGLE_FILLED);
                orderFilledRect.add(mFilledRectangleList.size() - 1);
                mOrderList.add(orderFilledRect);
    			mFilledRectangle.setEmpty();
    			break;
    		case MODE_OVAL:
    			this.setDrawingCacheEnabled(false);
    			RectF ovalRect = new RectF();
    			ovalRect.set((int) rectLeft, (int) rectTop, (int) rectRight, (int) rectBottom);
            	mOvalList.add(ovalRect);
            	mOvalPaintColor.add(lineColor);
                mOvalPaintLineWidth.add(lineWidth);
	            ArrayList<Integer> orderOval = new ArrayList<Integer>();
	            orderOval.add(OVAL);
	            orderOval.add(mOvalList.size() - 1);
	            mOrderList.add(orderOval);
            	mOval.setEmpty();
            	break;
    		case MODE_OVAL_FILLED:
    			this.setDrawingCacheEnabled(false);
    			RectF filledOvalRect = new RectF();
    			filledOvalRect.set((int) rectLeft, (int) rectTop, (int) rectRight, (int) rectBottom);
               	mFilledOvalList.add(filledOvalRect);
               	mFilledOvalPaintColor.add(lineColor);
               	mFilledOvalPaintLineWidth.add(lineWidth);
               	ArrayList<Integer> orderFilledOval = new ArrayList<Integer>();
               	orderFilledOval.add(OVAL_FILLED);
               	orderFilledOval.add(mFilledOvalList.size() - 1);
               	mOrderList.add(orderFilledOval);
            	mFilledOval.setEmpty();
            	break;
    		case MODE_LINE:
    			this.setDrawingCacheEnabled(false);
    			endLineX = event.getX();
    			endLineY = event.getY();
	            //remember coordinates for drawing action
				ArrayList<Float> endList = new ArrayList<Float>();
				endList.add(endLineX);
				endList.add(endLineY);
				mLineEndPointList.add(endList);
				mLinePaintColor.add(lineColor);
				mLinePaintLineWidth.add(lineWidth);
				ArrayList<Integer> orderLine = new ArrayList<Integer>();
				orderLine.add(LINE);
				orderLine.add(mLineEndPointList.size() - 1);
				mOrderList.add(orderLine);
				// The live line coordinates are reset to zero so the in-progress line collapses to
				// a point at the origin and does not draw again.
				startLineX = 0;
				startLineY = 0;
				endLineX = 0;
				endLineY = 0;
            	break;
    		case MODE_ERASE:
    			this.setDrawingCacheEnabled(false);
    			//copy the moved points into a new list
    			ArrayList<ArrayList<Float>> eraseTransmitList = new ArrayList<ArrayList<Float>>();
    			for (int i = 0; i < mEraserCurrentMovePoints.size(); i++) {
    				eraseTransmitList.add(mEraserCurrentMovePoints.get(i));
    			}
 				//finally save the move points permanently
    			mEraserPathMovePoints.add(eraseTransmitList);
    			mEraserLineWidth.add(lineWidth);
    			mEraserCurrentMovePoints.clear();
				ArrayList<Integer> orderErase = new ArrayList<Integer>();
				orderErase.add(ERASE);
				orderErase.add(mEraserPathMovePoints.size() - 1);
				mOrderList.add(orderErase);
 				mErasePath.reset();
 				break;
            }
    	}
    	    	
    	// invalidate only schedules onDraw. The cache is turned back on afterward so it is ready
    	// to be rebuilt for saving.
    	invalidate();
    	// re-enable the drawing cache
 		this.setDrawingCacheEnabled(true);
 		return true;
    }
    
    /**
      * Redraws all stored objects in the order they were painted,
      * followed by the objects that are currently being drawn.
      */
    private void drawAllObjects(Canvas canvas) {
		// Each mOrderList entry is a pair {object type, index into that type's own lists}, and the
		// entries replay in drawing order, so later shapes paint over earlier ones and erase
		// strokes only clear what was drawn before them. Example: {RECTANGLE, 2} draws
		// mRectList.get(2) with mRectanglePaintColor.get(2) and mRectanglePaintLineWidth.get(2).
		for (int i = 0; i < mOrderList.size(); i++) {
			int orderObject = mOrderList.get(i).get(0);
			if (orderObject == FINGER) {
	    		int positionPathList = mOrderList.get(i).get(1);
	    		Path drawPath = new Path();
	    		float startX = mPathStartPoints.get(positionPathList).get(0);
	    		float startY = mPathStartPoints.get(positionPathList).get(1);
	    		drawPath.moveTo(startX, startY);
	    		ArrayList<ArrayList<Float>> movings = mPathMovePoints.get(positionPathList);
	    		for (int k = 0; k < movings.size(); k++) {
	    			float moveX = movings.get(k).get(0);
	    			float moveY = movings.get(k).get(1);
	    			drawPath.lineTo(moveX, moveY);
	    		}
	    		//set the paint tools to draw that path
				int color = mFixedFingerPaintColor.get(positionPathList);
				int width = mFixedFingerPaintLineWidth.get(positionPathList);
				//then create a new Paint object
				Paint pFinger = new Paint();
				pFinger.setColor(color);
				pFinger.setAntiAlias(true);
				pFinger.setDither(true);
				pFinger.setStyle(android.graphics.Paint.Style.STROKE);
				pFinger.setStrokeJoin(android.graphics.Paint.Join.ROUND);
				pFinger.setStrokeCap(android.graphics.Paint.Cap.ROUND);
				pFinger.setStrokeWidth(width);
				//finally paint the path
				canvas.drawPath(drawPath, pFinger);
			}
			else if (orderObject == RECTANGLE) {
				int positionRectList = mOrderList.get(i).get(1);
				int colorRect = mRectanglePaintColor.get(positionRectList);
				int widthRectLine = mRectanglePaintLineWidth.get(positionRectList);
				Paint pRect = new Paint();
				pRect.setColor(colorRect);
				pRect.setAntiAlias(true);
				pRect.setDither(true);
				pRect.setStyle(android.graphics.Paint.Style.STROKE);
				pRect.setStrokeJoin(android.graphics.Paint.Join.ROUND);
				pRect.setStrokeCap(android.graphics.Paint.Cap.ROUND);
				pRect.setStrokeWidth(widthRectLine);
				//finally draw the rect
				canvas.drawRect(mRectList.get(positionRectList), pRect);
			}
			else if (orderObject == RECTANGLE_FILLED) {
				int positionFilledRectList = mOrderList.get(i).get(1);
				int colorFilledRect = mFilledRectanglePaintColor.get(positionFilledRectList);
				int widthFilledRectLine = mFilledRectanglePaintLineWidth.get(positionFilledRectList);
				Paint pFilledRect = new Paint();
				pFilledRect.setColor(colorFilledRect);
				pFilledRect.setAntiAlias(true);
				pFilledRect.setDither(true);
				pFilledRect.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
				pFilledRect.setStrokeJoin(android.graphics.Paint.Join.ROUND);
				pFilledRect.setStrokeCap(android.graphics.Paint.Cap.ROUND);
				pFilledRect.setStrokeWidth(widthFilledRectLine);
				//finally draw the filled rect
				canvas.drawRect(mFilledRectangleList.get(positionFilledRectList), pFilledRect);
			}
			else if (orderObject == OVAL) {
				int positionOvalList = mOrderList.get(i).get(1);
				int colorOval = mOvalPaintColor.get(positionOvalList);
				int widthOvalLine = mOvalPaintLineWidth.get(positionOvalList);
				Paint pOval = new Paint();
				pOval.setColor(colorOval);
				pOval.setAntiAlias(true);
				pOval.setDither(true);
				pOval.setStyle(android.graphics.Paint.Style.STROKE);
				pOval.setStrokeJoin(android.graphics.Paint.Join.ROUND);
				pOval.setStrokeCap(android.graphics.Paint.Cap.ROUND);
				pOval.setStrokeWidth(widthOvalLine);
				//finally draw the oval
				canvas.drawOval(mOvalList.get(positionOvalList), pOval);
			}
			else if (orderObject == OVAL_FILLED) {
				int positionFilledOvalList = mOrderList.get(i).get(1);
				int colorFilledOval = mFilledOvalPaintColor.get(positionFilledOvalList);
				int widthFilledOvalLine = mFilledOvalPaintLineWidth.get(positionFilledOvalList);
				Paint pFiledOval = new Paint();
				pFiledOval.setColor(colorFilledOval);
				pFiledOval.setAntiAlias(true);
				pFiledOval.setDither(true);
				pFiledOval.setStyle(android.graphics.Paint.Style.FILL_AND_STROKE);
				pFiledOval.setStrokeJoin(android.graphics.Paint.Join.ROUND);
				pFiledOval.setStrokeCap(android.graphics.Paint.Cap.ROUND);
				pFiledOval.setStrokeWidth(widthFilledOvalLine);
				//finally draw the filled oval
				canvas.drawOval(mFilledOvalList.get(positionFilledOvalList), pFiledOval);
			}
			else if (orderObject == LINE) {
				int positionLineList = mOrderList.get(i).get(1);
				float startX = mLineStartPointList.get(positionLineList).get(0);
				float startY = mLineStartPointList.get(positionLineList).get(1);
				float stopX = mLineEndPointList.get(positionLineList).get(0);
				float stopY = mLineEndPointList.get(positionLineList).get(1);
				int colorLine = mLinePaintColor.get(positionLineList);
				int widthLineLine = mLinePaintLineWidth.get(positionLineList);
				Paint pLine = new Paint();
				pLine.setColor(colorLine);
				pLine.setAntiAlias(true);
				pLine.setDither(true);
				pLine.setStyle(android.graphics.Paint.Style.STROKE);
				pLine.setStrokeJoin(android.graphics.Paint.Join.ROUND);
				pLine.setStrokeCap(android.graphics.Paint.Cap.ROUND);
				pLine.setStrokeWidth(widthLineLine);
				//finally draw the line
				canvas.drawLine(startX, startY, stopX, stopY, pLine);
			}
			else if (orderObject == ERASE) {
	    		int positionEraseList = mOrderList.get(i).get(1);
	    		Path erasePath = new Path();
	    		float startEraseX = mEraserPathStartPoints.get(positionEraseList).get(0);
	    		float startEraseY = mEraserPathStartPoints.get(positionEraseList).get(1);
	    		erasePath.moveTo(startEraseX, startEraseY);
	    		ArrayList<ArrayList<Float>> eraseMovings = mEraserPathMovePoints.get(positionEraseList);
	    		for (int k = 0; k < eraseMovings.size(); k++) {
	    			float moveX = eraseMovings.get(k).get(0);
	    			float moveY = eraseMovings.get(k).get(1);
	    			erasePath.lineTo(moveX, moveY);
	    		}
	    		//set the paint tools to draw that path
				int width = mEraserLineWidth.get(positionEraseList);
				//then create a new Paint object
				Paint pErase = new Paint();
				// With CLEAR as the transfer mode, the pixels under the stroke become transparent
				// whatever the color, so the alpha value has no visible effect.
				pErase.setAlpha(0);
				pErase.setAntiAlias(true);
				pErase.setDither(true);
				pErase.setStyle(mStyle);
				pErase.setStrokeJoin(Paint.Join.ROUND);
				pErase.setStrokeCap(Paint.Cap.ROUND);
				// CLEAR only works because onDraw cleared the canvas to transparent first. Erase
				// strokes remove earlier shapes and the pattern bitmap, not a solid background.
				pErase.setXfermode(mXferMode);
				pErase.setStrokeWidth(width);
				
				//finally paint the path
				canvas.drawPath(erasePath, pErase);
			}
    	}
		//then draw the current move paths
		canvas.drawPath(mFingerPaintPath, mFingerPaint);
		// Empty rects and a zero-length line from 0,0 to 0,0 are how "nothing in progress" is
		// represented, which is why touch up resets them. They are not drawn: with round caps
		// they would paint a dot at 0,0 into every saved pattern.
		if (endLineX != 0 || endLineY != 0) canvas.drawLine(startLineX, startLineY, endLineX, endLineY, mLinePaint);
    	if (mRectangle.right != 0 || mRectangle.bottom != 0) canvas.drawRect(mRectangle, mRectanglePaint);
    	if (mFilledRectangle.right != 0 || mFilledRectangle.bottom != 0) canvas.drawRect(mFilledRectangle, mFilledRectanglePaint);
    	if (mOval.right != 0 || mOval.bottom != 0) canvas.drawOval(mOval, mOvalPaint);
    	if (mFilledOval.right != 0 || mFilledOval.bottom != 0) canvas.drawOval(mFilledOval, mFilledOvalPaint);
        // The live eraser path uses mEraserPaint, which has no CLEAR mode, so it is drawn as a
        // black stroke until touch up stores it and it is replayed as a real erase.
        canvas.drawPath(mErasePath, mEraserPaint);
    }
    
    private void setPatternObject(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds only outWidth and outHeight are filled in and no pixels are
		// decoded, so the size check costs little memory. If the file cannot be read, the outputs
		// are -1, which is never larger than the container.
		options.inJustDecodeBounds = true;
		//try to open the file to decode
		BitmapFactory.decodeFile(filePath, options);
		//try to get the bitmaps height and width
		int patternWidth = options.outWidth;
		int patternHeight = options.outHeight;
        Bitmap patternBitmap = null;
        // used for user defined scale factor
        int[] scalePatternDimensions = patternObjectScaleDimensions;
		// only scale if bitmap is bigger than the container 
		if ((patternWidth > containerWidth) | (patternHeight > containerHeight)) { 
			try {
				CustomBitmap customBitmap = new CustomBitmap(
						filePath,
						scalePatternDimensions[0]);
				patternBitmap = customBitmap.getPrescaledBitmap();
			} catch (Exception ee) {
				Toast.makeText(
					mContext,
					mContext.getString(R.string.no_resize_possible_warning),
					Toast.LENGTH_SHORT).show();
			}
		} else  {
			patternBitmap = BitmapFactory.decodeFile(filePath);
        }
		//then rescale the pattern only for view usage
        if (patternBitmap != null) {
            int objectWidth = patternBitmap.getWidth();
            int objectHeight = patternBitmap.getHeight();
            // if pattern size not set yet -> scale pattern by minimum factor
            if (patternSize == 0) {
            	patternSize = 1;
            }
            // patternSize is a percentage added on top of the decoded size, not a final ratio.
            // Example: width 400 and size 25 give 400 + 100 = 500. Integer division truncates, so
            // width 50 and size 1 add 0.
            int scalePatternObjectWidthSize = (patternSize * objectWidth) / 100;
            int scalePatternObjectHeightSize = (patternSize * objectHeight) / 100;
            int patternObjectScaledWidth = objectWidth + scalePatternObjectWidthSize;
            int patternObjectScaledHeight = objectHeight + scalePatternObjectHeightSize;
            mPatternObject = Bitmap.createScaledBitmap(
            		patternBitmap, patternObjectScaledWidth, patternObjectScaledHeight, true);
    		// The source is recycled after scaling, unless createScaledBitmap handed it back.
    		if (patternBitmap != mPatternObject) {
    			patternBitmap.recycle();
    		}
        }
        // center of the pattern (currently unused)
        if (mPatternObject != null) {
        	int patternCenterX = mPatternObject.getWidth() / 2;
	        int patternCenterY = mPatternObject.getHeight() / 2;
        }
    }
    
    /** Convert the Canvas to a Bitmap */
    public void saveCanvas(String fileName) {
    	// Save the image in /omd_engraving_helper_lite/patterns/
        File folder = new File(
        		Environment.getExternalStorageDirectory() + "/" + 
        			"omd_engraving_helper_lite" + "/patterns/");
        // mkdirs result is not checked. If the folder cannot be made, the FileOutputStream below
        // throws FileNotFoundException and the warning toast is shown.
        if (!folder.exists()) {
        	folder.mkdirs();
        }
        try {
            // enable the drawing cache for saving to bitmap
            this.setDrawingCacheEnabled(true);
            File saveFile = new File(Environment.getExternalStorageDirectory() + "/" +
            		"omd_engraving_helper_lite" + "/patterns/" + fileName + ".png");
            try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                Bitmap bitmap = this.getDrawingCache();
                // next step: crop the bitmap
                Bitmap croppedBitmap = CustomBitmap.getCroppedBitmap(bitmap);
                // PNG is lossless, so the quality value of 100 is ignored. The transparency from
                // erased and background pixels is kept.
                croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
            // let the media scanner pick up the saved file
            MediaScannerConnection.scanFile(						
            	     mContext,	
            	     new String[] {saveFile.toString() }, 
            	     null, 
            	     new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                        // nothing
                     }
                });    
        } catch (FileNotFoundException e) {
        	Toast.makeText(
            		mContext, 
            		R.string.save_custom_pattern_aborted_warning, 
            		Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(
            		mContext, 
            		R.string.save_custom_pattern_aborted_warning, 
            		Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
    
    /**
     *  When clicked on the clear button, the last added object will be deleted
     */
    public void removeLastObject() {
    	// One call undoes exactly one finished object, the newest across all types. An in-progress
    	// shape is not affected, and an empty history is a no-op.
    	int orderListSize = mOrderList.size();
        this.setDrawingCacheEnabled(false);
        // don't try to remove an object from an empty list
	  	if (orderListSize > 0) {
	  		int orderListLastPos = orderListSize - 1;
	  		int lastAddedObject = mOrderList.get(orderListLastPos).get(0);
	  		switch(lastAddedObject) {
	  		case FINGER: 
	  			// The last FINGER entry in mOrderList is always the newest pen stroke, so the last
	  			// slot of every pen list is the one to drop. Removing only from the end keeps the
	  			// indices stored in the older order entries valid.
	  			int lastPathPos = mPathMovePoints.size() - 1;
	  			mPathStartPoints.remove(lastPathPos);
	  			mPathMovePoints.remove(lastPathPos);
	  			mFixedFingerPaintColor.remove(lastPathPos);
	  			mFixedFingerPaintLineWidth.remove(lastPathPos);
	  			mOrderList.remove(orderListLastPos);
	  			break;
	  		case RECTANGLE: 
	  			int lastRectPos = mRectList.size() - 1;
	          	   	mRectList.remove(lastRectPos);
	          	   	mRectanglePaintColor.remove(lastRectPos);
	  			mRectanglePaintLineWidth.remove(lastRectPos);
	  			mOrderList.remove(orderListLastPos);
	  			break;
	  		case RECTANGLE_FILLED: 
	  			int lastFilledRectPos = mFilledRectangleList.size() - 1;
	          	   	mFilledRectangleList.remove(lastFilledRectPos);
	          	   	mFilledRectanglePaintColor.remove(lastFilledRectPos);
	  			mFilledRectanglePaintLineWidth.remove(lastFilledRectPos);
	  			mOrderList.remove(orderListLastPos);
	  			break;
	  		case OVAL: 
	  			int lastOvalPos = mOvalList.size() - 1;
	          	   	mOvalList.remove(lastOvalPos);
	          	   	mOvalPaintColor.remove(lastOvalPos);
	  			mOvalPaintLineWidth.remove(lastOvalPos);
	  			mOrderList.remove(orderListLastPos);
	  			break;
	  		case OVAL_FILLED:
	  			int lastFilledOvalPos = mFilledOvalList.size() - 1;
	          	   	mFilledOvalList.remove(lastFilledOvalPos);
	          	   	mFilledOvalPaintColor.remove(lastFilledOvalPos);
	  			mFilledOvalPaintLineWidth.remove(lastFilledOvalPos);
	  			mOrderList.remove(orderListLastPos);
	  			break;
	  		case LINE:
	  			// Lines are sized by the start list here, but their order entry was indexed by the
	  			// end list. Both lists get an entry for each finished line, so the two sizes stay
	  			// equal.
	  			int lastLinePos = mLineStartPointList.size() - 1;
	          	   	mLineStartPointList.remove(lastLinePos);
	          	   	mLineEndPointList.remove(lastLinePos);
	          	   	mLinePaintColor.remove(lastLinePos);
	  	  			mLinePaintLineWidth.remove(lastLinePos);
	  	  			mOrderList.remove(orderListLastPos);
	  	  			break;
	  		case ERASE: 
	  			int lastErasePos = mEraserPathMovePoints.size() - 1;
	  			mEraserPathStartPoints.remove(lastErasePos);
	  			mEraserPathMovePoints.remove(lastErasePos);
	  			mEraserLineWidth.remove(lastErasePos);
	  			mOrderList.remove(orderListLastPos);
	  			break;
	  		} 
	  	}
    	invalidate();
		this.setDrawingCacheEnabled(true);
    }
    
    /** clear all paint object and reset the canvas */
    public void clearAll() {
    	// only if stencil in progress remove all, otherwise remove the pattern
    	if (mOrderList.size() != 0) {
	    	mPathStartPoints.clear();
	    	mPathMovePoints.clear();
	    	mFixedFingerPaintColor.clear();
	    	mFixedFingerPaintLineWidth.clear();
	    	mRectList.clear();
	    	mRectanglePaintColor.clear();
	    	mRectanglePaintLineWidth.clear();
	    	mFilledRectangleList.clear();
	    	mFilledRectanglePaintColor.clear();
	    	mFilledRectanglePaintLineWidth.clear();
	    	mOvalList.clear();
	    	mOvalPaintColor.clear();
	    	mOvalPaintLineWidth.clear();
	    	mFilledOvalList.clear();
	    	mFilledOvalPaintColor.clear();
	    	mFilledOvalPaintLineWidth.clear();
	    	mLineStartPointList.clear();
	    	mLineEndPointList.clear();
	    	mLinePaintColor.clear();
	    	mLinePaintLineWidth.clear();
	    	mEraserPathStartPoints.clear();
	    	mEraserPathMovePoints.clear();
	    	mEraserLineWidth.clear();
	    	mOrderList.clear();
	    	this.setDrawingCacheEnabled(false);
    	} else {
    		// Only the path is reset. The bitmap stays in mPatternObject until it is reloaded or
    		// onDestroyCustomPatternView recycles it.
    		patternObjectFilePath = "";
    	}
        invalidate();
		this.setDrawingCacheEnabled(true);
    }
    
    
    //--- helper methods ---
    
    /**
     * Sets the draw mode
     * @param mode 
     * 1 = Pen
     * 2 = Rectangle
     * 3 = Filled Rectangle
     * 4 = Oval
     * 5 = Filled Oval
     * 6 = Line
     * 7 = Erase
     * 8 = Move pattern
     */
    public void setDrawMode(int mode) {
        this.DRAW_MODE = mode;
    }

    /**
     * Gets the current draw mode
     * @return the current draw mode
     */
    public int getDrawMode() {
        return this.DRAW_MODE;
    }
    
    /**
     * Sets the line color
     */
    public void setLineColor(int color) {
    	// Only the live paints change. Finished objects keep the color stored in their own lists
    	// when they ended, and the eraser is not updated because it clears pixels regardless of
    	// color.
    	this.lineColor = color;
    	mFingerPaint.setColor(lineColor);
    	mRectanglePaint.setColor(lineColor);
    	mFilledRectanglePaint.setColor(lineColor);
    	mOvalPaint.setColor(lineColor);
    	mFilledOvalPaint.setColor(lineColor);
    	mLinePaint.setColor(lineColor);
    }
    
    /**
     * Gets the line color
     */
    public int getLineColor() {
    	return lineColor;
    }
    
    /**
     * Sets the line width
     */
    public void setLineWidth(int width) {
    	// Unlike color, width also goes to the eraser paint, because the eraser width controls how
    	// much it clears.
    	this.lineWidth = width;
    	mFingerPaint.setStrokeWidth(lineWidth);
    	mRectanglePaint.setStrokeWidth(lineWidth);
    	mFilledRectanglePaint.setStrokeWidth(lineWidth);
    	mOvalPaint.setStrokeWidth(lineWidth);
    	mFilledOvalPaint.setStrokeWidth(lineWidth);
    	mLinePaint.setStrokeWidth(lineWidth);
    	mEraserPaint.setStrokeWidth(lineWidth);
    }
    
    /**
     * Gets the line width
     */
    public int getLineWidth() {
    	return lineWidth;
    }
    
    /**
     * Sets the scale dimensions of the custom pattern
     */
    public void setPatternObjectScaleDimensions (int[] scaleDimensions) {
    	// The array is kept by reference, so later changes by the caller affect the next load.
    	this.patternObjectScaleDimensions = scaleDimensions;
    }
    
    /**
     * Sets the custom pattern file path
     */
    public void setCustomPatternFilePath(String filePath) {
    	// Sets the path without decoding. onDraw then draws whatever bitmap was loaded before.
    	this.patternObjectFilePath = filePath;
    }
    
    /**
     * Sets the custom pattern file path and loads the custom pattern directly into canvas
     */
    public void setCustomPatternFilePath(String filePath, boolean loadDirect) {
    	this.patternObjectFilePath = filePath;
    	// The file is decoded now, using the container size, pattern size and scale dimensions
    	// already set. Those setters should be called before this one.
    	setPatternObject(patternObjectFilePath);
    }
    
    /**
     * Sets the width and height of the container for calculation of the ratio 
     */
    public void setContainerDimensions(int width, int height) {
    	// Only compared with the decoded pattern size. Both default to 0, so any non-empty image
    	// goes through CustomBitmap prescaling until real dimensions are set.
    	this.containerWidth = width;
    	this.containerHeight = height;
    }
    
    /**
     * Sets the ratio of the custom pattern
     */
    public void setPatternSize(int size) {
    	// The new size applies only on the next load. The current bitmap is not rescaled.
    	this.patternSize = size;
    }
    
    /**
     * Return the ratio of the custom pattern
     */
    public int getPatternSize() {
    	return patternSize;
    }
    
    /**
     * Recycles the pattern bitmap
     */
    public void onDestroyCustomPatternView() {
    	// After recycle the field still holds the bitmap, so onDraw must not draw it again with
    	// the same path set.
    	if (mPatternObject != null) {
    		mPatternObject.recycle();
    	}
    }
}
