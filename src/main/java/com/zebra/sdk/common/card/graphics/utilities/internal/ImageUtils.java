/*
 * Android drawing helpers for card graphics: paints, rotated bounds, bitmap rotation and font
 * scaling.
 */
package com.zebra.sdk.common.card.graphics.utilities.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

public class ImageUtils {

	public static Paint getPaint(int paintFlags) {
		return new Paint(paintFlags);
	}

	/**
	 * Bounds of a width by height box at (x, y), or of the text when one is given, after turning
	 * it by rotation degrees about (x, y).
	 */
	public static RectF getRotatedStringBounds(Canvas canvas, Paint paint, String text, int x, int y, int width, int height, int rotation) {
		if (text != null && !text.isEmpty()) {
			width = (int) paint.measureText(text);
			height = (int) (paint.descent() - paint.ascent());
		}
		RectF bounds = new RectF(x, y, x + width, y + height);
		Matrix matrix = new Matrix();
		matrix.setRotate(rotation, x, y);
		matrix.mapRect(bounds);
		return bounds;
	}

	/**
	 * Draws the bitmap turned by rotation degrees, centred on a new width by height bitmap of the
	 * same density, and recycles the source; rotation 0 returns the source as it is.
	 */
	public static Bitmap rotate(Bitmap bitmap, int width, int height, int rotation, Paint paint) {
		if (rotation % 360 == 0) {
			return bitmap;
		}
		Bitmap rotated = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		rotated.setDensity(bitmap.getDensity());
		Canvas canvas = new Canvas(rotated);
		canvas.translate(width / 2f, height / 2f);
		canvas.rotate(rotation);
		canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
		bitmap.recycle();
		return rotated;
	}

	/**
	 * A font size in points turned into pixels for the context's display.
	 */
	public static float scaleFontSize(Context context, float fontSize) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, fontSize, context.getResources().getDisplayMetrics());
	}
}
