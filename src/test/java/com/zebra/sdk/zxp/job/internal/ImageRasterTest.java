/*
 * Rasterizing a front color image: the dark area gives ink in the panel data, white gives none.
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
import org.junit.Test;

public class ImageRasterTest {

	@Test
	public void darkAreaGivesInkAndWhiteGivesNone() throws Exception {
		// 24-bit BMP, white with a black block in columns 100..199
		ByteBuffer bmp = ByteBuffer.allocate(54 + 1024 * 640 * 3).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
		bmp.putInt(40).putInt(1024).putInt(640).putShort((short) 1).putShort((short) 24).putInt(0);
		for (int y = 0; y < 640; y++) {
			for (int x = 0; x < 1024; x++) {
				byte v = (x >= 100 && x < 200 && y >= 100 && y < 300) ? 0 : (byte) 255;
				int p = 54 + (y * 1024 + x) * 3;
				bmp.put(p, v).put(p + 1, v).put(p + 2, v);
			}
		}
		ZXPPrn zxpPrn = new ZXPPrn();
		zxpPrn.grData.add(new ZXPPrnGraphicsData(CardSide.Front, PrintType.Color, bmp.array()));
		ZxpJobVariables jobVariables = new ZxpJobVariables();
		jobVariables.jobSettings.put("media_info.ribbon.description", "YMCKO");
		ImageRaster imageRaster = new ImageRaster(zxpPrn);
		CardError error = new CardError();

		assertTrue(imageRaster.loadImageParameterFiles("YMCKO", false, PrintOptimizationMode.Speed));
		imageRaster.formatImage(0, error);
		imageRaster.color(0, CardSide.Front, 1, jobVariables, null, error);

		assertEquals(786432, jobVariables.jobImageData.frontCDataLen);
		ByteBuffer cyan = jobVariables.jobImageData.frontCData;
		// column col occupies 768 bytes at (1023 - col) * 768; pulse 7 (block 7) fires only for
		// odd levels, black maps to level 127
		assertTrue(inkBits(cyan, 150) > 0);
		assertEquals(0, inkBits(cyan, 50));
		assertEquals(0, inkBits(cyan, 600));
	}

	private static int inkBits(ByteBuffer panel, int col) {
		int bits = 0;
		for (int i = 2; i < 96; i++) {
			bits += Integer.bitCount(panel.get((1023 - col) * 768 + 7 * 96 + i) & 0xff);
		}
		return bits;
	}
}
