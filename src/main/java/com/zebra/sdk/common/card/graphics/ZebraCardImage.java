/*
 * An image created from a card canvas: the bytes of a whole BMP file.
 */
package com.zebra.sdk.common.card.graphics;

public class ZebraCardImage {

	private final byte[] imageData;

	public ZebraCardImage(byte[] imageData) {
		this.imageData = imageData;
	}

	public byte[] getImageData() {
		return imageData;
	}
}
