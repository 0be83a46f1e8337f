/*
 * Floyd-Steinberg dithers an image to 1 bit per pixel and writes the rows packed 8 pixels per
 * byte, high bit first, each row padded to whole bytes. A set bit is a black pixel.
 */
package com.zebra.sdk.graphics.internal;

import java.io.IOException;
import java.io.OutputStream;

public class DitheredImageProvider {
	public static void getDitheredImage(ZebraImageInternal image, OutputStream out) throws IOException {
		int width = image.getWidth();
		int height = image.getHeight();
		int rowLength = (width + 7) / 8;
		int[] cur = new int[width + 2];
		int[] next = new int[width + 2];
		for (int y = 0; y < height; y++) {
			int[] pix = image.getRow(y);
			for (int x = 0; x < width; x++) {
				int p = pix[x];
				int a = (p >>> 24) & 0xff;
				int gray = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
				// Transparent pixels count as white.
				gray = (gray * a + 255 * (255 - a)) / 255;
				cur[x + 1] += gray;
			}
			byte[] row = new byte[rowLength];
			for (int x = 0; x < width; x++) {
				int old = cur[x + 1];
				int val = old < 128 ? 0 : 255;
				if (val == 0) {
					row[x / 8] |= (byte) (0x80 >> (x % 8));
				}
				int err = old - val;
				cur[x + 2] += err * 7 / 16;
				next[x] += err * 3 / 16;
				next[x + 1] += err * 5 / 16;
				next[x + 2] += err / 16;
			}
			out.write(row);
			int[] t = cur;
			cur = next;
			next = t;
			java.util.Arrays.fill(next, 0);
		}
		out.flush();
	}
}
