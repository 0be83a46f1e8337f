/*
 * Converts a PNG stream into packed 1-bit rows. Binary images of one bit per pixel are copied byte
 * by byte from their raster, with the bits inverted and the unused low bits of each row's last byte
 * cleared. Any other image is dithered by DitheredImageProvider into a NaughtyBitOutputStream, and
 * the bytes it collects are returned.
 */
package com.zebra.sdk.graphics.internal;

import com.zebra.sdk.graphics.ZebraImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Used for converting a png to a GRF image file.
 */
public class PngToGrfConverterDesktop
{
	/*
	 * Data size in bits
	 */
	private static final int DATA_SIZE = 8;
	
	/*
	 * Get the number of bits to mask off given a data size and
	 * and a non-evenly divisible number. This will tell us how many
	 * bits we will have to mask off to set 0.
	 */
	private static int getNumBitsToMask(int dataSize, int number)
	{
		// Counts the padding bits in a row's last byte. For example, width 10 gives (8 - 2) % 8 =
		// 6, and width 16 gives (8 - 0) % 8 = 0.
		return (dataSize - number % dataSize) % dataSize;
	}
	
	/*
	 * Flip the bits.
	 */
	private static int invert(int input)
	{
		// Masking with 0xff keeps the result in 0..255. For example, 0x0F becomes 0xF0.
		return ~input & 0xff;
	}
	
	/*
	 * Create a mask for the specified bit width and then mask off.
	 */
	private static int maskOff(int input, int numBitsToMask)
	{
		int result = 0;
	    // With 6 bits to mask this gives 0xC0, which keeps only the two real pixels of a 10-wide
	    // row.
	    int shiftMask = ~0 << numBitsToMask;
		shiftMask &= 0xff;
		result = input & shiftMask;
		result &= 0xff;
		return result;
	}
	
	/**
	 * Converts an input png to GRF data. Images that are not already binary
	 * at one bit per pixel are dithered and written through a NaughtyBitOutputStream.
	 * 
	 * @exception java.io.IOException thrown when an input cannot be read. 
	 * @param is is the input stream to read the Image from. The InputStream will 
	 *        not be closed and is the responsibility of the caller.
	 * @return the GRF data
	 */
	public static byte[] pngToGrf(InputStream is) throws IOException
	{
		BufferedImage bufImage = ImageIO.read(is);
		if(bufImage == null)
		{
			throw new IOException("Unsupported image format");
		}
		if(bufImage.getType() != BufferedImage.TYPE_BYTE_BINARY || bufImage.getColorModel().getPixelSize() != 1)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			NaughtyBitOutputStream nbos = 
				new NaughtyBitOutputStream(baos);
			DitheredImageProvider.getDitheredImage((ZebraImageInternal)ZebraImageFactory.getImage(bufImage), nbos);
			return baos.toByteArray();
		}
		else
		{
			return writeFile(bufImage);
		}
	}
	
	/*
	 * Invert and write the bytes to an output stream. 
	 */
	private static byte[] writeFile(BufferedImage inImg) 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		DataBuffer raster = inImg.getData().getDataBuffer();
		int width = inImg.getWidth();
		int rowIndex = 0;
		int height = inImg.getHeight();
		// Bytes per row, rounded up; for example, width 10 gives 2.
		int rowAccess = width / DATA_SIZE;
		
		// Since width field takes the full DataSize + bits not evenly divisible have to += 1
		if(width % DATA_SIZE > 0)
		{
			rowAccess++;
		}
		
		for(int row = 0; row < height; row++) 
		{
			for (int col=0; col < rowAccess; col++) 
			{
				// A binary raster packs each row into whole bytes, so one element per output byte
				// keeps rowIndex aligned with the rows. Inverting turns each 0 bit in the raster
				// into a set bit in the output.
				int outvalue = invert(raster.getElem(rowIndex++));
				if (col == rowAccess - 1)
				{
					outvalue = maskOff(outvalue, getNumBitsToMask(DATA_SIZE, width));
				}
				baos.write(outvalue);
			}
		}
		return baos.toByteArray();
	}

}
