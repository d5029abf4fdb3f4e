package de.ixvavan.customcomponentslite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Image work of the photo editor, the pattern editor and the engraving pattern:
 * prescaling of large files, cropping, cutting and the picture modes.
 */
public class CustomBitmap {

	private String filePath = "";
	/**
	 * Stays 0 with the empty constructor, which makes getPrescaledBitmap throw.
	 */
	private int size = 0;

	public CustomBitmap() {
	}

	/**
	 * @param filePath the picture file
	 * @param size the longer side the prescaled bitmap gets (getScaleDimensions(...)[0])
	 */
	public CustomBitmap(String filePath, int size) {
		this.filePath = filePath;
		this.size = size;
	}

	/**
	 * Decodes the file at reduced size: bounds first, then the largest power-of-two sample size
	 * that keeps the longer side at least at size, then scaled so the longer side is size.
	 * Throws when the file cannot be decoded or size is below 1.
	 */
	public Bitmap getPrescaledBitmap() {
		if (size < 1) {
			throw new IllegalArgumentException("No target size");
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// With inJustDecodeBounds only outWidth and outHeight are filled. Both are -1 for a file
		// that cannot be read, and the loop below then leaves sample at 1.
		BitmapFactory.decodeFile(filePath, o);
		int longer = Math.max(o.outWidth, o.outHeight);

		int sample = 1;
		// Example: longer 4000 and size 900 give sample 4, because 4000/8 = 500 would fall below
		// 900. The decoded longer side is then 1000 before scaling to 900.
		while (longer / (sample * 2) >= size) {
			sample *= 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap sampled = BitmapFactory.decodeFile(filePath, options);
		if (sampled == null) {
			throw new IllegalArgumentException("Cannot decode " + filePath);
		}

		int width = sampled.getWidth();
		int height = sampled.getHeight();
		if (width >= height) {
			// Example: a decoded 1000x750 with size 900 gives 900x675. Math.max keeps a very thin
			// picture at least 1 pixel high.
			height = Math.max(1, height * size / width);
			width = size;
		} else {
			width = Math.max(1, width * size / height);
			height = size;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(sampled, width, height, true);
		// createScaledBitmap can return its input when the size already matches, and recycling it
		// then would spoil the returned bitmap.
		if (scaled != sampled) {
			sampled.recycle();
		}
		return scaled;
	}

	/**
	 * Returns { target size, scale in percent }: the percentage of the picture's size at which it
	 * fits the container, and the picture's longer side at that scale. A picture that fits keeps
	 * 100 %; sizes below 1 (-1 of a file that cannot be decoded) give { 0, 100 }.
	 */
	public static int[] getScaleDimensions(int containerWidth, int containerHeight, int picWidth, int picHeight) {
		if (picWidth < 1 || picHeight < 1) {
			return new int[] { 0, 100 };
		}
		if (picWidth <= containerWidth && picHeight <= containerHeight) {
			return new int[] { Math.max(picWidth, picHeight), 100 };
		}
		// Example: container 600x400 and picture 3000x1000. The width limits, giving 600x200 at 20
		// %, so { 600, 20 }. Products are taken as long to keep clear of int overflow.
		long fitWidth = containerWidth;
		long fitHeight = (long) picHeight * containerWidth / picWidth;
		long percent = 100L * containerWidth / picWidth;
		// the height limits when the container is relatively wider than the picture
		if ((long) containerWidth * picHeight > (long) containerHeight * picWidth) {
			fitWidth = (long) picWidth * containerHeight / picHeight;
			fitHeight = containerHeight;
			percent = 100L * containerHeight / picHeight;
		}
		// The percentage is rounded down. It reaches 0 once the limiting side of the picture is
		// more than 100 times the container's.
		return new int[] { (int) Math.max(fitWidth, fitHeight), (int) percent };
	}

	/**
	 * Returns the smallest part of the bitmap holding every pixel that is not fully transparent;
	 * a fully transparent bitmap gives a transparent 1x1 bitmap. The input is not changed.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One int per pixel, so a 2000x1500 bitmap needs 12 MB here.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		// These starting values cannot last: any pixel that is not fully transparent moves all
		// four. right stays -1 only when no such pixel exists.
		int left = width, top = height, right = -1, bottom = -1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (Color.alpha(pixels[y * width + x]) != 0) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		if (right < 0) {
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		// The bounds are inclusive, hence the + 1 in width and height.
		return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
	}

	/**
	 * Returns a new bitmap of the source's size holding the source's pixels where the mask is
	 * opaque and transparent pixels where it is transparent.
	 */
	public static Bitmap getCutArea(Bitmap source, Bitmap mask) {
		Bitmap cut = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cut);
		// The mask is drawn first as the destination. SRC_IN then keeps the source only where the
		// mask has alpha, scaled by that alpha, so a half-transparent mask gives half-transparent
		// pixels.
		canvas.drawBitmap(mask, 0, 0, null);
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, 0, 0, paint);
		return cut;
	}

	/** Black where the mean of red, green and blue is at most the threshold (0..255), else white. */
	public static ColorFilter thresholdModus(ColorMatrix matrix, float threshold) {
		// On 0..255 values each channel becomes 255 * (r + g + b) - 765 * threshold, clamped. That
		// is above 0 only when the mean exceeds the threshold. Example: threshold 128 and grey 100
		// give 76500 - 97920 < 0, so black.
		float t = -765f * threshold;
		matrix.set(new float[] {
			255, 255, 255, 0, t,
			255, 255, 255, 0, t,
			255, 255, 255, 0, t,
			0, 0, 0, 1, 0 });
		return new ColorMatrixColorFilter(matrix);
	}

	/** Inverts red, green and blue. */
	public static ColorFilter negativeModus(ColorMatrix matrix) {
		matrix.set(new float[] {
			-1, 0, 0, 0, 255,
			0, -1, 0, 0, 255,
			0, 0, -1, 0, 255,
			0, 0, 0, 1, 0 });
		return new ColorMatrixColorFilter(matrix);
	}

	/** A pale grey at half opacity: half the luminance lifted by 128. */
	public static ColorFilter ghostModus(ColorMatrix matrix) {
		// The weights add up to 0.5, half of 0.30, 0.59 and 0.11. Black becomes 128 and white is
		// clamped at 255; alpha is halved.
		matrix.set(new float[] {
			0.15f, 0.295f, 0.055f, 0, 128,
			0.15f, 0.295f, 0.055f, 0, 128,
			0.15f, 0.295f, 0.055f, 0, 128,
			0, 0, 0, 0.5f, 0 });
		return new ColorMatrixColorFilter(matrix);
	}

	/** The usual sepia tone. */
	public static ColorFilter sepiaModus(ColorMatrix matrix) {
		matrix.set(new float[] {
			0.393f, 0.769f, 0.189f, 0, 0,
			0.349f, 0.686f, 0.168f, 0, 0,
			0.272f, 0.534f, 0.131f, 0, 0,
			0, 0, 0, 1, 0 });
		return new ColorMatrixColorFilter(matrix);
	}

	/** Each colour channel rounded down to a multiple of step; alpha is kept. */
	public static Bitmap decreaseColorDepth(Bitmap bitmap, int step) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// step must be at least 1, since 0 throws ArithmeticException. Example: step 64 turns
			// 200 into 192.
			pixels[i] = Color.argb(Color.alpha(p), Color.red(p) / step * step,
					Color.green(p) / step * step, Color.blue(p) / step * step);
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	/**
	 * A grey relief: 128 plus the luminance difference to the upper left neighbour, so even areas
	 * turn mid grey and edges light or dark; alpha is kept.
	 */
	public static Bitmap engrave(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] relief = new int[pixels.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = pixels[y * width + x];
				// The top row and the left column compare with the nearest pixel inside. The top
				// left pixel compares with itself and turns 128.
				int n = pixels[Math.max(0, y - 1) * width + Math.max(0, x - 1)];
				// Example: luminance 200 against a neighbour of 50 gives 278, which is clamped to
				// 255.
				int grey = Math.min(255, Math.max(0, 128 + luminance(p) - luminance(n)));
				relief[y * width + x] = Color.argb(Color.alpha(p), grey, grey, grey);
			}
		}
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		result.setPixels(relief, 0, width, 0, 0, width, height);
		return result;
	}

	private static int luminance(int color) {
		// The per-mille weights 299, 587 and 114 add up to 1000, so white gives 255 and the
		// integer result stays in 0..255.
		return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
	}
}
