/*
 * One image of a print job: a whole BMP file with its side, print type, size and dimensions.
 */
package com.zebra.sdk.zxp.comm.internal;

import com.zebra.sdk.common.card.enumerations.CardSide;
import com.zebra.sdk.common.card.enumerations.PrintType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ZXPPrnGraphicsData {
	public CardSide side;
	public PrintType printType;
	public byte[] imageData;
	public int imageSize;
	public int imageWidth;
	public int imageHeight;

	/**
	 * Takes width and height from the BMP header (bytes 18 and 22); imageData may be null for an
	 * overlay without image.
	 */
	public ZXPPrnGraphicsData(CardSide side, PrintType printType, byte[] imageData) {
		this.side = side;
		this.printType = printType;
		this.imageData = imageData;
		if (imageData != null) {
			ByteBuffer header = ByteBuffer.wrap(imageData).order(ByteOrder.LITTLE_ENDIAN);
			this.imageSize = imageData.length;
			this.imageWidth = header.getInt(18);
			this.imageHeight = header.getInt(22);
		}
	}
}
