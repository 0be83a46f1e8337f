/*
 * QR Code (2D) barcode drawer: ZXing's QRCodeWriter with format QR_CODE.
 */
package com.zebra.sdk.common.graphics.barcode.internal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zebra.sdk.common.card.graphics.ZebraGraphics;

public class QRCodeUtil extends BarcodeUtilA {

	public QRCodeUtil(ZebraGraphics graphics) {
		setGraphics(graphics);
		barcodeWriter = new QRCodeWriter();
		barcodeFormat = BarcodeFormat.QR_CODE;
	}
}
