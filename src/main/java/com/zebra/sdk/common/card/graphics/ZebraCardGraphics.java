/*
 * Android card canvas: a bitmap of the card size at 300 dpi with its Canvas, the Context and
 * the paint flags that drawing helpers use. createImage encodes the canvas as a BMP file, one
 * bit per pixel for MonoK and Overlay, 8-bit gray for GrayDye and 24-bit otherwise.
 */
package com.zebra.sdk.common.card.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zebra.sdk.common.card.enumerations.OrientationType;
import com.zebra.sdk.common.card.enumerations.PrintType;
import com.zebra.sdk.common.card.graphics.enumerations.RotationType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Canvas state lives in bitmap and canvas, which stay null until initialize runs; createImage and
 * drawImage need an initialized canvas, and close puts both back to null.
 */
public class ZebraCardGraphics implements ZebraGraphics, ZebraGraphicsI {

	/**
	 * Card size in pixels at 300 dpi: a landscape canvas is 1024 wide by 640 high, and a portrait
	 * one is the reverse.
	 */
	private static final int CARD_LONG_EDGE = 1024;
	private static final int CARD_SHORT_EDGE = 640;
	private static final int CARD_DPI = 300;

	private final Context context;
	private Bitmap bitmap = null;
	private Canvas canvas = null;
	private PrintType printType = PrintType.Color;
	/**
	 * Bitmap filtering smooths images that drawImage scales into their target box.
	 */
	private final int paintFlags = Paint.FILTER_BITMAP_FLAG;

	public ZebraCardGraphics(Context context) {
		this.context = context;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public int getPaintFlags() {
		return paintFlags;
	}

	@Override
	public void initialize(int width, int height, OrientationType orientation, PrintType printType, Integer fillColor) {
		// Recycles any earlier bitmap first, so a Canvas taken earlier from getCanvas no longer
		// draws on the current card.
		close();
		// Any orientation other than Portrait, null included, counts as landscape.
		boolean landscape = orientation != OrientationType.Portrait;
		// With width and height 0, landscape gives 1024 by 640 and Portrait gives 640 by 1024; a
		// positive size is kept as given.
		int w = width > 0 ? width : (landscape ? CARD_LONG_EDGE : CARD_SHORT_EDGE);
		int h = height > 0 ? height : (landscape ? CARD_SHORT_EDGE : CARD_LONG_EDGE);
		this.printType = printType;
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setDensity(CARD_DPI);
		bitmap.eraseColor(fillColor != null ? fillColor : Color.WHITE);
		canvas = new Canvas(bitmap);
	}

	@Override
	public void drawImage(byte[] imageData, int x, int y, int width, int height, RotationType rotation) throws IOException {
		Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		if (image == null) {
			throw new IOException("Unable to decode image data.");
		}
		// With width 0 the image stretches to the right edge: at x = 100 on a 1024-wide canvas it
		// is drawn 924 pixels wide.
		int w = width > 0 ? width : canvas.getWidth() - x;
		int h = height > 0 ? height : canvas.getHeight() - y;
		canvas.drawBitmap(image, null, new Rect(x, y, x + w, y + h), new Paint(paintFlags));
		image.recycle();
	}

	@Override
	public ZebraCardImage createImage() throws IOException {
		int bpp = (printType == PrintType.MonoK || printType == PrintType.Overlay) ? 1 : (printType == PrintType.GrayDye ? 8 : 24);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The palette has 2 entries at 1 bit, 256 at 8 bits and none at 24 bits.
		int colors = bpp == 24 ? 0 : 1 << bpp;
		// Each row is padded to a multiple of 4 bytes. At 24 bits, a width of 1023 gives 3069
		// bytes of pixels, padded to 3072.
		int stride = ((w * bpp + 31) / 32) * 4;
		// 14-byte file header plus 40-byte info header, then 4 bytes per palette entry; at 1 bit,
		// pixel data starts at byte 62.
		int offset = 54 + colors * 4;
		// The buffer is exactly the file size and starts zeroed, so padding stays 0 and 1-bit
		// pixels stay black unless a bit is set.
		ByteBuffer bmp = ByteBuffer.allocate(offset + stride * h).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(offset);
		// A positive height marks bottom-up rows; compression 0 means the pixels are stored
		// uncompressed.
		bmp.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) bpp).putInt(0).putInt(stride * h);
		// 300 dpi is 300 / 0.0254 = 11811 pixels per metre.
		int ppm = (int) Math.round(CARD_DPI / 0.0254);
		bmp.putInt(ppm).putInt(ppm).putInt(colors).putInt(0);
		for (int i = 0; i < colors; i++) {
			// Builds a gray ramp: at 1 bit, index 0 is black and 1 is white; at 8 bits, index i is
			// gray level i.
			int gray = i * 255 / (colors - 1);
			bmp.put((byte) gray).put((byte) gray).put((byte) gray).put((byte) 0);
		}
		int[] row = new int[w];
		// BMP rows run bottom up; in the 1-bit form a set bit is white.
		for (int y = 0; y < h; y++) {
			// File row y takes canvas row h - 1 - y, so the top canvas row is written last.
			bitmap.getPixels(row, 0, w, 0, h - 1 - y, w, 1);
			int base = offset + y * stride;
			for (int x = 0; x < w; x++) {
				int c = row[x];
				int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				// Integer luma: pure red (255, 0, 0) gives 76.
				int gray = (r * 299 + g * 587 + b * 114) / 1000;
				if (bpp == 24) {
					// 24-bit BMP pixels are stored blue, green, red.
					bmp.put(base + x * 3, (byte) b).put(base + x * 3 + 1, (byte) g).put(base + x * 3 + 2, (byte) r);
				} else if (bpp == 8) {
					bmp.put(base + x, (byte) gray);
				} else if (gray >= 128) {
					// Pixels are packed high bit first: x = 9 sets mask 0x40 in the row's second
					// byte.
					bmp.put(base + x / 8, (byte) (bmp.get(base + x / 8) | (0x80 >> (x % 8))));
				}
			}
		}
		return new ZebraCardImage(bmp.array());
	}

	/**
	 * Paints the canvas white again.
	 */
	@Override
	public void clear() {
		// Does nothing before initialize or after close.
		if (bitmap != null) {
			bitmap.eraseColor(Color.WHITE);
		}
	}

	/**
	 * Releases the canvas bitmap.
	 */
	@Override
	public void close() {
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = null;
		canvas = null;
	}
}
