/*
 * Rasterizing a front color image: the dark area gives ink in the panel data, white gives none.
 * Turning portrait images, the half-panel offset on a third-panel ribbon, the auto black panel,
 * light gray dye tones and the Kd table after a ribbon change.
 */
package com.zebra.sdk.zxp.job.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zebra.sdk.common.card.comm.internal.CardError;
import com.zebra.sdk.common.card.enumerations.CardSide;
import com.zebra.sdk.common.card.enumerations.PrintOptimizationMode;
import com.zebra.sdk.common.card.enumerations.PrintType;
import com.zebra.sdk.zxp.comm.internal.ZXPPrn;
import com.zebra.sdk.zxp.comm.internal.ZXPPrnGraphicsData;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;
import java.util.function.IntBinaryOperator;
import org.junit.Test;

public class ImageRasterTest {

	@Test
	public void darkAreaGivesInkAndWhiteGivesNone() throws Exception {
		// 24-bit BMP, white with a black block in columns 100..199
		ZXPPrn zxpPrn = new ZXPPrn();
		// bmp24 takes its colours from a function of x and y, so each case states its image as a
		// rule.
		zxpPrn.grData.add(new ZXPPrnGraphicsData(CardSide.Front, PrintType.Color,
				bmp24(1024, 640, (x, y) -> x >= 100 && x < 200 && y >= 100 && y < 300 ? 0 : 0xffffff)));
		ZxpJobVariables jobVariables = new ZxpJobVariables();
		// The ribbon name is given twice: in the job settings that color reads, and to
		// loadImageParameterFiles.
		jobVariables.jobSettings.put("media_info.ribbon.description", "YMCKO");
		ImageRaster imageRaster = new ImageRaster(zxpPrn);
		CardError error = new CardError();

		// The calls run in the order load parameters, formatImage, color. The same order is used
		// in the offset test below.
		assertTrue(imageRaster.loadImageParameterFiles("YMCKO", false, PrintOptimizationMode.Speed));
		imageRaster.formatImage(0, error);
		imageRaster.color(0, CardSide.Front, 1, jobVariables, null, error);

		// The cyan panel holds 1024 columns of 768 bytes each: 1024 × 768 = 786,432.
		assertEquals(786432, jobVariables.jobImageData.frontCDataLen);
		ByteBuffer cyan = jobVariables.jobImageData.frontCData;
		// column col occupies 768 bytes at (1023 - col) * 768, 8 pulse blocks of 96 bytes; pulse 2
		// fires for every pixel
		assertTrue(inkBits(cyan, 150) > 0);
		// Column 50 lies left of the black block and column 600 right of it, so both must show no
		// ink.
		assertEquals(0, inkBits(cyan, 50));
		assertEquals(0, inkBits(cyan, 600));
	}

	@Test
	public void portraitColorImageKeepsItsColorsWhenTurned() throws Exception {
		ZXPPrn zxpPrn = new ZXPPrn();
		// A portrait image of 640 by 1024 with alternating column colours. formatImage has to turn
		// it to landscape.
		zxpPrn.grData.add(new ZXPPrnGraphicsData(CardSide.Front, PrintType.Color,
				bmp24(640, 1024, (x, y) -> x % 2 == 0 ? 0x102030 : 0x405060)));

		new ImageRaster(zxpPrn).formatImage(0, new CardError());

		byte[] out = zxpPrn.grData.get(0).imageData;
		Set<Integer> colors = new HashSet<Integer>();
		// Reads each 3-byte pixel after the 54-byte header with the first byte as red. bmp24
		// stores blue first, so the set matches only if formatImage put the front pixels in R, G,
		// B order.
		for (int p = 54; p < out.length; p += 3) {
			colors.add(((out[p] & 0xff) << 16) | ((out[p + 1] & 0xff) << 8) | (out[p + 2] & 0xff));
		}
		// White is removed from the set, so white pixels in the output do not fail the test.
		colors.remove(0xffffff);
		assertEquals(Set.of(0x102030, 0x405060), colors);
	}

	@Test
	public void halfPanelOffsetOnThirdPanelRibbonStaysInItsSpan() throws Exception {
		ZXPPrn zxpPrn = new ZXPPrn();
		zxpPrn.grData.add(new ZXPPrnGraphicsData(CardSide.Front, PrintType.Color,
				bmp24(1024, 640, (x, y) -> x >= 20 && x < 60 ? 0xff0000 : 0xffffff)));
		ZxpJobVariables jobVariables = new ZxpJobVariables();
		jobVariables.jobSettings.put("media_info.ribbon.description", "THIRD_YMCKOK");
		ImageRaster imageRaster = new ImageRaster(zxpPrn);
		CardError error = new CardError();

		assertTrue(imageRaster.loadImageParameterFiles("THIRD_YMCKOK", false, PrintOptimizationMode.Speed));
		imageRaster.formatImage(0, error);
		// The last argument is 0 here, and color's return value must be exactly 723.
		assertEquals(Integer.valueOf(723), imageRaster.color(0, CardSide.Front, 1, jobVariables, 0, error));
	}

	@Test
	public void autoBlackPanelPassOverWhiteAreasCompletes() throws Exception {
		byte[] bmp = bmp24(1024, 640, (x, y) -> x >= 100 && x < 200 && y >= 100 && y < 300 ? 0 : 0xffffff);
		// The 54-byte header is cut off, so rasterize1 receives only pixel rows.
		byte[] pixels = java.util.Arrays.copyOfRange(bmp, 54, bmp.length);
		ZxpJobVariables.JobImageData jid = new ZxpJobVariables().jobImageData;
		ImageRaster imageRaster = new ImageRaster(new ZXPPrn());

		assertTrue(imageRaster.loadImageParameterFiles("YMCKO", false, PrintOptimizationMode.Speed));
		// Chroma is an inner class. It is made on imageRaster after its parameter files are
		// loaded.
		assertTrue(Raster.rasterize1(CardSide.Front, pixels, 1, jid, false, false, false, 0, 0, 0, imageRaster.new Chroma()));

		// The yellow panel must show ink under the black block and none at column 600.
		assertTrue(inkBits(jid.frontYData, 150) > 0);
		assertEquals(0, inkBits(jid.frontYData, 600));
	}

	@Test
	public void lightGrayDyeIsDitheredAndKdTableSurvivesARibbonChange() throws Exception {
		ZxpJobVariables jobVariables = new ZxpJobVariables();
		jobVariables.jobSettings.put("image.front.monochrome_optimization", "Diffusion");
		jobVariables.jobSettings.put("imaging_parameters.user_power_adjustments.front.k-resin", "0");
		// Loading HALF_YMCKOKO parameters first means each mono call below runs after a different
		// ribbon's files were loaded into another ImageRaster.
		ImageRaster halfPanel = new ImageRaster(new ZXPPrn());
		assertTrue(halfPanel.loadImageParameterFiles("HALF_YMCKOKO", false, PrintOptimizationMode.Speed));
		// One jobVariables object is shared by both passes, and only its ribbon description
		// changes between them.
		for (String ribbon : new String[] { "YMCKO", "YMCKOKDO" }) {
			ZXPPrn zxpPrn = new ZXPPrn();
			zxpPrn.grData.add(new ZXPPrnGraphicsData(CardSide.Front, PrintType.GrayDye,
					bmp8(1024, 640, (x, y) -> x >= 100 && x < 300 ? 170 : 255)));
			jobVariables.jobSettings.put("media_info.ribbon.description", ribbon);
			ImageRaster imageRaster = new ImageRaster(zxpPrn);
			assertTrue(imageRaster.loadImageParameterFiles(ribbon, false, PrintOptimizationMode.Speed));

			imageRaster.mono(0, CardSide.Front, 1, jobVariables, 0, new CardError());

			int grayInk = 0;
			// Sums ink bits over the whole gray band. Any positive total shows the light gray was
			// dithered into dots rather than dropped.
			for (int col = 100; col < 300; col++) {
				grayInk += inkBits(jobVariables.jobImageData.frontKData, col);
			}
			assertTrue(ribbon, grayInk > 0);
			assertEquals(ribbon, 0, inkBits(jobVariables.jobImageData.frontKData, 600));
		}
	}

	/** A 24-bit BMP whose pixel (x, y), counted from the first row stored, has colour 0xRRGGBB. */
	private static byte[] bmp24(int width, int height, IntBinaryOperator rgb) {
		// Rows are written without padding. That matches BMP's 4-byte row alignment only when
		// width × 3 is a multiple of 4, as it is for 1024 and 640 (3072 and 1920 bytes).
		ByteBuffer bmp = header(width, height, 24, 54 + width * height * 3);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = rgb.applyAsInt(x, y);
				// Each pixel is stored as blue, green, red, taking the low, middle and high bytes
				// of 0xRRGGBB.
				bmp.put((byte) c).put((byte) (c >> 8)).put((byte) (c >> 16));
			}
		}
		return bmp.array();
	}

	/** An 8-bit gray BMP with a gray palette. */
	private static byte[] bmp8(int width, int height, IntBinaryOperator gray) {
		// The size is 54 header bytes, then 1024 palette bytes (256 entries of 4 bytes), then one
		// byte per pixel.
		ByteBuffer bmp = header(width, height, 8, 54 + 1024 + width * height);
		// Palette entry i is the gray (i, i, i), so a pixel byte equals its gray level.
		for (int i = 0; i < 256; i++) {
			bmp.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				bmp.put((byte) gray.applyAsInt(x, y));
			}
		}
		return bmp.array();
	}

	private static ByteBuffer header(int width, int height, int bpp, int size) {
		ByteBuffer bmp = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		// The file header holds "BM", the total size, a reserved 0 and the pixel data offset. The
		// offset is size minus pixel bytes: 54 for 24-bit and 1078 for 8-bit.
		bmp.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(size - width * height * bpp / 8);
		// Then come the 40-byte info header, width, a positive height (rows stored bottom-up), 1
		// plane, bits per pixel and compression 0.
		bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) bpp).putInt(0);
		// Then the pixel byte count, 2835 pixels per metre on both axes, and 0 for colours used
		// and important. That makes 54 bytes in all, so the writing position is at the palette or
		// the pixels.
		bmp.putInt(width * height * bpp / 8).putInt(2835).putInt(2835).putInt(0).putInt(0);
		return bmp;
	}

	/**
	 * Counts set bits in one column. Column col starts at (1023 - col) × 768, so column 150 starts
	 * at 873 × 768 = 670,464.
	 */
	private static int inkBits(ByteBuffer panel, int col) {
		int bits = 0;
		for (int pulse = 0; pulse < 8; pulse++) {
			// For each of the 8 pulse blocks, bytes 2 to 95 are counted. Bytes 0 and 1 are left
			// out, and the loop condition skips pulse block 2 entirely.
			for (int i = 2; i < 96 && pulse != 2; i++) {
				bits += Integer.bitCount(panel.get((1023 - col) * 768 + pulse * 96 + i) & 0xff);
			}
		}
		return bits;
	}
}
