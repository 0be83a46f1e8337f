/*
 * EAN-8 barcode drawer: ZXing's EAN8Writer with format EAN_8.
 */
package com.zebra.sdk.common.graphics.barcode.internal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.EAN8Writer;
import com.zebra.sdk.common.card.graphics.ZebraGraphics;

public class Ean8Util extends BarcodeUtilA {

	public Ean8Util(ZebraGraphics graphics) {
		// Keeps the graphics to draw with, then sets the inherited writer and format fields, so
		// this drawer produces EAN-8 barcodes.
		setGraphics(graphics);
		barcodeWriter = new EAN8Writer();
		barcodeFormat = BarcodeFormat.EAN_8;
	}
}
