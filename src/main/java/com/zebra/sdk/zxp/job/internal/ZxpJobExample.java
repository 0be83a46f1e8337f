/*
 * Example: sets and reads back job settings through ZxpJobControlUtilImpl on a ZxpZebraPrinter,
 * then rasterizes a 1024x640 24-bit BMP for the front (color, mono and overlay panels) into
 * ZxpJobVariables.jobImageData and prints the panel lengths, mono range and ink per column area.
 * Usage: ZxpJobExample <front.bmp> [smart card types, comma separated; default Contact]
 */
package com.zebra.sdk.zxp.job.internal;

import com.zebra.sdk.common.card.comm.internal.CardError;
import com.zebra.sdk.common.card.enumerations.CardDestination;
import com.zebra.sdk.common.card.enumerations.CardSide;
import com.zebra.sdk.common.card.enumerations.CardSource;
import com.zebra.sdk.common.card.enumerations.DataSource;
import com.zebra.sdk.common.card.enumerations.MonoConversionType;
import com.zebra.sdk.common.card.enumerations.PrintOptimizationMode;
import com.zebra.sdk.common.card.enumerations.PrintType;
import com.zebra.sdk.common.card.enumerations.RibbonPanelType;
import com.zebra.sdk.common.card.enumerations.SmartCardType;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.settings.SettingsException;
import com.zebra.sdk.zxp.comm.internal.ZXPPrn;
import com.zebra.sdk.zxp.comm.internal.ZXPPrnGraphicsData;
import com.zebra.sdk.zxp.printer.internal.ZxpZebraPrinter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.imageio.ImageIO;

public class ZxpJobExample {

	/**
	 * Settings are written and read back first; only then is the image rasterized. The ribbon
	 * description and print optimization mode are read from the same settings, and they choose the
	 * image parameter files.
	 */
	public static void main(String[] args) throws Exception {
		// With no image path the program stops with exit status 2, while status 1 below is used
		// for a rejected setting.
		if (args.length < 1) {
			System.err.println("Usage: ZxpJobExample <front 1024x640 24-bit BMP> [smart card types, e.g. Contact,Contactless]");
			System.exit(2);
		}
		// One ZxpJobVariables is shared by everything here. The printer and its job control keep
		// settings in its jobSettings map, and the raster calls later write the panel buffers into
		// its jobImageData, which the report reads.
		ZxpJobVariables jobVariables = new ZxpJobVariables();
		ZxpZebraPrinter printer = new ZxpZebraPrinter(jobVariables);
		ZxpJobControlUtilImpl jobControl = new ZxpJobControlUtilImpl(printer);

		List<SmartCardType> smartCards = new ArrayList<SmartCardType>();
		// The second argument defaults to Contact, and blank entries such as the one in
		// "Contact,,Contactless" are skipped. Names must match SmartCardType constants exactly. An
		// unknown name ends the program with Enum.valueOf's IllegalArgumentException, since this
		// loop lies outside the try below.
		for (String name : (args.length > 1 ? args[1] : "Contact").split(",")) {
			if (!name.trim().isEmpty()) {
				smartCards.add(SmartCardType.valueOf(name.trim()));
			}
		}
		try {
			jobControl.setCardSource(CardSource.Feeder);
			jobControl.setCardDestination(CardDestination.Eject);
			jobControl.setDataSource(EnumSet.of(DataSource.Track1, DataSource.Track3));
			jobControl.setMonochromeConversion(CardSide.Front, MonoConversionType.Diffusion);
			jobControl.setPrintOptimizationMode(PrintOptimizationMode.Speed);
			jobControl.setRibbonPanelIntensity(CardSide.Front, RibbonPanelType.Yellow, 5);
			jobControl.setRibbonPanelIntensity(CardSide.Front, RibbonPanelType.Black, 0);
			jobControl.setSmartCardConfiguration(smartCards);
			// The job control has no setter for the ribbon description, so it goes straight into
			// the settings map; it is read back below to pick the image parameter files.
			printer.setJobSetting("media_info.ribbon.description", "YMCKO");

			System.out.println("card source       : " + jobControl.getCardSource());
			System.out.println("card destination  : " + jobControl.getCardDestination());
			System.out.println("data source       : " + jobControl.getDataSource());
			System.out.println("front mono conv.  : " + jobControl.getMonochromeConversion(CardSide.Front));
			System.out.println("print optimization: " + jobControl.getPrintOptimizationMode());
			System.out.println("front yellow power: " + jobControl.getRibbonPanelIntensity(CardSide.Front, RibbonPanelType.Yellow).value);
			System.out.println("front black power : " + jobControl.getRibbonPanelIntensity(CardSide.Front, RibbonPanelType.Black).value);
			// These keys are read raw from the map, so a key that the smart card setting did not
			// write prints as null.
			System.out.println("smart card        : contact=" + printer.getJobSettingValue("smart_card.contact")
					+ " contactless=" + printer.getJobSettingValue("smart_card.contactless"));
		} catch (ZebraIllegalArgumentException | SettingsException e) {
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		}

		// The color panel gets the BMP unchanged and the black panel gets a thresholded 1-bit copy
		// of it; the overlay entry carries no image.
		byte[] bmp = Files.readAllBytes(new File(args[0]).toPath());
		ZXPPrn zxpPrn = new ZXPPrn();
		// The order of these adds fixes the indices 0, 1 and 2 that formatImage, color, mono and
		// overlay are given below.
		zxpPrn.grData.add(new ZXPPrnGraphicsData(CardSide.Front, PrintType.Color, bmp));
		zxpPrn.grData.add(new ZXPPrnGraphicsData(CardSide.Front, PrintType.MonoK, toOneBitBmp(bmp)));
		zxpPrn.grData.add(new ZXPPrnGraphicsData(CardSide.Front, PrintType.Overlay, null));

		ImageRaster imageRaster = new ImageRaster(zxpPrn);
		CardError cardError = new CardError();
		String ribbon = printer.getJobSettingValue("media_info.ribbon.description");
		imageRaster.loadImageParameterFiles(ribbon, false, jobControl.getPrintOptimizationMode());
		// Only the two entries that carry an image are formatted, since the overlay at index 2 has
		// none.
		imageRaster.formatImage(0, cardError);
		imageRaster.formatImage(1, cardError);
		// All three panel calls share one CardError and write their buffers and lengths into
		// jobVariables.jobImageData.
		imageRaster.color(0, CardSide.Front, 1, jobVariables, null, cardError);
		imageRaster.mono(1, CardSide.Front, 1, jobVariables, 0, cardError);
		imageRaster.overlay(2, CardSide.Front, 1, jobVariables, cardError);

		ZxpJobVariables.JobImageData data = jobVariables.jobImageData;
		// The mono start and end positions are column numbers in the same 0..1023 range that the
		// report walks.
		int start = data.frontMonoStartPos;
		int end = data.frontMonoEndPos;
		System.out.println("front mono range  : columns " + start + ".." + end);
		report("Y", data.frontYData, data.frontYDataLen, start, end);
		report("M", data.frontMData, data.frontMDataLen, start, end);
		report("C", data.frontCData, data.frontCDataLen, start, end);
		report("K", data.frontKData, data.frontKDataLen, start, end);
		report("O", data.frontOData, data.frontODataLen, start, end);
	}

	/**
	 * Prints a panel's length and its ink bits inside and outside columns start..end. Each column
	 * holds 8 pulse blocks of 96 bytes whose first 2 bytes are a correction word; pulse 2 fires for
	 * every pixel, so it is left out of the count.
	 */
	private static void report(String panel, ByteBuffer buffer, int length, int start, int end) {
		long inside = 0, outside = 0;
		// A column's 8 blocks of 96 bytes make 768 bytes, and columns are stored last first.
		// Column 0 starts at 1023 * 768 = 785664, and column 1023 starts at offset 0.
		for (int col = 0; col < 1024; col++) {
			int base = (1023 - col) * 768;
			long bits = 0;
			for (int pulse = 0; pulse < 8; pulse++) {
				if (pulse == 2) {
					continue;
				}
				for (int i = 2; i < 96; i++) {
					// The mask keeps a negative byte from sign extending; without it, 0xFF would
					// count as 32 bits instead of 8.
					bits += Integer.bitCount(buffer.get(base + pulse * 96 + i) & 0xff);
				}
			}
			// Both ends are inclusive, so a range of 100..199 puts exactly 100 columns in the
			// inside count.
			if (col >= start && col <= end) {
				inside += bits;
			} else {
				outside += bits;
			}
		}
		System.out.println(String.format("panel %s: %d bytes, ink bits in mono columns %d, elsewhere %d", panel, length, inside, outside));
	}

	/**
	 * The BMP as a 1-bit BMP for the black panel: pixels darker than mid gray become black.
	 */
	private static byte[] toOneBitBmp(byte[] bmp) throws Exception {
		BufferedImage color = ImageIO.read(new ByteArrayInputStream(bmp));
		BufferedImage mono = new BufferedImage(color.getWidth(), color.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < color.getHeight(); y++) {
			for (int x = 0; x < color.getWidth(); x++) {
				int rgb = color.getRGB(x, y);
				// Luminance uses weights of 0.299, 0.587 and 0.114 in integer thousandths. Pure
				// red gives 255 * 299 / 1000 = 76 and turns black, while pure green gives 149 and
				// stays white.
				int gray = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
				// TYPE_BYTE_BINARY holds a two-color palette, so writing exact black or white
				// keeps each pixel's bit as chosen.
				mono.setRGB(x, y, gray < 128 ? 0 : 0xffffff);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The encoded BMP bytes are returned rather than the image, because ZXPPrnGraphicsData
		// takes encoded bytes, as it does for the color panel.
		ImageIO.write(mono, "bmp", out);
		return out.toByteArray();
	}
}
