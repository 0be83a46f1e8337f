/*
 * Code 39 barcode drawer: ZXing's Code39Writer with format CODE_39.
 */
package com.zebra.sdk.common.graphics.barcode.internal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.Code39Writer;
import com.zebra.sdk.common.card.graphics.ZebraGraphics;

public class Code39Util extends BarcodeUtilA {

	public Code39Util(ZebraGraphics graphics) {
		// Keeps the graphics to draw with, then fills the inherited writer and format fields, so
		// this drawer encodes Code 39.
		setGraphics(graphics);
		barcodeWriter = new Code39Writer();
		barcodeFormat = BarcodeFormat.CODE_39;
	}
}
