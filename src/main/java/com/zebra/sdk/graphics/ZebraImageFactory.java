/* Builds ZebraImageI objects from a file path or a BufferedImage. */
package com.zebra.sdk.graphics;

import com.zebra.sdk.graphics.internal.ZebraImage;

import java.awt.image.BufferedImage;
import java.io.IOException;

public class ZebraImageFactory {
	public static ZebraImageI getImage(String imagePath) throws IOException {
		return new ZebraImage(imagePath);
	}

	public static ZebraImageI getImage(BufferedImage image) {
		return new ZebraImage(image);
	}
}
