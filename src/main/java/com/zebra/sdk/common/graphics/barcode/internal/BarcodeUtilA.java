/*
 * Base class for barcode drawers. A subclass supplies the ZXing writer and barcode format.
 * drawBarcode encodes the message into a bit matrix and turns that into a bitmap. If a text
 * placement is set, it adds human-readable text, then rotates the result and draws it on the
 * canvas taken from the graphics object. setGraphics must run before drawBarcode, because both the
 * canvas and the paint flags come from that graphics object. Margin and character set are stored
 * as ZXing encode hints and passed on every encode call. Font, text size, placement and the
 * start/stop flag only change the human-readable text.
 */
package com.zebra.sdk.common.graphics.barcode.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.zebra.sdk.common.card.exceptions.ZebraCardException;
import com.zebra.sdk.common.card.graphics.ZebraCardGraphics;
import com.zebra.sdk.common.card.graphics.ZebraGraphics;
import com.zebra.sdk.common.card.graphics.barcode.BarcodeUtil;
import com.zebra.sdk.common.card.graphics.barcode.enumerations.HumanReadablePlacement;
import com.zebra.sdk.common.card.graphics.barcode.enumerations.Rotation;
import com.zebra.sdk.common.card.graphics.utilities.internal.ImageUtils;

import java.util.EnumMap;
import java.util.Map;

/**
 * The Class BarcodeUtilA.
 * For internal use only.
 */
public abstract class BarcodeUtilA implements BarcodeUtil 
{
	/** The Canvas. */
	private Canvas canvas = null;

    /** The zebra graphics object. */
    private ZebraGraphics zebraGraphics;
    
    /** The barcode format. */
    protected BarcodeFormat barcodeFormat;
    
    /** The encoding Hints. */
	protected Map<EncodeHintType,Object> encodingHints;
    
    /** The barcode writer. */
    protected Writer barcodeWriter;
    
    /** The font Type Face. */
    private Typeface typeface = Typeface.DEFAULT;
    
    /** The text size. */
    private float textSize = 8.0f;
    
    /** Human Readable placement. */
    private HumanReadablePlacement placement = HumanReadablePlacement.NONE;
    
    /** Display Start and Stop characters. */
    private boolean displayStopStartChars = false;
    
    /**
     * Constructor.
     */
    public BarcodeUtilA()
    {
    	// The map starts empty, so getMargin has no value to read until setMargin has stored one.
    	encodingHints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
    }
    
    /**
     * Sets the graphics.
     *
     * @param graphics the new graphics
     */
    protected void setGraphics(ZebraGraphics graphics)
    {
    	this.zebraGraphics = graphics;
    	// The cast requires a ZebraCardGraphics. With any other implementation a
    	// ClassCastException is thrown after zebraGraphics has already been assigned, leaving
    	// canvas unchanged.
    	this.canvas = ((ZebraCardGraphics) graphics).getCanvas();
    }

    /**
     * Encodes the message as a barcode and draws it on the canvas at the given position.
     */
	@Override
	public void drawBarcode(String msg, int x, int y, int width, int height, Rotation rotation) throws IllegalArgumentException,ZebraCardException 
	{
		// try to encode String msg into a BitMatrix, using ZXing Write object
		BitMatrix bitMatrix;
		Paint paint = null;
        Bitmap bitmap = null;
        String formattedMsg = null;
		try 
		{
			// The writer may return a matrix whose size differs from the requested width and
			// height, so everything below is sized from the matrix and not from the arguments.
			bitMatrix = barcodeWriter.encode(msg, barcodeFormat, width, height, encodingHints);
			int bitMatWidth  = bitMatrix.getWidth();
			int bitMatHeight = bitMatrix.getHeight();

			// Convert the barcode to an int[], one color at a time, mapping each set bit to black and each unset bit to white
			int[] pixels = new int[bitMatWidth * bitMatHeight];
			for (int row = 0; row < bitMatHeight; row++) 
			{
				int bitMatrixRowIndexOffset = row * bitMatWidth;
				for (int col = 0; col < bitMatWidth; col++) 
				{
					// Pixels are stored row-major with a stride of bitMatWidth. For example, in a
					// 100-wide matrix, bit (col 5, row 2) lands at index 205. Set bits become
					// opaque black and clear bits opaque white, in ARGB.
					pixels[bitMatrixRowIndexOffset + col] = bitMatrix.get(col, row) ? 0xFF000000 : 0xFFFFFFFF;
				}
			}

			// Convert barcode to Bitmap
		    // Only create the image for drawing if we need to display the human readable message
		    if (placement != HumanReadablePlacement.NONE)
		    {
		    	// reformat the data for specific barcode types
		    	formattedMsg = formatData(msg);
		    	
		    	// get the paint for the human readable text
		    	paint = getPaint(formattedMsg);
		    
		        Paint.FontMetrics textFontMetrics = paint.getFontMetrics();

		        // When positioning the text, we need to work out where the top and bottom of the text will be
		        // relative to the barcode.
		        // Assume the text and barcode will be horizontally aligned curently.
		        // Working out bluntly how much space the text will take due to descenders and ascenders, etc...
		        int lengthOfText             = (int) (Math.abs(textFontMetrics.ascent) + textFontMetrics.bottom);
		        // Find the top of the text
		        float baseLineForwardAdvance = textFontMetrics.top - textFontMetrics.ascent;
		        
		        // Vertical offset of the barcode bits and the change to the image height for the text
		        int barcodeTopMargin;
		        int heightAdjustment;
		        if (placement == HumanReadablePlacement.TOP)
		        {
		        	heightAdjustment = lengthOfText;
		        	barcodeTopMargin = lengthOfText;
		        }
		        else
		        {
		        	// Every placement other than NONE and TOP puts the band below the bars. For
		        	// example, a 60-row matrix and an 11-pixel band give a 71-row image with the
		        	// bars in rows 0 to 59.
		        	heightAdjustment = lengthOfText;
		        	barcodeTopMargin = 0;
		        }
		        // Height of the whole image, bars plus text band.
		        int imageHeight    = bitMatHeight + heightAdjustment;
		        
		        // Create and fill an image with the correct size and then add the bar code bits to it in the correct place
		        bitmap = Bitmap.createBitmap(bitMatWidth,
		                						  imageHeight,
		                						  Bitmap.Config.ARGB_8888);

		        // Fill the image with white and then add the barcode and the text
		        bitmap.eraseColor(0xFFFFFFFF);

		        // Copies the matrix pixels into the image starting at row barcodeTopMargin, using
		        // stride bitMatWidth. All other pixels keep the white from eraseColor.
		        bitmap.setPixels(pixels,
                                      0,
                                      bitMatWidth,
                                      0,
                                      barcodeTopMargin,
                                      bitMatWidth,
                                      bitMatHeight);
		        bitmap.setDensity(300);

		        Canvas textCanvas = new Canvas(bitmap);
		        textCanvas.setDensity(300);
		        // The paint is centre-aligned, so x is the horizontal middle of the image (integer
		        // division). y is the baseline: the bottom edge of the text band (the top band for
		        // TOP, else the image) moved up by the non-positive top-minus-ascent offset.
		        textCanvas.drawText(formattedMsg, bitMatWidth / 2, (placement == HumanReadablePlacement.TOP ? lengthOfText : imageHeight) + baseLineForwardAdvance, paint);
		    }
		    else
		    {
		    	// get the paint from the graphics paint flags
		    	paint = ImageUtils.getPaint(zebraGraphics.getPaintFlags());
		        bitmap = Bitmap.createBitmap(
		        		bitMatWidth,
		        		bitMatHeight,
		        		Bitmap.Config.ARGB_8888);

		        bitmap.setPixels(pixels, 0, bitMatWidth, 0, 0, bitMatWidth, bitMatHeight);
		        bitmap.setDensity(300);
		    }
		    
		    // Get the bounds of the bitmap if it is rotated. Make sure we take into account the offset at which the Bitmap
		    // is going to be set.
		    RectF rotBarcodeBounds = ImageUtils.getRotatedStringBounds(canvas,
		    															paint,
		    															"",
		    															x,
                                                                         y,
                                                                         bitmap.getWidth(),
                                                                         bitmap.getHeight(),
                                                                         rotation.getValue());


		    // Rotate the shape of the bitmap if necessary.
		    bitmap = ImageUtils.rotate(bitmap, (int)rotBarcodeBounds.width(), (int)rotBarcodeBounds.height(), rotation.getValue(), paint);

		    canvas.drawBitmap(bitmap, x ,y ,paint);
	          
		} 
		catch (IllegalArgumentException e) 
		{
			// IllegalArgumentException is rethrown unchanged to match the method's declaration.
			// Every other exception is wrapped in a ZebraCardException that keeps the cause.
			throw e;
		}
		catch (Exception e) 
		{
			throw new ZebraCardException(e.getLocalizedMessage(),e);
		}
        finally 
        {
            if(bitmap != null) 
            {
                // This also runs when an exception occurs after the bitmap was created. It
                // releases the pixel memory once the canvas has drawn it.
                bitmap.recycle();
            }
        }
	}

	/**
	 * Adds the check digit for EAN barcodes that don't already have one
	 * @param input - the input data
	 * @return the formatted data
	 */
	private String addEanChecksum(String input) 
	{
		int sum1=0;
		int sum2=0;
		int checkSum;
		int start;
		String checkSumString;
		// Every character is assumed to be a decimal digit; nothing here checks that.
		int finalLength = input.length();
		
		// Digits are weighted from the right. The rightmost digit and every second one before it
		// are summed into sum1, which carries weight 3. The remaining digits are summed into sum2,
		// which carries weight 1.
		for(start = finalLength - 1; start >= 0; start = start - 2)
		{
			sum1 += (input.charAt(start) - '0');
		}
		
		for(start = finalLength - 2; start >= 0; start=start-2)
		{
			sum2 += (input.charAt(start) - '0');
		}
		
		// Subtracting from 1000 keeps the value non-negative before the modulo. For example, with
		// '9638507': sum1 = 7+5+3+9 = 24 and sum2 = 0+8+6 = 14. Then 1000 - 86 = 914, so the check
		// digit is 4 and the result is '96385074'.
		checkSum = 1000 - ((3 * sum1) + sum2);
		checkSum %= 10;
		checkSumString = Integer.toString(checkSum);
		input = input.concat(checkSumString);
		
		return input;
	}

	/**
	 * Formats the data based on the type of barcode being printed
	 * @param input - the input data
	 * @return the formatted data
	 */
	private String formatData(String input) {
		String localString;
		// Only the displayed text changes here. The bars were already encoded from the unformatted
		// msg.
		switch (barcodeFormat) 
		{
			case CODE_39:
				if(displayStopStartChars)
				{
					// For example, 'ABC' is shown as '*ABC*'.
					localString = String.format("*%s*", input);
				}
				else
				{
		            localString = input;
				}
				break;

			case EAN_8:
				// Add a checksum digit if one wasn't provided.
				localString = input.length() == 7 ? addEanChecksum(input) : input;
				break;

			case EAN_13:
				// Add a checksum digit if one wasn't provided.
				localString = input.length() == 12 ? addEanChecksum(input) : input;
				break;
			default:
				localString = input;
				break;
		}
		return localString;
	}
    
    /**
     * Returns the Paint for the barcode.
     * @param formattedMsg Barcode data
     * @return the Paint to draw with
     */
    private Paint getPaint(String formattedMsg)
    {
    	// get the paint from the graphics paint flags
    	Paint paint = ImageUtils.getPaint(zebraGraphics.getPaintFlags());
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);
        
        
        Context context = ((ZebraCardGraphics)zebraGraphics).getContext(); 
        float scaledTextSize = textSize;
        if(context != null)
        {
        	// Only the paint gets the scaled size, so every draw scales from the size that was set.
        	scaledTextSize = ImageUtils.scaleFontSize(context, textSize);
        }
        paint.setTextSize(scaledTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // With anti-aliasing off, glyph edges are not blended, so the text stays black on white
        // like the bars.
        paint.setAntiAlias(false);
        
        return paint;
    }
    
    /**
     * Returns the barcode typeface.
     * @return the barcode typeface
     */
    public Typeface getFont()
    {
    	return typeface;
    }
    
    /**
     * Sets the barcode typeface.
     * @param font - combination of the font and style
     */
    public void setFont(Typeface font)
    {
    	typeface = font;
    }
    

    /**
     * Sets the Human Readable Data placement.
     * @param position the position of the human readable data
     */
    public void setMessagePosition(HumanReadablePlacement position)
    {
    	// NONE draws no text, and the image holds only the bars.
    	this.placement = position;
    }
    
    /**
     * Set the text size.
     * @param fontSize the text size 
     * @hide
     */
    public void setTextSize(float fontSize)
    {
    	this.textSize = fontSize;
    	
    }
    
    /**
     * Sets the margin of the barcode.
     * @param margin the margin to set
     */
    public void setMargin(int margin)
    {
    	// Stored as an Integer hint and passed to the writer on every encode call.
    	encodingHints.put(EncodeHintType.MARGIN, margin);
    }
    
    /**
     * Gets the margin of the barcode.
     * @return the margin
     */
    public int getMargin()
    {
    	// The stored hint is read through toString and parsed. This requires setMargin to have
    	// been called first, since the map starts empty.
    	return Integer.parseInt(encodingHints.get(EncodeHintType.MARGIN).toString());
    }
    
    /**
     * Get the text size.
     * @return the text size 
     * @hide
     */
    public float getTextSize()
    {
    	return textSize;
    }
    
    /**
     * Set the Character Set of the barcode.
     * @param characterSet The character set to use
     */
    public void setCharacterSet(String characterSet)
    {
    	encodingHints.put(EncodeHintType.CHARACTER_SET,characterSet);
    }
    
    /**
     * Set if start and Stop Chars should be displayed for the barcode
     * @param display	True if start and stop chars should be displayed
     */
    protected void setDisplayStartStop(boolean display)
    {
    	// This only affects CODE_39 text, in formatData.
    	displayStopStartChars = display;
    }
}
