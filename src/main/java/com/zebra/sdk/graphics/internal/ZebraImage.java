/*
 * Wraps a BufferedImage loaded from an existing image, a stream or a file path (an image file
 * javax.imageio reads, or a GRF file as PrinterUtil.convertGraphic writes it). It gives the
 * dithering code the image size, rows of ARGB pixels and in-place scaling. writeDitheredPng gets
 * packed 1-bit rows from DitheredImageProvider, unpacks them into a binary image and writes that
 * image as PNG. getDitheredB64EncodedPng returns that PNG Base64-encoded.
 */
package com.zebra.sdk.graphics.internal;

import com.zebra.sdk.util.internal.Base64;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** 
 * The Class ZebraImage.
 * For internal use only.
 */
public class ZebraImage implements ZebraImageInternal 
{
	private java.awt.image.BufferedImage image;
 
	/**
	 * Creates a ZebraImage backed by the given BufferedImage.
	 * @param img The BufferedImage to create the ZebraImage from
	 */
	public ZebraImage(java.awt.image.BufferedImage img) {
		if (img == null){
			throw new IllegalArgumentException("image arg cannot be null");
		}
		this.image = img;
		
		
	}
	
	/**
	 * Instantiates a new image.
	 *
	 * @param input the InputStream for the image to process
	 * @throws IOException signals that an I/O exception has occurred.
	 */
	public ZebraImage(InputStream input) throws IOException {
		
		// ImageIO.read returns null when no registered reader recognises the data. That case is
		// turned into an IOException here.
		image = javax.imageio.ImageIO.read(input);
		if (image == null)
		{
			throw new IOException("unknown image type");
		}
		
	}

	/**
	 * Creates a ZebraImage from the image file at the given path.
	 * 
	 * @param imagePath The image path to create the ZebraImage from
	 * @throws IOException signals that an I/O exception has occurred.
	 */
	public ZebraImage(String imagePath) throws IOException {
		if (imagePath == null){
			throw new IllegalArgumentException("image path arg cannot be null");
		}
		image = javax.imageio.ImageIO.read(new File(imagePath));
		if (image == null)
		{
			image = readGrf(imagePath);
		}
		if (image == null)
		{
			throw new IOException("unknown image type");
		}
	}

	/**
	 * Reads a GRF file ("~DGname,total bytes,bytes per row," and the rows in hex) into an image
	 * whose width is the whole row bytes; null when the file is not a GRF.
	 */
	private static BufferedImage readGrf(String imagePath) throws IOException
	{
		String grf = new String(java.nio.file.Files.readAllBytes(new File(imagePath).toPath()), "ISO-8859-1").trim();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("~DG[^,]*,(\\d+),(\\d+),([0-9A-Fa-f]*)").matcher(grf);
		if (!m.matches())
		{
			return null;
		}
		int total = Integer.parseInt(m.group(1));
		int rowBytes = Integer.parseInt(m.group(2));
		byte[] rows = new byte[total];
		for (int i = 0; i < total; i++)
		{
			rows[i] = (byte) Integer.parseInt(m.group(3).substring(2 * i, 2 * i + 2), 16);
		}
		byte[] png = GrfToPngConverterDesktop.grfToPng(new java.io.ByteArrayInputStream(rows), rowBytes * 8, total / rowBytes);
		return ImageIO.read(new java.io.ByteArrayInputStream(png));
	}

    
    /**
	 * remove the padding bits from the input stream and write to output stream
	 * 
	 * @param height the height in rows
	 * @param width the width in bits
	 * @param baos dithered byte array output stream
	 * @param image the BufferedImage to back the result
	 * @param rowLength the length in bytes of each row
	 */
	private void removePixelPaddingFromRaster(int width, int height, ByteArrayOutputStream baos, BufferedImage image, int rowLength)
	{
		int rowIndex = 0;
		int ditherValue = 0;
		int result = 0;
		WritableRaster raster = image.getRaster();
		byte[] data = baos.toByteArray();

		
		for(int row = 0; row < height; row++)
		{
			for(int col = 0; col < width ; col++)
			{
				// Each row takes rowLength bytes in data, so pixel col of a row is in byte col / 8
				// of that row. For example, with width 10 and rowLength 2, pixel (9, 1) is tested
				// with mask 0x40 in byte 3.
				ditherValue = data[col / 8 + rowIndex];
				//image data is stored one pixel per byte in an individual raster array 
				//starting with the leftmost pixel (bit 7 of the byte)
				result = (ditherValue & (1 << (7 - (col%8)))) != 0?0:1;
				// Band 0 of the binary raster receives 0 (black) for a set bit and 1 (white) otherwise.
				raster.setSample(col, row, 0, result);
			}
			rowIndex += rowLength;
		}
	}
	/**
	 * @return byte[] - dithered and encoded data
	 * @throws IOException 
	 */
	public byte[] getDitheredB64EncodedPng() throws IOException 
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeDitheredPng(baos);
		// The PNG bytes are Base64-encoded, and the bytes of the resulting string are returned.
		return Base64.encodeBytes(baos.toByteArray(), Base64.DO_BREAK_LINES).getBytes();
	}

	/**
	 * Gets the height.
	 * @return the height in pixels
	 */
	public int getHeight() {
		return image.getHeight();
	}

	/**
	 * Retrieve a row of pixels as integers.
	 * @param y the y value of the row to retrieve
	 * @return an integer array that is the row of pixels, null if outside of image bitmap bounds 
	 */
	public int [] getRow(int y)
    {
	        int [] pix = null;            
	        // Rows at or beyond the height return null instead of throwing.
	        if (y >= getHeight()){
	            return null;
	        }
	        pix = new int[getWidth()];
	        // getRGB returns one default-sRGB ARGB int per pixel, whatever the image type is.
	        image.getRGB(0, y, getWidth(), 1, pix, 0 , getWidth());
	        return pix;
    }

	/**
	 * Gets the width.
	 * @return the width in pixels
	 */
	public int getWidth() {
		return image.getWidth();
	}

	/**
	 * Perform image scaling on the image
	 * @param destinationWidth the width to compress the image to
	 * @param destinationHeight the height to compress the image to
	 */
	public boolean scaleImage(int destinationWidth, int destinationHeight) 
	{
		
		// A non-positive size leaves the image unchanged and returns false.
		if (destinationWidth <= 0){
			return false;
		}

		if (destinationHeight <= 0){
			return false;
		}

		//if there is no color model (type == 0), 
		//set it to BufferedImage.TYPE_INT_RGB instead
		int type = image.getType();
		// The BufferedImage constructor rejects TYPE_CUSTOM, so such images are scaled into
		// TYPE_INT_RGB instead.
		if (type == BufferedImage.TYPE_CUSTOM){
			type = BufferedImage.TYPE_INT_RGB;
		}
		BufferedImage scaledImg = new BufferedImage(destinationWidth, destinationHeight, type);

		Graphics2D g_scaled = scaledImg.createGraphics();
        g_scaled.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                 
		// The whole source is drawn into the whole destination, with bilinear interpolation.
		g_scaled.drawImage(image, 0, 0, destinationWidth, destinationHeight, 0, 0,
						   image.getWidth(), image.getHeight(), null);
         
        g_scaled.dispose();
                        
        // This replaces the backing image, so later calls to getWidth, getRow and the dithering
        // code all see the scaled size.
        image = scaledImg;

		return true;
	}
	
	/**
	 * Create a dithered version of the image and write to the output stream
	 * @param output the OutputStream to write the image to
	 * @throws IOException signals that an I/O exception has occurred.
	 */
	public void writeDitheredPng(OutputStream output)  throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DitheredImageProvider.getDitheredImage(this, baos);
		// Bytes per row, rounded up (width 10 gives 2). This assumes the provider pads each
		// dithered row to whole bytes.
		int rowLength = getWidth() / 8 + ((getWidth() % 8 == 0)?0:1);
		// A 1-bit binary raster of the same size, which receives the unpacked samples.
		BufferedImage ditImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
		removePixelPaddingFromRaster(getWidth(), getHeight(), baos, ditImg, rowLength);

		ImageIO.write(ditImg, "png", output);
	}

}
