/*
 * EAN-13 barcode drawer: ZXing's EAN13Writer with format EAN_13.
 */
package com.zebra.sdk.common.graphics.barcode.internal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.EAN13Writer;
import com.zebra.sdk.common.card.graphics.ZebraGraphics;

public class Ean13Util extends BarcodeUtilA {

	public Ean13Util(ZebraGraphics graphics) {
		// Keeps the graphics to draw with and sets the inherited writer and format fields, so
		// barcodes from this drawer come out as EAN-13.
		setGraphics(graphics);
		barcodeWriter = new EAN13Writer();
		barcodeFormat = BarcodeFormat.EAN_13;
	}
}
