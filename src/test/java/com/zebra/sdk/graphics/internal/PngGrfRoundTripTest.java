/* PNG -> GRF (dithered) -> PNG keeps the shape; palette PNGs of more than one bit per pixel. */
package com.zebra.sdk.graphics.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PngGrfRoundTripTest {
	@Test
	public void roundTripKeepsShape() throws Exception {
		// The headless property is set before this test touches AWT.
		System.setProperty("java.awt.headless", "true");
		BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 20, 10);
		g.setColor(Color.BLACK);
		// The black rectangle covers columns 4 to 11 and rows 2 to 6 of a white 20 by 10 image.
		g.fillRect(4, 2, 8, 5);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		byte[] grf = PngToGrfConverterDesktop.pngToGrf(new ByteArrayInputStream(png.toByteArray()));
		// GRF packs one bit per pixel, rounding each row up to whole bytes. Twenty pixels need 3
		// bytes per row, and 10 rows make 30 bytes.
		assertEquals(3 * 10, grf.length);
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(
				GrfToPngConverterDesktop.grfToPng(new ByteArrayInputStream(grf), 20, 10)));
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 20; x++) {
				// Exact RGB equality holds only if dithering left pure black and white and
				// grfToPng writes back the same two colours.
				assertEquals(x + "," + y, img.getRGB(x, y), back.getRGB(x, y));
			}
		}
	}

	@Test
	public void twoBitPalettePngGivesItsBlackArea() throws Exception {
		byte[] levels = { 0, (byte) 85, (byte) 170, (byte) 255 };
		// A palette image with four gray levels at 2 bits per pixel, which tests input other than
		// 1-bit or RGB.
		BufferedImage img = new BufferedImage(16, 2, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(2, 4, levels, levels, levels));
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 16, 2);
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, 8, 2);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		byte[] grf = PngToGrfConverterDesktop.pngToGrf(new ByteArrayInputStream(png.toByteArray()));
		// Sixteen pixels make 2 bytes per row. The left 8 black pixels give 0xff and the white
		// half gives 0, so a set bit means black. Both rows read {0xff, 0}.
		assertArrayEquals(new byte[] { (byte) 0xff, 0, (byte) 0xff, 0 }, grf);
	}
}
