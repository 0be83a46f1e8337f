/* What the dithering and printer code needs from an image beyond its size. */
package com.zebra.sdk.graphics.internal;

import com.zebra.sdk.graphics.ZebraImageI;

import java.io.IOException;
import java.io.OutputStream;

public interface ZebraImageInternal extends ZebraImageI {
	int[] getRow(int y);

	boolean scaleImage(int destinationWidth, int destinationHeight);

	void writeDitheredPng(OutputStream output) throws IOException;

	byte[] getDitheredB64EncodedPng() throws IOException;
}
