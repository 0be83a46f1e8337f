/*
 * Barcodes drawn with drawBarcode on a ZebraCardGraphics canvas under Robolectric, written to a
 * PNG; a second draw with text on top matching the first; ImageRaster resizing through
 * ZebraCardGraphics; rejected messages. Message, rotation, text placement and output file come
 * from -Dbarcode.message, -Dbarcode.rotation (0/90/180/270), -Dbarcode.placement (NONE/TOP/BOTTOM)
 * and -Dbarcode.png.
 */
package com.zebra.sdk.common.graphics.barcode.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zebra.sdk.common.card.comm.internal.CardError;
import com.zebra.sdk.common.card.enumerations.CardSide;
import com.zebra.sdk.common.card.enumerations.OrientationType;
import com.zebra.sdk.common.card.enumerations.PrintType;
import com.zebra.sdk.common.card.exceptions.ZebraCardException;
import com.zebra.sdk.common.card.graphics.ZebraCardGraphics;
import com.zebra.sdk.common.card.graphics.barcode.enumerations.HumanReadablePlacement;
import com.zebra.sdk.common.card.graphics.barcode.enumerations.Rotation;
import com.zebra.sdk.zxp.comm.internal.ZXPPrn;
import com.zebra.sdk.zxp.comm.internal.ZXPPrnGraphicsData;
import com.zebra.sdk.zxp.job.internal.ImageRaster;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric render real pixels, which the PNG and the pixel checks
 * depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeUtilATest {

	/**
	 * JUnit makes a new test object for each test method, so each test gets fresh graphics and
	 * starts by calling initialize.
	 */
	private final ZebraCardGraphics graphics = new ZebraCardGraphics(RuntimeEnvironment.getApplication());

	@Test
	public void drawsBarcodeOnCardImage() throws Exception {
		String message = System.getProperty("barcode.message", "CARD 1234");
		// The rotation property is prefixed with "ROTATE_", so "90" selects ROTATE_90. Any value
		// not in the enum makes valueOf throw.
		Rotation rotation = Rotation.valueOf("ROTATE_" + System.getProperty("barcode.rotation", "0"));
		HumanReadablePlacement placement = HumanReadablePlacement.valueOf(System.getProperty("barcode.placement", "BOTTOM"));
		File png = new File(System.getProperty("barcode.png", "target/barcode.png"));

		// Width and height 0 with a null fill. The image that comes out is 1024 wide, as checked
		// below.
		graphics.initialize(0, 0, OrientationType.Landscape, PrintType.Color, null);
		Code39Util code39 = new Code39Util(graphics);
		code39.setMessagePosition(placement);
		code39.setTextSize(10f);
		// The Code 39 barcode's box starts at (60, 60) and is 560 by 160. The QR code's box starts
		// at (760, 380) and is 200 by 200.
		code39.drawBarcode(message, 60, 60, 560, 160, rotation);
		new QRCodeUtil(graphics).drawBarcode(message, 760, 380, 200, 200, Rotation.ROTATE_0);

		BufferedImage card = ImageIO.read(new ByteArrayInputStream(graphics.createImage().getImageData()));
		// getAbsoluteFile gives even a bare relative file name a parent directory, which mkdirs
		// then creates.
		png.getAbsoluteFile().getParentFile().mkdirs();
		ImageIO.write(card, "png", png);
		System.out.println("Card image written to " + png.getAbsolutePath());

		assertEquals(1024, card.getWidth());
		// The area checked is a 200 by 200 square from the barcode origin. The QR area is exactly
		// its box. The corner square from 0 to 40 lies outside both boxes.
		assertTrue("bars next to the drawing origin", darkPixels(card, 60, 60, 260, 260) > 0);
		assertTrue("QR code", darkPixels(card, 760, 380, 960, 580) > 0);
		assertEquals("white corner", 0, darkPixels(card, 0, 0, 40, 40));
	}

	@Test
	public void secondDrawWithTextOnTopMatchesTheFirst() throws Exception {
		graphics.initialize(0, 0, OrientationType.Landscape, PrintType.Color, null);
		Code39Util code39 = new Code39Util(graphics);
		code39.setMessagePosition(HumanReadablePlacement.TOP);
		code39.setTextSize(10f);
		// The two barcodes start 500 apart on x with identical settings. Pixel (x, y) must
		// therefore equal pixel (x + 500, y) over the checked 500 by 300 area, which needs an
		// image at least 1000 wide.
		code39.drawBarcode("CARD 1234", 20, 20, 400, 100, Rotation.ROTATE_0);
		code39.drawBarcode("CARD 1234", 520, 20, 400, 100, Rotation.ROTATE_0);

		BufferedImage card = ImageIO.read(new ByteArrayInputStream(graphics.createImage().getImageData()));
		assertTrue("text and bars", darkPixels(card, 0, 0, 500, 300) > 0);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 500; x++) {
				assertEquals(x + "," + y, card.getRGB(x, y), card.getRGB(x + 500, y));
			}
		}
	}

	@Test
	public void imageRasterResizesThroughCardGraphics() throws Exception {
		// A 640 by 400 image filled with opaque blue, given in ARGB as 0xFF0000FF.
		graphics.initialize(640, 400, OrientationType.Landscape, PrintType.Color, 0xFF0000FF);
		byte[] small = graphics.createImage().getImageData();
		ZXPPrn zxpPrn = new ZXPPrn();
		zxpPrn.grData.add(new ZXPPrnGraphicsData(CardSide.Front, PrintType.Color, small));
		ImageRaster imageRaster = new ImageRaster(zxpPrn);
		imageRaster.setGraphics(graphics);

		// formatImage replaces the graphics entry with a 24-bit image scaled to 1024 by 640. That
		// is the size the asserts below read from both the fields and the header.
		imageRaster.formatImage(0, new CardError());

		ZXPPrnGraphicsData data = zxpPrn.grData.get(0);
		// The BMP header is little-endian. The info header stores width at byte offset 18 and
		// height at offset 22.
		ByteBuffer header = ByteBuffer.wrap(data.imageData).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1024, data.imageWidth);
		assertEquals(640, data.imageHeight);
		assertEquals(1024, header.getInt(18));
		assertEquals(640, header.getInt(22));
		// 54 header bytes plus 3 bytes per pixel: 54 + 1024 × 640 × 3 = 1,966,134.
		assertEquals(54 + 1024 * 640 * 3, data.imageSize);
		// blue fill, channels in R,G,B order after the front swap
		int last = data.imageSize - 3;
		assertEquals(0, data.imageData[last]);
		assertEquals((byte) 255, data.imageData[last + 2]);
	}

	@Test
	public void rejectedMessagesGiveTheCodesExceptions() {
		graphics.initialize(0, 0, OrientationType.Landscape, PrintType.Color, null);
		IllegalArgumentException empty = assertThrows(IllegalArgumentException.class,
				() -> new Code39Util(graphics).drawBarcode("", 10, 10, 300, 100, Rotation.ROTATE_0));
		System.out.println("Empty message: " + empty.getMessage());
		ZebraCardException tooBig = assertThrows(ZebraCardException.class,
				() -> new QRCodeUtil(graphics).drawBarcode("x".repeat(3000), 10, 10, 200, 200, Rotation.ROTATE_0));
		System.out.println("Too long for QR: " + tooBig.getMessage());
	}

	/**
	 * Counts pixels in the half-open box [x0, x1) × [y0, y1) whose lowest ARGB byte, the blue
	 * channel, is below 128. Black counts and white does not, but a pure red pixel would also
	 * count. Example: the corner box (0, 0, 40, 40) covers 1600 pixels.
	 */
	private static int darkPixels(BufferedImage image, int x0, int y0, int x1, int y1) {
		int dark = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if ((image.getRGB(x, y) & 0xff) < 128) {
					dark++;
				}
			}
		}
		return dark;
	}
}
