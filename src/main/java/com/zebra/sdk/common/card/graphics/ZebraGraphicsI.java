/*
 * Card canvas that images are drawn on and a BMP image is created from.
 */
package com.zebra.sdk.common.card.graphics;

import com.zebra.sdk.common.card.enumerations.OrientationType;
import com.zebra.sdk.common.card.enumerations.PrintType;
import com.zebra.sdk.common.card.graphics.enumerations.RotationType;

import java.io.IOException;

public interface ZebraGraphicsI {

	/**
	 * Starts a new canvas; a width or height of 0 takes the card size for the orientation, and a
	 * null fill color gives white.
	 */
	void initialize(int width, int height, OrientationType orientation, PrintType printType, Integer fillColor);

	/**
	 * Draws an encoded image at (x, y); a width or height of 0 stretches it to the canvas edge.
	 */
	void drawImage(byte[] imageData, int x, int y, int width, int height, RotationType rotation) throws IOException;

	/**
	 * The canvas as a BMP image in the bit depth of the print type.
	 */
	ZebraCardImage createImage() throws IOException;

	void clear();

	void close();
}
