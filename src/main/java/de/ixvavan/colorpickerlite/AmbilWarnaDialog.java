/*
 * Shows a colour picker dialog built from a hue bar and a saturation/brightness square. The
 * constructor converts the starting colour into mHsv. Both touch listeners write into that one
 * array, repaint the new-colour swatch and move their marker. A one-shot layout listener places
 * the markers once the views have sizes. OK converts mHsv back to a colour for the listener, while
 * cancel and back both report onCancel.
 */
package de.ixvavan.colorpickerlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.ixvavan.engravinghelperlite.R;

/** Colour picker: a hue bar and a saturation/brightness square; OK hands the new colour to the listener. */
public class AmbilWarnaDialog {

	/**
	 * Callback for the dialog's result: onOk gets the colour built from mHsv, and onCancel comes
	 * from both the negative button and the back key.
	 */
	public interface OnAmbilWarnaListener {
		void onOk(AmbilWarnaDialog dialog, int color);
		void onCancel(AmbilWarnaDialog dialog);
	}

	private OnAmbilWarnaListener mListener;

	private AlertDialog mDialog;

	private ViewGroup mViewContainer;

	private ImageView mViewHue;

	private ImageView mCursor;

	private AmbilWarnaSquare mViewSatBri;

	private ImageView mTarget;

	/**
	 * Shows the starting colour; it is set once in the constructor.
	 */
	private View mWarnaLama;

	/**
	 * Shows the new colour and is repainted on every touch of either view.
	 */
	private View mWarnaBaru;

	/** hue, saturation and brightness of the new colour */
	private float[] mHsv = new float[3];

	public AmbilWarnaDialog(Context context, int color, OnAmbilWarnaListener listener) {
		mListener = listener;
		// mHsv holds the starting colour until the first touch, so an OK without any touch returns
		// that colour after a round trip through HSV.
		Color.colorToHSV(color, mHsv);

		// The view is inflated without a parent because the AlertDialog hosts it.
		View view = LayoutInflater.from(context).inflate(R.layout.ambilwarna_dialog, null);
		init(view);
		// The square is painted for the starting hue before any touch.
		mViewSatBri.setHue(mHsv[0]);
		mWarnaLama.setBackgroundColor(color);
		mWarnaBaru.setBackgroundColor(color);
		setListeners();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok_button_text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mListener.onOk(AmbilWarnaDialog.this, Color.HSVToColor(mHsv));
			}
		});
		builder.setNegativeButton(R.string.cancel_button_text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mListener.onCancel(AmbilWarnaDialog.this);
			}
		});
		// back
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mListener.onCancel(AmbilWarnaDialog.this);
			}
		});
		// The dialog is only built here; show() displays it.
		mDialog = builder.create();
	}

	private void init(View view) {
		mViewContainer = (ViewGroup) view.findViewById(R.id.ambilwarna_viewContainer);
		mViewHue = (ImageView) view.findViewById(R.id.ambilwarna_viewHue);
		mCursor = (ImageView) view.findViewById(R.id.ambilwarna_cursor);
		mViewSatBri = (AmbilWarnaSquare) view.findViewById(R.id.ambilwarna_viewSatBri);
		mTarget = (ImageView) view.findViewById(R.id.ambilwarna_target);
		mWarnaLama = view.findViewById(R.id.ambilwarna_warnaLama);
		mWarnaBaru = view.findViewById(R.id.ambilwarna_warnaBaru);
	}

	private void setListeners() {

		mViewHue.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// hue 0 at the top up to just below 360 at the bottom
				float y = Math.max(0f, Math.min(event.getY(), v.getHeight() - 0.001f));
				// The clamp keeps the hue below 360; with a height of 200, a touch at y 50 gives
				// 90, and a touch at 250 is clamped to 199.999, giving about 359.998.
				mHsv[0] = 360f * y / v.getHeight();
				mViewSatBri.setHue(mHsv[0]);
				mWarnaBaru.setBackgroundColor(Color.HSVToColor(mHsv));
				moveCursor();
				return true;
			}
		});

		mViewSatBri.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// saturation from left to right, brightness from bottom to top
				float x = Math.max(0f, Math.min(event.getX(), v.getWidth()));
				float y = Math.max(0f, Math.min(event.getY(), v.getHeight()));
				// With a width of 100 and a height of 100, a touch at x 25, y 20 gives saturation
				// 0.25 and brightness 0.8.
				mHsv[1] = x / v.getWidth();
				mHsv[2] = 1f - y / v.getHeight();
				mWarnaBaru.setBackgroundColor(Color.HSVToColor(mHsv));
				moveTarget();
				return true;
			}
		});

		// place cursor and target for the starting colour once the views have their size
		mViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so it runs once, after the first layout, when
				// sizes are no longer 0.
				mViewContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				moveCursor();
				moveTarget();
			}
		});
	}

	private void moveCursor() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCursor.getLayoutParams();
		// The cursor is centred across the hue bar and, vertically, on the hue's position along
		// it.
		params.leftMargin = mViewHue.getLeft() + (mViewHue.getWidth() - mCursor.getWidth()) / 2;
		params.topMargin = (int) (mViewHue.getTop() + mHsv[0] / 360f * mViewHue.getHeight()) - mCursor.getHeight() / 2;
		mCursor.setLayoutParams(params);
	}

	private void moveTarget() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTarget.getLayoutParams();
		// The target is centred on the point that matches saturation along the width and inverted
		// brightness along the height.
		params.leftMargin = (int) (mViewSatBri.getLeft() + mHsv[1] * mViewSatBri.getWidth()) - mTarget.getWidth() / 2;
		params.topMargin = (int) (mViewSatBri.getTop() + (1f - mHsv[2]) * mViewSatBri.getHeight()) - mTarget.getHeight() / 2;
		mTarget.setLayoutParams(params);
	}

	public void show() {
		mDialog.show();
	}
}
