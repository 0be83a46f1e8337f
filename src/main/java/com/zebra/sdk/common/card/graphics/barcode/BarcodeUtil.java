/*
 * Draws a barcode on a card canvas.
 */
package com.zebra.sdk.common.card.graphics.barcode;

import com.zebra.sdk.common.card.exceptions.ZebraCardException;
import com.zebra.sdk.common.card.graphics.barcode.enumerations.Rotation;

public interface BarcodeUtil {

	/**
	 * Draws msg as a barcode whose box is at (x, y), width by height, turned by the given
	 * rotation.
	 */
	void drawBarcode(String msg, int x, int y, int width, int height, Rotation rotation) throws IllegalArgumentException, ZebraCardException;
}
