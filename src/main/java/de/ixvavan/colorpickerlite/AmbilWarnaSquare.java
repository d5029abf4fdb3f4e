package de.ixvavan.colorpickerlite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/** The saturation/brightness square of the colour picker for the current hue. */
public class AmbilWarnaSquare extends View {

	private Paint mPaint = new Paint();

	/** hue, full saturation, full brightness */
	private float[] mColor = { 0f, 1f, 1f };

	public AmbilWarnaSquare(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHue(float hue) {
		// Only the hue changes; the right edge stays at full saturation and brightness.
		mColor[0] = hue;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// saturation grows from left (white) to right (pure hue)
		mPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.WHITE, Color.HSVToColor(mColor), Shader.TileMode.CLAMP));
		// The shaders are rebuilt on each draw, so a new size or hue is picked up.
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		// brightness falls from top to bottom (black)
		mPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
		// Drawn over the first layer. The top row keeps the saturation gradient and the bottom row
		// is black for any hue.
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
	}
}
