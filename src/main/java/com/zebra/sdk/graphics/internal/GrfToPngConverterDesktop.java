/*
 * Turns packed 1-bit pixel data into PNG bytes. getImage reads the stream into a binary image,
 * drawing set bits black and clear bits white. imageToByteArray then encodes that image as PNG.
 */
package com.zebra.sdk.graphics.internal;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class GrfToPngConverterDesktop 
{
	private static boolean getBit(byte b, int column)
	{
	    // column is a bit position from 0 to 7, counted from the high bit. For example, column 0
	    // tests 0x80 and column 7 tests 0x01.
	    return ((b & (byte)(0x01 << (7 - column))) != 0);
	}
	  
	private static BufferedImage getImage(InputStream inputStream, int width, int height) throws IOException
	{
	    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
	    // read returns -1 at end of stream. Cast to a byte, that value has every bit set, so
	    // missing data is drawn black.
	    byte nextByte = (byte)inputStream.read();
	    Graphics2D graphics = (Graphics2D)image.getGraphics();
        // Each row is padded to whole bytes, as the GRF converters write it. With width 10, the
        // second row starts at bit 0 of the third byte.
        int bit = 0;
        for (int row = 0; row < height; row++)
        { 
            for (int column = 0; column < width; column++)
            {
            	boolean set = getBit(nextByte, bit++);
            	if(bit > 7)
            	{
            		nextByte = (byte) inputStream.read();
            		bit = 0;
            	}
            	if(set)
            	{
                    graphics.setColor(Color.BLACK);
            	}
            	else
            	{
            		graphics.setColor(Color.WHITE);
            	}
                graphics.fillRect(column, row, 1, 1);
            }
            if(bit != 0)
            {
            	nextByte = (byte) inputStream.read();
            	bit = 0;
            }
        }
	    return image;
	}
	
	public static byte[] grfToPng(InputStream inputStream, int width, int height) throws IOException
	{
		return imageToByteArray(getImage(inputStream, width, height));
	}
	
	private static byte[] imageToByteArray(BufferedImage img) 
	{ 
		byte[] data = null; 
		ByteArrayOutputStream baos = null; 
		try 
		{ 
			baos = new ByteArrayOutputStream(); 
			ImageIO.write(img, "PNG", baos); 
			baos.flush(); 
			data = baos.toByteArray(); 
		} 
		catch(IOException ioe) 
		{ 
			// On an IOException the trace is printed and null is returned.
			ioe.printStackTrace(); 
		} 
		finally
		{ 
			if( baos != null )
			{
				try
				{ 
					baos.close(); 
				} 
				catch(IOException e) 
				{ 
				} 
			} 
		} 
		return data; 
	} 
}
