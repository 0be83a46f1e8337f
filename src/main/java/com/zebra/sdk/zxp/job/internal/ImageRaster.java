/*
 * Prepares the BMP images held in the ZXPPrn graphics-data list and hands their pixel bytes to the
 * static Raster routines for each ribbon panel. formatImage changes an entry in place in four
 * steps: it turns a portrait image to landscape, resizes it to 1024 by 640 through the
 * ZebraGraphicsI object, reorders rows or bytes for the card side, and swaps the channels of front
 * color images. color, mono and overlay then copy the bytes past the header offset, call the
 * matching Raster rasterize methods, and write mono column ranges into the job's image data.
 * loadImageParameterFiles and setUserScaleBias set Raster's static tables and biases, which the
 * rasterize calls use. A graphics object must be supplied through setGraphics before any image
 * needs resizing, and cleanUpGraphics releases it.
 */
package com.zebra.sdk.zxp.job.internal;

import com.zebra.sdk.common.card.comm.internal.CardError;
import com.zebra.sdk.common.card.enumerations.CardSide;
import com.zebra.sdk.common.card.enumerations.MonoConversionType;
import com.zebra.sdk.common.card.enumerations.OrientationType;
import com.zebra.sdk.common.card.enumerations.PrintOptimizationMode;
import com.zebra.sdk.common.card.enumerations.PrintType;
import com.zebra.sdk.common.card.exceptions.ZebraCardException;
import com.zebra.sdk.common.card.graphics.ZebraGraphicsI;
import com.zebra.sdk.common.card.graphics.enumerations.RotationType;
import com.zebra.sdk.zxp.comm.internal.ZXPPrn;
import com.zebra.sdk.zxp.job.internal.Raster.PanelTypes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Each image method takes an index into zxpPrn.grData and reads or rewrites that entry's
 * imageData, imageWidth, imageHeight and imageSize, so every later step sees the results of the
 * earlier ones.
 */
public class ImageRaster {

    /**
     * Owner of the graphics-data list that every method indexes; each entry's imageData is a whole
     * BMP file whose header fields at byte offsets 10, 18, 22 and 28 are read directly.
     */
    private ZXPPrn zxpPrn = null;

    /**
     * Null until setGraphics is called, and null again after cleanUpGraphics; while it is null,
     * resizeImage throws, so formatImage fails on any image that is not already 1024 by 640.
     */
    private ZebraGraphicsI graphics = null;

    public final ImageParams imageParams = new ImageParams();

    /**
     * Gray level written into every byte of an overlay that has no image, and into each pure black
     * pixel of an overlay that has one.
     */
    private static final byte DEFAULT_OVERLAY_PIXEL_VALUE = 100;

    /**
     * formatImage leaves every image 1024 wide by 640 high; the mono, overlay and intensity code
     * indexes its buffers as if they had exactly this size.
     */
    private static final int MAX_HEIGHT = 640;
    private static final int MAX_WIDTH = 1024;

    public ImageRaster(ZXPPrn zxpPrn) {
        this.zxpPrn = zxpPrn;
    }

    /**
     * This is a class used only to pass necessary chroma information between methods to determine if
     * a halfpanel YMCKO image has any color on the left or right panel.
     */
    class Chroma {
        /**
         * Both stay null for full-panel color. color sets them to 0 when a half-panel value is
         * given, passes the object to rasterize1, and then hands them to calculateHalfPanelOffset,
         * which returns 0 if either is null.
         */
        Integer left = null, right = null;
    }

    public class ImageParams {
        public float yOffset;
    }

    /**
     * This method iterates through the byte array of pixels that represent an overlay bitmap and sets the intensity of all the
     * zero-valued pixels to the passed in parameter
     * @param pixels    = The 24 bpp overlay pixel data.
     * @param intensity = The intensity to set.
     * @return - The adjusted pixel data.
     */
    private byte[] adjustOverlayIntensity(byte[] pixels, byte intensity) {
        // Walks the full 1024 by 640 grid of 3-byte pixels, visiting rows from the last in the
        // buffer to the first; each pixel is tested on its own, so the order does not change the
        // result. The array is modified in place, returned, and must hold at least 1024 * 640 * 3
        // bytes.
        int pos = 0;

        for (int y = 0, w = (MAX_HEIGHT - 1); y < MAX_HEIGHT; y++) {
            for (int x = 0; x < (MAX_WIDTH * 3); x += 3) {
                // Row w - y starts (w - y) * 3072 bytes into the buffer; for example, y = 0 and x
                // = 6 give 639 * 3072 + 6.
                pos = ((w - y) * (MAX_WIDTH * 3)) + x;
                // A pixel is replaced only when all three bytes are 0, so any colored or gray
                // pixel keeps its value.
                if (pixels[pos + 2] == 0 && pixels[pos + 1] == 0 && pixels[pos] == 0) {
                    pixels[pos + 2] = intensity;
                    pixels[pos + 1] = intensity;
                    pixels[pos] = intensity;
                }
            }
        }

        return pixels;
    }

    /**
     * This method returns the width position to back set a halfpanel image to.
     *
     * @param type      = The media type.
     * @param leftEdge  = The image's left edge.
     * @param rightEdge = The image's right edge.
     * @return - The image's halfpanel offset.
     */
    private Integer calculateHalfPanelOffset(String type, Integer leftEdge, Integer rightEdge) {
        // Ribbon descriptions containing "third", in any case, use 25; all others use 38.
        // Multiplied by 12 this gives the span, 300 or 456, that the image is centered in.
        int panelWidth = type.toLowerCase().contains("third") ? 25 : 38;
        int centerOfImage;

        if (leftEdge != null && rightEdge != null) {
            // The image width is taken from the two edges and rounded up to an even number so the
            // padding splits evenly. Worked example with width 38: edges 600 and 799 give 199,
            // rounded up to 200; padding is (456 - 200) / 2 = 128; the edges become 472 and 927;
            // the result is 1023 - 927 = 96.
            centerOfImage = (rightEdge - leftEdge);

            if ((centerOfImage & 1) == 1) {
                centerOfImage += 1;
            }

            centerOfImage = (((panelWidth * 12) - centerOfImage) / 2);

            leftEdge -= centerOfImage;
            rightEdge += centerOfImage;

            // A left edge pushed below zero shifts both edges right by the same amount. For
            // example, edges 100 and 299 become -28 and 427, then 0 and 455; the result 1023 - 455
            // = 568 exceeds 1023 - 456 = 567 and is clamped to 567 below.
            if (leftEdge < 0) {
                int fix = (0 - leftEdge);
                leftEdge += fix;
                rightEdge += fix;
            }

            // The padded right edge cannot pass the last column, 1023.
            if (rightEdge > (MAX_WIDTH - 1)) {
                rightEdge = MAX_WIDTH - 1;
            }

            // The result is the distance from the padded right edge to the last column.
            centerOfImage = (MAX_WIDTH - 1) - rightEdge;

            if (centerOfImage > ((MAX_WIDTH - 1) - (12 * panelWidth))) {
                centerOfImage = (MAX_WIDTH - 1) - (12 * panelWidth);
            }
        } else {
            // Without both chroma edges the offset is 0.
            centerOfImage = 0;
        }

        return centerOfImage;
    }

    /**
     * This method converts a BGR color image to RGB.
     *
     * @param indexGrData = The graphics data to convert in the ZXPPrn object.
     * @param error       = The CardError object.
     */
    private void convertToRGB(int indexGrData, CardError error) throws ZebraCardException {
        byte[] imageData = null;
        int off = 0;
        int x = 0, y = 0;
        int srcBps = 0, tempWidth = 0, tempHeight = 0;
        byte tempA = 0;
        try {
            // Only the bytes after the header offset are swapped; the header is left as it is.
            imageData = zxpPrn.grData.get(indexGrData).imageData;

            // Offset of the pixel data, read from the bitmap file header
            off = ByteBuffer.wrap(imageData).order(ByteOrder.LITTLE_ENDIAN).getInt(10);

            tempWidth = zxpPrn.grData.get(indexGrData).imageWidth;
            tempHeight = zxpPrn.grData.get(indexGrData).imageHeight;

            // The swap works on a copy of the pixel bytes, and the copy is written back only at
            // the end, so a failure partway through leaves imageData unchanged.
            int imgLength = imageData.length - off;
            byte[] tempByteArray = new byte[imgLength];
            System.arraycopy(imageData, off, tempByteArray, 0, imgLength);
            // Byte 28 of the bitmap header holds the bits per pixel
            srcBps = (((tempWidth * imageData[28]) + 31) / 32) << 2;
            // Turns the padded row length into the count of pad bytes at the end of each row.
            // Width 1023 at 24 bits gives a 3072-byte row holding 3069 pixel bytes, so 3 pad bytes
            // are skipped; width 1024 has no padding.
            srcBps = srcBps - tempWidth * 3;
            int i1 = 0;
            // Swaps byte 0 and byte 2 of each 3-byte pixel, so B,G,R becomes R,G,B while the
            // middle byte stays in place.
            for (y = 0; y < tempHeight; y++) {
                for (x = 0; x < tempWidth; x++) {
                    tempA = tempByteArray[i1];
                    tempByteArray[i1] = tempByteArray[i1 + 2];
                    tempByteArray[i1 + 2] = tempA;
                    i1 = i1 + 3;
                }
                i1 += srcBps;
            }
            System.arraycopy(tempByteArray, 0, imageData, off, imgLength);
        } catch (Exception e) {
            // Failures are recorded in the CardError with code 65535 instead of being thrown, so
            // formatImage returns normally after a failed swap.
            error.ERRSET_DESC(65535, e.getLocalizedMessage());
            return;
        }
    }

    /**
     * This method finds the start and end of the monochrome portion of the image and returns true if any
     * monochrome pixel exists.
     *
     * @param cardSide         - The bitmap's card side.
     * @param orgPixelData     - The pixel data to searched for monochrome colored pixels.
     * @param width            - The bitmap's width.
     * @param height           - The bitmap's height.
     * @param jobVariables     - The job variables in play.
     * @param isMonoBitMapData - If true, the pixel data holds one byte per pixel, otherwise three bytes per pixel.
     * @throws ZebraCardException
     */
    private boolean getMonoStartEndPos(CardSide cardSide, byte[] orgPixelData, int width, int height, ZxpJobVariables jobVariables, boolean isMonoBitMapData) throws ZebraCardException {

        boolean monoExists = false;
        // When no matching pixel is found, start stays 0 and end stays 1024, the same full-width
        // range that mono presets.
        int temp = 0, start = 0, end = MAX_WIDTH;

        try {
            byte[] pixelData;

            // In one-byte-per-pixel data a pixel counts as mono only when its byte is exactly 0;
            // any other value is background.
            if (isMonoBitMapData) {
                pixelData = orgPixelData;
                int monoColor = 0;

                for (int y = 0, offset = 0; y < height; y++) {
                    offset = (y) * width;
                    for (int x = 0; x < width; x++) {
                        if (pixelData[x + offset] == monoColor) {
                            if (!monoExists) {
                                monoExists = true;
                                start = x;
                                end = start;
                            } else {
                                if (start > x) {
                                    start = x;
                                }
                                if (end < x) {
                                    end = x;
                                }
                            }
                        }
                    }
                }
            } else {
                temp = 0;
                // For 3-byte pixels, a first pass reduces each pixel to one byte: 0 when all three
                // channels are 0, and 0xff otherwise. The second pass can then use the same test
                // as the one-byte case. Rows are read without padding, so width * 3 must equal the
                // row length.
                pixelData = new byte[height * width];
                for (int y = 0, offset; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        offset = ((y) * width * 3) + (x * 3);
                        if (orgPixelData[offset] == 0 && orgPixelData[offset + 1] == 0 && orgPixelData[offset + 2] == 0) {
                            pixelData[temp] = 0;
                        } else {
                            pixelData[temp] = (byte) (0xff);
                        }
                        temp++;
                    }
                }

                // Tracks the smallest and largest column holding a 0 byte across all rows. For
                // example, zeros at column 40 in row 3 and column 700 in row 500 give start 40 and
                // end 700.
                for (int y = 0, offset = 0; y < height; y++) {
                    offset = (y) * width;
                    for (int x = 0; x < width; x++) {
                        if (pixelData[x + offset] == 0) {
                            if (!monoExists) {
                                monoExists = true;
                                start = x;
                                end = start;
                            } else {
                                if (start > x) {
                                    start = x;
                                }
                                if (end < x) {
                                    end = x;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Index errors from a buffer shorter than width times height are rethrown as
            // ZebraCardException before the job data is written.
            throw new ZebraCardException(e.getLocalizedMessage(), e);
        }

        // Any side other than Front is stored as the back range.
        if (cardSide == CardSide.Front) {
            jobVariables.jobImageData.frontMonoStartPos = start;
            jobVariables.jobImageData.frontMonoEndPos = end;
        } else {
            jobVariables.jobImageData.backMonoStartPos = start;
            jobVariables.jobImageData.backMonoEndPos = end;
        }
        return monoExists;
    }

    /**
     * This method will get the panelType and useAdjPrevMethod values based on the media type being used.
     *
     * @param printType        = The PrintType object.
     * @param mediaType        = The media type being used.
     * @param monoOptimization = The media's monochrome optimization value.
     * @param monoPanelInfo    = The PanelInfo object containing the panelType and useAdjPrevMethod return values.
     */
    private void getPanelType(PrintType printType, String mediaType, MonoConversionType monoOptimization, PanelInfo monoPanelInfo) {
        // A ribbon description containing "KDO" selects eKd whatever the optimization, and
        // useAdjPrevMethod keeps the value the caller set.
        if (mediaType.indexOf("KDO") != -1) {
            monoPanelInfo.panelType = PanelTypes.eKd;
            return;
        }

        switch (monoOptimization) {
        case Diffusion:
            // The seven exact, case-sensitive descriptions listed in each case select the variant
            // ending in m; any other description takes the plain variant.
            if (mediaType.contentEquals("YMCKO") || mediaType.contentEquals("YMCKOK") || mediaType.contentEquals("HALF") ||
                mediaType.contentEquals("KRO") || mediaType.contentEquals("HALF_YMCKOKO") || mediaType.contentEquals("THIRD_YMCKOK") || mediaType.contentEquals("WRKR")) {
                monoPanelInfo.panelType = PanelTypes.eKdiffm;
            } else {
                monoPanelInfo.panelType = PanelTypes.eKdiff;
            }
            // Diffusion, Halftone and the default branch set useAdjPrevMethod to true; Barcode and
            // Text set it to false.
            monoPanelInfo.useAdjPrevMethod = true;
            return;
        case Barcode:
            if (mediaType.contentEquals("YMCKO") || mediaType.contentEquals("YMCKOK") || mediaType.contentEquals("HALF") ||
                mediaType.contentEquals("KRO") || mediaType.contentEquals("HALF_YMCKOKO") || mediaType.contentEquals("THIRD_YMCKOK") || mediaType.contentEquals("WRKR")) {
                monoPanelInfo.panelType = PanelTypes.eKm;
            } else {
                monoPanelInfo.panelType = PanelTypes.eK;
            }
            monoPanelInfo.useAdjPrevMethod = false;
            return;
        case Halftone:
            if (mediaType.contentEquals("YMCKO") || mediaType.contentEquals("YMCKOK") || mediaType.contentEquals("HALF") ||
                mediaType.contentEquals("KRO") || mediaType.contentEquals("HALF_YMCKOKO") || mediaType.contentEquals("THIRD_YMCKOK") || mediaType.contentEquals("WRKR")) {
                monoPanelInfo.panelType = PanelTypes.eKhalfm;
            } else {
                monoPanelInfo.panelType = PanelTypes.eKhalf;
            }
            monoPanelInfo.useAdjPrevMethod = true;
            return;
        case Text:
            if (mediaType.contentEquals("YMCKO") || mediaType.contentEquals("YMCKOK") || mediaType.contentEquals("HALF") ||
                mediaType.contentEquals("KRO") || mediaType.contentEquals("HALF_YMCKOKO") || mediaType.contentEquals("THIRD_YMCKOK") || mediaType.contentEquals("WRKR")) {
                // On a listed ribbon, Text picks eKwr only for WhiteResin images. On other
                // ribbons, MonoWhite and MonoWhiteHigh pick eKtw and every other print type picks
                // eKt.
                if (printType == PrintType.WhiteResin) {
                    monoPanelInfo.panelType = PanelTypes.eKwr;
                } else {
                    monoPanelInfo.panelType = PanelTypes.eKtm;
                }
            } else {
                if (printType == PrintType.MonoWhite || printType == PrintType.MonoWhiteHigh) {
                    monoPanelInfo.panelType = PanelTypes.eKtw;
                } else {
                    monoPanelInfo.panelType = PanelTypes.eKt;
                }
            }
            monoPanelInfo.useAdjPrevMethod = false;
            return;
        // Any optimization not named above is handled the same way as Diffusion.
        default:
            if (mediaType.contentEquals("YMCKO") || mediaType.contentEquals("YMCKOK") || mediaType.contentEquals("HALF") ||
                mediaType.contentEquals("KRO") || mediaType.contentEquals("HALF_YMCKOKO") || mediaType.contentEquals("THIRD_YMCKOK") || mediaType.contentEquals("WRKR")) {
                monoPanelInfo.panelType = PanelTypes.eKdiffm;
            } else {
                monoPanelInfo.panelType = PanelTypes.eKdiff;
            }
            monoPanelInfo.useAdjPrevMethod = true;
            return;
        }
    }

    /**
     * This method will convert the passed in image pixel data to a halftone mono palette and return the converted pixel data.
     *
     * @param pixelData = The pixel data to convert.
     * @param width     = The width of the bitmap.
     * @param height    = The height of the bitmap.
     */
    private byte[] grayDyeToHalfToneMono(byte[] pixelData, int width, int height) throws ZebraCardException {
        // The 8-bit gray pixels are widened to 24 bits first, because that widened buffer is what
        // Raster.halfToneMono is given. width and height must match the pixel buffer.
        return Raster.halfToneMono(Raster.convert8BppTo24Bpp(pixelData, width, height), width, height);
    }

    /**
     * Method that will resize a bitmap to the printer's capable dimensions: 1024 x 640.
     *
     * @param graphicsDataIndex = The index of the graphics data element to be changed.
     */
    private void resizeImage(int graphicsDataIndex, int width, int height) throws ZebraCardException {
        try {
            // Draws the whole BMP onto a freshly initialized landscape canvas of the entry's print
            // type, then replaces imageData and imageSize with the created image. imageWidth and
            // imageHeight are not changed here, so formatImage sets them afterwards.
            if (graphics == null) {
                throw new ZebraCardException("ZebraCardGraphics has not been initialized.");
            }
            PrintType pt = zxpPrn.grData.get(graphicsDataIndex).printType;
            graphics.initialize(0, 0, OrientationType.Landscape, pt, null);
            graphics.drawImage(zxpPrn.grData.get(graphicsDataIndex).imageData, 0, 0, 0, 0, RotationType.RotateNoneFlipNone);
            zxpPrn.grData.get(graphicsDataIndex).imageData = graphics.createImage().getImageData();
            zxpPrn.grData.get(graphicsDataIndex).imageSize = zxpPrn.grData.get(graphicsDataIndex).imageData.length;
        } catch (IOException e) {
            throw new ZebraCardException(e.getLocalizedMessage(), e);
        } finally {
            if (graphics != null) {
                graphics.clear();
            }
        }
    }

    /**
     * This method reverses the pixel's bits.
     *
     * @param byteToReverse = The byte to reverse.
     * @return - The reversed byte.
     */
    private byte reverseByte(int byteToReverse) {
        // Reverses the order of the low 8 bits. The multiply makes five copies of the byte, the
        // mask keeps each bit once at its mirrored position within a 10-bit group, and the modulo
        // by 1023 adds the groups together into the low byte. For example, 0x01 becomes 0x80 and
        // 0x0F becomes 0xF0.
        int value = (int) (((byteToReverse & 255) * 0x0202020202L & 0x010884422010L) % 1023);
        return (byte) value;
    }

    /**
     * This method will set the image's orientation (Rotate 180 and flip x).
     *
     * @param indexGrData = The graphics data object to be affected.
     */
    private void rotate180FlipX(int indexGrData) throws ZebraCardException {
        byte[] pixelData = null;
        byte[] tempByte = null;
        int off = 0;
        int width = 0, height = 0;
        int bufferBytePerSide = 0;
        PrintType pt;

        try {
            pixelData = zxpPrn.grData.get(indexGrData).imageData;
            width = zxpPrn.grData.get(indexGrData).imageWidth;
            height = zxpPrn.grData.get(indexGrData).imageHeight;

            // Pixel bytes start at the offset stored in the BMP header; the header bytes before
            // that offset are never touched.
            off = ByteBuffer.wrap(pixelData).order(ByteOrder.LITTLE_ENDIAN).getInt(10);

            int newByteSize = pixelData.length - off;
            byte[] tempByte2 = new byte[newByteSize];
            System.arraycopy(pixelData, off, tempByte2, 0, newByteSize);

            int x = 0, temp, max;
            int bufferDynamic;

            // Bytes per row, padded to a multiple of 4
            temp = ((width * pixelData[28]) + 31) / 32 << 2;
            // Size of the padded pixel area. A 1024-wide row takes 128 bytes at 1 bit per pixel,
            // or 81920 bytes for 640 rows, and 3072 bytes at 24 bits.
            bufferBytePerSide = temp * height;
            tempByte = new byte[bufferBytePerSide];

            // Reduces the entry's print type to MonoK or Color, which decides how the bytes of
            // each row are copied.
            pt = getPrintTypeFromGraphicsData(indexGrData);

            // Color copies every byte of the padded row. Mono loops over pixel columns and copies
            // byte x / 8, so each byte is copied eight times with the same value; for width 1024
            // this covers all 128 bytes.
            if (pt == PrintType.Color) {
                max = temp;
            } else {
                max = width;
            }

            for (int y = 0; y < height; y++) {
                x = 0;
                for (; x < max; x++) {
                    if (pt == PrintType.Color) {
                        // Row y is written to row height - y - 1 with its bytes in the same order,
                        // so only the row order is reversed; with 640 rows, row 0 goes to row 639.
                        bufferDynamic = ((height - y - 1) * temp);
                        bufferDynamic += x;
                        tempByte[bufferDynamic] = tempByte2[((y * temp) + x)];
                    } else if (pt.getValue().contains("mono")) {
                        bufferDynamic = ((height - y - 1) * temp);
                        bufferDynamic += (x / 8);
                        tempByte[bufferDynamic] = tempByte2[((y * temp) + (x / 8))];
                    }
                }
            }

            // The reordered rows are copied back over the pixel area of the same array, so the
            // entry keeps its header and array.
            System.arraycopy(tempByte, 0, pixelData, off, bufferBytePerSide);

        } catch (Exception e) {
            throw new ZebraCardException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * This method will set the image's orientation (Rotate 180 and flip y).
     *
     * @param indexGrData = The graphics data object to be affected.
     */
    private void rotate180FlipY(int indexGrData) throws ZebraCardException {
        byte[] pixelData = null;
        byte[] tempByte = null;
        int off = 0, x = 0, y = 0;
        int width = 0, height = 0;
        int tempHeight = 0;
        int bufferBytePerSide = 0;
        int bufferDynamic = 0;
        PrintType pt;

        try {
            pixelData = zxpPrn.grData.get(indexGrData).imageData;
            width = zxpPrn.grData.get(indexGrData).imageWidth;
            height = zxpPrn.grData.get(indexGrData).imageHeight;

            off = ByteBuffer.wrap(pixelData).order(ByteOrder.LITTLE_ENDIAN).getInt(10);

            int newByteSize = pixelData.length - off;
            byte[] tempByte2 = new byte[newByteSize];
            System.arraycopy(pixelData, off, tempByte2, 0, newByteSize);

            // Padded row length, as in rotate180FlipX, times the row count gives the size of the
            // pixel area.
            bufferBytePerSide = (((width * pixelData[28]) + 31) / 32) << 2;
            tempHeight = height;
            bufferBytePerSide = bufferBytePerSide * tempHeight;
            tempByte = new byte[bufferBytePerSide];

            pt = getPrintTypeFromGraphicsData(indexGrData);

            for (y = 0, bufferDynamic = 0; y < tempHeight; y++) {
                // Each row is read from its last byte to its first and written in sequence, so
                // rows keep their place while the bytes within each row are reversed. For 24-bit
                // rows this also reverses each pixel's three bytes, so B,G,R becomes R,G,B.
                for (x = (bufferBytePerSide / tempHeight) - 1; x >= 0; x--) {
                    if (pt == PrintType.Color) {
                        tempByte[bufferDynamic++] = tempByte2[((y * (bufferBytePerSide / tempHeight)) + x)];
                    } else if (pt.getValue().contains("mono")) {
                        // Reversing the byte order alone would keep the pixel order inside each
                        // packed mono byte, so each byte's bits are reversed too; this mirrors the
                        // pixels of the row from right to left.
                        tempByte[bufferDynamic++] = reverseByte(tempByte2[((y * (bufferBytePerSide / tempHeight)) + x)]);
                    }
                }
            }

            // Written back over the pixel area of the same array, leaving the header unchanged.
            System.arraycopy(tempByte, 0, pixelData, off, bufferBytePerSide);
        } catch (Exception e) {
            throw new ZebraCardException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * This method will set the image's orientation (Rotate 90 and Flip none).
     *
     * @param indexGrData = The graphics data object to be affected.
     */
    private void rotate90FlipNone(int indexGrData) throws ZebraCardException {
        byte[] pixelData = null, tempByte = null;
        int off = 0;
        int tempWidth = 0, tempHeight = 0;
        try {
            pixelData = zxpPrn.grData.get(indexGrData).imageData;
            tempWidth = zxpPrn.grData.get(indexGrData).imageWidth;
            tempHeight = zxpPrn.grData.get(indexGrData).imageHeight;

            off = ByteBuffer.wrap(pixelData).order(ByteOrder.LITTLE_ENDIAN).getInt(10);

            int newByteSize = pixelData.length - off;
            byte[] sourcePixelData = new byte[newByteSize];
            System.arraycopy(pixelData, off, sourcePixelData, 0, newByteSize);

            int sourceWidth = tempWidth;
            int sourceHeight = tempHeight;

            // Cosine and sine of the 90 degree rotation angle
            float cosRad = 6.123234e-17f;
            float sinRad = 1.0f;

            // Bits per pixel read from the header. Only 1, 8 and 24 are copied; for any other
            // depth the target area stays filled with zero bytes.
            byte bpp = pixelData[28];

            // Row lengths are rounded up to a multiple of 32 bits. The target has sourceWidth rows
            // of sourceHeight pixels each, because width and height swap. A 640 by 1024 image at 1
            // bit gives 80-byte source rows, 128-byte target rows and 81920 bytes in all.
            int bytesPerRowInSource = ((sourceWidth * bpp + 31) & ~31) / 8;
            int bytesPerRowInTarget = ((sourceHeight * bpp + 31) & ~31) / 8;
            int targetPixelByteCount = bytesPerRowInTarget * sourceWidth;
            tempByte = new byte[targetPixelByteCount];

            int tempX; // temporary x position for source image pixel
            int tempY; // temporary y position for source image pixel
            int targetPosition; // target byte position
            int sourcePosition; // source byte position

            // For 1bpp and 8bpp, default the canvas to all white
            if (bpp == 1 || bpp == 8) {
                // In 1- and 8-bit images, pixels not copied from the source stay white; in 24-bit
                // images, pixels outside the source are painted white below instead.
                Arrays.fill(tempByte, (byte) 0xff);
            }

            // Each target pixel, with targetX as row and targetY as column, is mapped back to a
            // source pixel. With cosine near 0 and sine 1 this gives source column sourceWidth -
            // targetX and source row targetY. For a 640-wide source, target row 1, column 5 reads
            // source column 639, row 5, while target row 0 maps to column 640, outside the source.
            for (int targetX = 0; targetX < sourceWidth; targetX++) {
                for (int targetY = 0; targetY < sourceHeight; targetY++) {
                    // Translate X
                    float translatedX = targetX - sourceWidth;
                    float translatedY = targetY;

                    // Apply rotation
                    tempX = (int) (translatedY * cosRad - translatedX * sinRad);
                    tempY = (int) (translatedX * cosRad + translatedY * sinRad);

                    // If the target image pixel modified exists, copy this pixel into the new image
                    if (tempX >= 0 && tempX < sourceWidth && tempY >= 0 && tempY < sourceHeight) {
                        switch (bpp) {
                        case 1:
                            sourcePosition = tempY * bytesPerRowInSource + (tempX / 8);
                            // The source bit at tempX % 8, counted from the most significant bit,
                            // is tested; if it is set, it becomes the bit for column targetY in
                            // the target byte. The bit is cleared first, so a 0 pixel overwrites
                            // the white fill.
                            int pixelStatus = (sourcePixelData[sourcePosition] & 128 >> (tempX % 8)) > 0 ? (128 >> (targetY % 8)) : 0;
                            targetPosition = bytesPerRowInTarget * targetX + (targetY / 8);
                            tempByte[targetPosition] &= ~(128 >> (targetY % 8)); // clear marker
                            tempByte[targetPosition] |= pixelStatus; // set pixel to new value
                            break;

                        case 8:
                            tempByte[bytesPerRowInTarget * targetX + targetY] = sourcePixelData[tempY * bytesPerRowInSource + tempX];
                            break;

                        case 24:
                            sourcePosition = tempY * bytesPerRowInSource + tempX * 3;

                            targetPosition = bytesPerRowInTarget * targetX + targetY * 3;
                            tempByte[targetPosition] = sourcePixelData[sourcePosition];
                            tempByte[targetPosition + 2] = sourcePixelData[sourcePosition + 2];
                            tempByte[targetPosition + 1] = sourcePixelData[sourcePosition + 1];
                            break;

                        default:
                            break;
                        }
                    } else {
                        // A 24-bit target pixel with no source pixel gets all three bytes set to
                        // 255.
                        if (bpp == 24) {
                            targetPosition = bytesPerRowInTarget * targetX + targetY * 3;
                            tempByte[targetPosition] = (byte) 255;
                            tempByte[targetPosition + 1] = (byte) 255;
                            tempByte[targetPosition + 2] = (byte) 255;
                        }
                    }
                }
            }

            // The new file is the original header followed by the rotated pixels; the only header
            // fields changed are width and height, swapped below.
            byte[] newImageData = new byte[off + targetPixelByteCount];
            System.arraycopy(pixelData, 0, newImageData, 0, off); // Copy the header
            System.arraycopy(tempByte, 0, newImageData, off, targetPixelByteCount);

            // Swap height and width values
            byte[] tempValue = new byte[4];
            // BMP header bytes 18 to 21 hold the width and bytes 22 to 25 the height; swapping
            // them matches the rotated pixel layout.
            System.arraycopy(pixelData, 18, tempValue, 0, 4);
            System.arraycopy(pixelData, 22, newImageData, 18, 4);
            System.arraycopy(tempValue, 0, newImageData, 22, 4);

            zxpPrn.grData.get(indexGrData).imageData = newImageData;
            zxpPrn.grData.get(indexGrData).imageSize = newImageData.length;

            // The entry's cached dimensions swap as well, because formatImage compares them with
            // 1024 by 640 next.
            zxpPrn.grData.get(indexGrData).imageWidth = tempHeight;
            zxpPrn.grData.get(indexGrData).imageHeight = tempWidth;

        } catch (Exception e) {
            throw new ZebraCardException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * This method will clean up the ZebraCardGraphics object.
     */
    public void cleanUpGraphics() {
        // After this call graphics is null, so resizing needs another setGraphics first.
        if (graphics != null) {
            graphics.clear();
            graphics.close();
            graphics = null;
        }
    }

    /**
     * This method will create and run a color job.
     *
     * @param graphicsDataIndex       - The index the color ZXPPrnGraphicsData object.
     * @param cardSide                - The card side color.
     * @param numberOfThreads         - # of threads to be used.
     * @param jobVariables            - The job variables in play.
     * @param frontHalfPanelTempValue - If not null, then it's a halfpanel color.
     * @param zebraCardError          - The CardError object.
     * @return The halfpanel color's offset.
     * @throws IOException
     * @throws ZebraCardException
     */
    public Integer color(int graphicsDataIndex, CardSide cardSide, int numberOfThreads, ZxpJobVariables jobVariables, Integer frontHalfPanelTempValue, CardError zebraCardError) throws IOException, ZebraCardException {

        // Copies the pixel bytes past the header, runs rasterize1 and then rasterize2 with an
        // overlay panel type on the same buffer, and throws ZebraCardException if either call
        // returns false.
        Chroma chroma = new Chroma();
        Integer tempValue = 0;

        // Only whether frontHalfPanelTempValue is null matters. A non-null value turns on chroma
        // tracking and makes the method return the computed offset; a null value is returned as it
        // is.
        if (frontHalfPanelTempValue != null) {
            chroma.left = 0;
            chroma.right = 0;
        }

        byte[] tempByte = null;

        // The copy is bounded by imageSize, which resizeImage and rotate90FlipNone set to the
        // array length.
        int off = ByteBuffer.wrap(zxpPrn.grData.get(graphicsDataIndex).imageData).order(ByteOrder.LITTLE_ENDIAN).getInt(10);
        int imgLength = zxpPrn.grData.get(graphicsDataIndex).imageSize - off;
        tempByte = new byte[imgLength];
        System.arraycopy(zxpPrn.grData.get(graphicsDataIndex).imageData, off, tempByte, 0, imgLength);

        // The chroma object's left and right values are read after this call to compute the
        // half-panel offset.
        boolean ok = Raster.rasterize1(cardSide, tempByte, numberOfThreads, jobVariables.jobImageData, true, false, false, 0, 0, 0, chroma);

        if (!ok) {
            throw new ZebraCardException(65535, String.format("%s side - color image processing error.", cardSide.name()));
        }

        String MediaType = jobVariables.jobSettings.get("media_info.ribbon.description");

        if (frontHalfPanelTempValue != null) {
            tempValue = this.calculateHalfPanelOffset(MediaType, chroma.left, chroma.right);
        } else {
            tempValue = frontHalfPanelTempValue;
        }

        PanelTypes ePanelType = PanelTypes.eO;

        // Ribbons whose description contains half_ymckoko or third_ymckok, in any case, use eO2
        // for this step; all others use eO, the same rule that overlay applies.
        if (MediaType.toLowerCase().contains("half_ymckoko") || MediaType.toLowerCase().contains("third_ymckok")) {
            ePanelType = PanelTypes.eO2;
        }

        ok = Raster.rasterize2(cardSide, tempByte, null, numberOfThreads, jobVariables.jobImageData, ePanelType);

        if (!ok) {
            throw new ZebraCardException(65535, String.format("%s side - color image processing error.", cardSide.name()));
        }

        return tempValue;
    }

    /**
     * This method will format color and monochrome images so that they always display on a landscape orientation, they
     * always rotate 180 degrees, and they always resize to a width of 1024.
     *
     * @param indexGrData      = The graphics data object to be affected.
     * @param zebraCardErrorEv = The CardError object in play.
     */
    public void formatImage(int indexGrData, CardError zebraCardErrorEv) throws ZebraCardException {
        // Portrait images, taller than they are wide, are turned to landscape first, so the resize
        // and the row reordering always see a landscape image.
        if (zxpPrn.grData.get(indexGrData).imageHeight > zxpPrn.grData.get(indexGrData).imageWidth) {
            rotate90FlipNone(indexGrData);
        }

        // Any other size is redrawn to 1024 by 640 through the graphics object, which must already
        // be set.
        if (zxpPrn.grData.get(indexGrData).imageHeight != MAX_HEIGHT || zxpPrn.grData.get(indexGrData).imageWidth != MAX_WIDTH) {
            resizeImage(indexGrData, MAX_WIDTH, MAX_HEIGHT);
            // The rotate180 methods compute row length from these fields, so they must hold the
            // new size before the orientation step runs.
            zxpPrn.grData.get(indexGrData).imageWidth = MAX_WIDTH;
            zxpPrn.grData.get(indexGrData).imageHeight = MAX_HEIGHT;
        }

        CardSide cardSide = zxpPrn.grData.get(indexGrData).side;
        // Set image orientation
        if (cardSide == CardSide.Front) {
            // Front images get their row order reversed; back images get each row's pixels
            // mirrored.
            rotate180FlipX(indexGrData);
        } else {
            rotate180FlipY(indexGrData);
        }

        // Only front color images get an explicit channel swap; on the back, the byte reversal in
        // rotate180FlipY has already turned each pixel's B,G,R into R,G,B.
        if (zxpPrn.grData.get(indexGrData).printType == PrintType.Color && cardSide == CardSide.Front) {
            convertToRGB(indexGrData, zebraCardErrorEv);
        }
    }

    /**
     * This gets the loaded ZebraGraphicsI object.
     *
     * @return - The loaded ZebraGraphicsI object.
     */
    public ZebraGraphicsI getGraphics() {
        return this.graphics;
    }

    /**
     * This method determines if the passed in image is mono k or color then returns the appropriate printType.
     *
     * @param graphicsDataIndex - The index of the graphics data object to be affected.
     * @return - PrintType.MonoK for monochrome images, otherwise PrintType.Color.
     */
    protected PrintType getPrintTypeFromGraphicsData(int graphicsDataIndex) {
        // Overlay data is handled as MonoK, since its pixels are packed like mono data.
        switch (zxpPrn.grData.get(graphicsDataIndex).printType) {
        case MonoK:
        case Overlay:
            return PrintType.MonoK;
        case WhiteResin:
            // WhiteResin below 8 bits per pixel counts as MonoK; at 8 bits or more it falls
            // through to the default and counts as Color.
            if (zxpPrn.grData.get(graphicsDataIndex).imageData[28] < 8) {
                return PrintType.MonoK;
            }
        default:
            return PrintType.Color;
        }
    }

    /**
     * This method loads the luts files to used by the Raster library.
     *
     * @param mediaType               - The ribbon's description.
     * @param useHighQualityMonoFiles - If true, load the luts files for the print optimization mode.
     * @param printOptimization       - The print optimization mode.
     * @return - True if everything loaded fine.
     * @throws IOException
     */
    public boolean loadImageParameterFiles(String mediaType, boolean useHighQualityMonoFiles, PrintOptimizationMode printOptimization) throws IOException {
        boolean isLutsLoaded;

        String PROCESS_PARAMS_FILE = Raster.DEFAULT_PARAMS_FILENAME;
        String LUTS_FILE = Raster.DEFAULT_LUTS_FILENAME;
        String LUTSKD_FILE = Raster.DEFAULT_LUTSKD_FILENAME;

        // Split-panel ribbons take LUTS_2 and keep the default process parameters, whatever the
        // quality flag says. Only with the flag set do Quality and Speed choose other files, and
        // any other mode keeps the defaults. The KD table name is always the default.
        if (mediaType.toLowerCase().contains("third_ymckok") || mediaType.toLowerCase().contains("half_ymckoko")) {
            LUTS_FILE = Raster.LUTS_2_FILENAME;
        } else if (useHighQualityMonoFiles) {
            if (printOptimization == PrintOptimizationMode.Quality) {
                PROCESS_PARAMS_FILE = Raster.PQ_SLOW_PROCESS_PARAMS_FILE_NAME;
                LUTS_FILE = Raster.PQ_SLOW_LUTS_FILE_NAME;
            } else if (printOptimization == PrintOptimizationMode.Speed) {
                PROCESS_PARAMS_FILE = Raster.PQ_NORMAL_PROCESS_PARAMS_FILE_NAME;
                LUTS_FILE = Raster.PQ_NORMAL_LUTS_FILE_NAME;
            }
        }

        // The file names are set before reading because readLuts takes no arguments. Process
        // parameters are read only if the tables loaded, and the result of that read is returned.
        Raster.setLutsFilenames(LUTS_FILE, LUTSKD_FILE);

        // Read LUTs
        if ((isLutsLoaded = Raster.readLuts())) {
            // Read Params
            isLutsLoaded = Raster.readProcessParams(PROCESS_PARAMS_FILE);
            return isLutsLoaded;
        }

        // Reached only when readLuts returned false.
        return isLutsLoaded;
    }

    /**
     * This method will do a mono k printing job.
     *
     * @param graphicsDataIndex - The graphics data index.
     * @param cardSide          - The mono side.
     * @param numberOfThreads   - # of threads to be used.
     * @param jobVariables      - Job variables in play.
     * @throws IOException
     * @throws ZebraCardException
     */
    public void mono(int graphicsDataIndex, CardSide cardSide, int numberOfThreads, ZxpJobVariables jobVariables, int printDensity, CardError zebraCardErrorEv) throws IOException, ZebraCardException {
        // k mono
        int width = zxpPrn.grData.get(graphicsDataIndex).imageWidth;
        // Picks a pixel buffer by print type and ribbon and, except on KDO ribbons, converts it to
        // one byte per pixel. It then records the mono column range, sets the user bias for the
        // chosen panel type, and rasterizes with rasterizeKr, or rasterizeKd on KDO ribbons.
        int height = zxpPrn.grData.get(graphicsDataIndex).imageHeight;

        PrintType printType = zxpPrn.grData.get(graphicsDataIndex).printType;
        String ribbon = jobVariables.jobSettings.get("media_info.ribbon.description");
        PanelTypes panelType = PanelTypes.eKdiffm;
        // "KDO" anywhere in the ribbon description, case-sensitive, sends the raw pixel bytes to
        // rasterizeKd and skips both the halftone and the byte conversion.
        boolean isKdoKlt = ribbon.indexOf("KDO") != -1;

        int off = ByteBuffer.wrap(zxpPrn.grData.get(graphicsDataIndex).imageData).order(ByteOrder.LITTLE_ENDIAN).getInt(10);
        byte[] grayDyeByte = null;
        byte[] tempByte = null;
        int imgLength = 0;
        byte[] src = null;

        // Need to convert image to halftone mono or monok
        if (printType == PrintType.GrayDye) {
            // Gray dye images are halftoned on other ribbons but passed on raw on KDO ribbons.
            if (!isKdoKlt) {
                imgLength = zxpPrn.grData.get(graphicsDataIndex).imageSize - off;
                grayDyeByte = new byte[imgLength];
                System.arraycopy(zxpPrn.grData.get(graphicsDataIndex).imageData, off, grayDyeByte, 0, imgLength);
                tempByte = grayDyeToHalfToneMono(grayDyeByte, width, height);
            } else {
                imgLength = zxpPrn.grData.get(graphicsDataIndex).imageSize - off;
                src = new byte[imgLength];
                System.arraycopy(zxpPrn.grData.get(graphicsDataIndex).imageData, off, src, 0, imgLength);
            }
        } else if (printType != PrintType.WhiteResin) {
            // Print types other than GrayDye and WhiteResin are copied as they are for the
            // one-byte conversion below.
            imgLength = zxpPrn.grData.get(graphicsDataIndex).imageSize - off;
            tempByte = new byte[imgLength];
            System.arraycopy(zxpPrn.grData.get(graphicsDataIndex).imageData, off, tempByte, 0, imgLength);
        } else if (zxpPrn.grData.get(graphicsDataIndex).imageData[28] == 8) {
            imgLength = zxpPrn.grData.get(graphicsDataIndex).imageSize - off;
            grayDyeByte = new byte[imgLength];
            System.arraycopy(zxpPrn.grData.get(graphicsDataIndex).imageData, off, grayDyeByte, 0, imgLength);
            tempByte = grayDyeToHalfToneMono(grayDyeByte, width, height);
        } else {
            imgLength = zxpPrn.grData.get(graphicsDataIndex).imageSize - off;
            src = new byte[imgLength];
            System.arraycopy(zxpPrn.grData.get(graphicsDataIndex).imageData, off, src, 0, imgLength);
        }

        // On non-KDO ribbons the converted result is what the scan and rasterizeKr read, as one
        // byte per pixel over 1024 by 640.
        if (!isKdoKlt) {
            tempByte = Raster.convert1BppTo1Byte(tempByte, true);
        } else {
            tempByte = src;
        }

        // An empty or missing buffer on a non-KDO ribbon records error 65535 in the CardError and
        // skips rasterizing without throwing.
        if ((tempByte == null || tempByte.length <= 0) && !isKdoKlt) {
            zebraCardErrorEv.ERRSET_DESC(65535, "Error converting monochrome image");
        } else {
            // Full-width default range, which getMonoStartEndPos overwrites.
            if (cardSide == CardSide.Front) {
                jobVariables.jobImageData.frontMonoStartPos = 0;
                jobVariables.jobImageData.frontMonoEndPos = MAX_WIDTH;
            } else {
                jobVariables.jobImageData.backMonoStartPos = 0;
                jobVariables.jobImageData.backMonoEndPos = MAX_WIDTH;
            }

            // Scans with the formatted 1024 by 640 size, not the entry's own fields, and reads one
            // byte per pixel; on KDO ribbons the buffer scanned is the raw src.
            getMonoStartEndPos(cardSide, tempByte, MAX_WIDTH, MAX_HEIGHT, jobVariables, true);

            PanelInfo panelInfo = new PanelInfo();
            // eKdiffm and false are only starting values. getPanelType overwrites the panel type
            // for every optimization and ribbon, and overwrites useAdjPrevMethod for all but KDO
            // ribbons, where it stays false.
            panelInfo.panelType = panelType;
            panelInfo.useAdjPrevMethod = false;

            MonoConversionType monoOptimization;
            // Each side's setting must exactly match a MonoConversionType constant name, or
            // Enum.valueOf throws IllegalArgumentException.
            if (cardSide == CardSide.Front) {
                monoOptimization = MonoConversionType.valueOf(jobVariables.jobSettings.get("image.front.monochrome_optimization"));
            } else {
                monoOptimization = MonoConversionType.valueOf(jobVariables.jobSettings.get("image.back.monochrome_optimization"));
            }

            getPanelType(printType, ribbon, monoOptimization, panelInfo);

            // Print density plus the side's k-resin adjustment is passed as the scaling argument,
            // with a bias of 0. For example, density 10 and adjustment -4 give 6, so inkScale is
            // 0.006, doubled to 0.012 for a mono panel, while inkBias stays 1.0.
            double userBias = printDensity;

            Integer inkUserBias;
            if (cardSide == CardSide.Front) {
                // Integer.parseInt throws NumberFormatException if the setting is not an integer.
                inkUserBias = Integer.parseInt(jobVariables.jobSettings.get("imaging_parameters.user_power_adjustments.front.k-resin"));
            } else {
                inkUserBias = Integer.parseInt(jobVariables.jobSettings.get("imaging_parameters.user_power_adjustments.back.k-resin"));
            }

            userBias += inkUserBias;
            setUserScaleBias(panelInfo.panelType, 0, userBias);

            if (!isKdoKlt) {
                // Non-KDO rasterizing uses the converted buffer and the chosen panel type and
                // adjustment method; a false result is thrown with the side name.
                boolean ok = Raster.rasterizeKr(cardSide, tempByte, numberOfThreads, jobVariables.jobImageData, false, true, panelInfo.panelType, false, 0, 0, 0, panelInfo.useAdjPrevMethod, false, null);
                if (!ok) {
                    throw new ZebraCardException(65535, String.format("%s side - mono image processing error.", cardSide.name()));
                }
            } else {
                // KDO ribbons rasterize the raw src bytes, and a false result is thrown in the
                // same way.
                boolean ok = Raster.rasterizeKd(cardSide, src, numberOfThreads, jobVariables.jobImageData, true);
                if (!ok) {
                    throw new ZebraCardException(65535, String.format("%s side - mono image processing error.", cardSide.name()));
                }
            }
        }
    }

    /**
     * This method will do a overlay printing job.
     *
     * @param graphicsDataIndex - The graphics data index.
     * @param cardSide          - The overlay side.
     * @param numberOfThreads   - # of threads to be used.
     * @param jobVariables      - Job variables in play.
     * @param zebraCardErrorEv  - The CardError object.
     * @throws ZebraCardException
     * @throws IOException
     */
    public void overlay(int graphicsDataIndex, CardSide cardSide, int numberOfThreads, ZxpJobVariables jobVariables, CardError zebraCardErrorEv) throws ZebraCardException, IOException {
        // A missing image is allowed; the overlay then becomes a full 1024 by 640 field at the
        // default level.
        boolean noImage = zxpPrn.grData.get(graphicsDataIndex).imageData == null;
        // Sized for 3-byte pixels over the full 1024 by 640 area passed to rasterizeO.
        byte[] newImage = new byte[MAX_WIDTH * MAX_HEIGHT * 3];

        if (!noImage) {

            int off = ByteBuffer.wrap(zxpPrn.grData.get(graphicsDataIndex).imageData).order(ByteOrder.LITTLE_ENDIAN).getInt(10);
            int imgLength = zxpPrn.grData.get(graphicsDataIndex).imageData.length - off;
            byte[] tempByte = new byte[imgLength];
            System.arraycopy(zxpPrn.grData.get(graphicsDataIndex).imageData, off, tempByte, 0, imgLength);
            // The packed overlay is expanded to one byte per pixel, then to three bytes using the
            // entry's width and height; adjustOverlayIntensity then reads the result as 1024 by
            // 640.
            tempByte = Raster.convert8BppTo24Bpp(Raster.convert1BppTo1Byte(tempByte, true), zxpPrn.grData.get(graphicsDataIndex).imageWidth, zxpPrn.grData.get(graphicsDataIndex).imageHeight);
            // Black pixels are raised to the default level, and all other pixels keep their value.
            newImage = adjustOverlayIntensity(tempByte, DEFAULT_OVERLAY_PIXEL_VALUE);
        } else {
            // create image data
            for (int j = 0; j < newImage.length; j++) {
                // Every byte gets the default level, so each pixel is an even gray.
                newImage[j] = DEFAULT_OVERLAY_PIXEL_VALUE;
            }
        }

        // Only an empty result records error 65535 in the CardError in place of rasterizing.
        if (newImage != null && newImage.length > 0) {

            // Same panel rule as color: eO2 for half_ymckoko or third_ymckok ribbons in any case,
            // eO otherwise.
            PanelTypes panelType = PanelTypes.eO;
            String ribbon = jobVariables.jobSettings.get("media_info.ribbon.description");
            if (ribbon.toLowerCase().contains("half_ymckoko") || ribbon.toLowerCase().contains("third_ymckok")) {
                panelType = PanelTypes.eO2;
            }

            boolean ok = Raster.rasterizeO(cardSide, jobVariables.jobImageData, newImage, numberOfThreads, false, panelType);

            if (!ok) {
                throw new ZebraCardException(65535, String.format("%s side - overlay image processing error.", cardSide.name()));
            }
        } else {
            zebraCardErrorEv.ERRSET_DESC(65535, "Error converting overlay image");
        }
    }

    /**
     * This method resets the user scale biases.
     */
    public void resetUserScaleBiases() {
        // Delegates to Raster, which holds the values that setUserScaleBias stores.
        Raster.resetUserScaleBiases();
    }

    /**
     * This method connects the ImageRaster class to the ZebraCardGraphics library.
     *
     * @param graphics - The ZebraCardGraphics object that will be loaded into the ImageRaster object.
     */
    public void setGraphics(ZebraGraphicsI graphics) {
        this.graphics = graphics;
    }

    /**
     * This method sets the user scale and bias for the passed in panel type. Adjustments for
     * monochrome panel types are doubled.
     *
     * @param panelType   - The PanelType being used.
     * @param userBias    - The User's bias.
     * @param userScaling - The User's scaling, in thousandths.
     */
    public void setUserScaleBias(PanelTypes panelType, double userBias, double userScaling) {
        // Scaling in thousandths becomes a fraction, so 25 gives 0.025.
        double inkScale = userScaling / 1000.0;
        // The bias becomes a factor around 1; for example, 50 gives about 1.05, since 0.001f is a
        // float and not exactly 0.001.
        double inkBias = 0.001f * userBias + 1.0;

        // For the thirteen mono panel types listed, each nonzero adjustment counts double: scaling
        // 25 gives 0.05, and a bias factor of 1.05 becomes 1.1. Zero values leave the scale at 0
        // and the bias at 1.0.
        if ((panelType == PanelTypes.eKdiff) ||
                (panelType == PanelTypes.eKhalf) ||
                (panelType == PanelTypes.eK) ||
                (panelType == PanelTypes.eKt) ||
                (panelType == PanelTypes.eKdiffm) ||
                (panelType == PanelTypes.eKhalfm) ||
                (panelType == PanelTypes.eKm) ||
                (panelType == PanelTypes.eKtm) ||
                (panelType == PanelTypes.eKd) ||
                (panelType == PanelTypes.eKauto) ||
                (panelType == PanelTypes.eKautom) ||
                (panelType == PanelTypes.eKtw) ||
                (panelType == PanelTypes.eKwr)) {

            if (userScaling != 0)
                inkScale *= 2;
            if (userBias != 0)
                inkBias = ((inkBias - 1) * 2) + 1;
        }

        // The two auto types are not set themselves: eKautom puts the same values on eKm, eKtm and
        // eKpm, and eKauto puts them on eK, eKt and eKp.
        if (panelType == PanelTypes.eKautom) {
            Raster.setUserScaleBias(PanelTypes.eKm.getValue(), inkBias, inkScale);
            Raster.setUserScaleBias(PanelTypes.eKtm.getValue(), inkBias, inkScale);
            Raster.setUserScaleBias(PanelTypes.eKpm.getValue(), inkBias, inkScale);
        } else if (panelType == PanelTypes.eKauto) {
            Raster.setUserScaleBias(PanelTypes.eK.getValue(), inkBias, inkScale);
            Raster.setUserScaleBias(PanelTypes.eKt.getValue(), inkBias, inkScale);
            Raster.setUserScaleBias(PanelTypes.eKp.getValue(), inkBias, inkScale);
        } else {
            // Raster takes the bias before the scale, the reverse of this method's parameter
            // order.
            Raster.setUserScaleBias(panelType.getValue(), inkBias, inkScale);
        }
    }

    /**
     * Holds getPanelType's two results; mono fills in starting values before the call and reads
     * both afterwards.
     */
    protected class PanelInfo {
        PanelTypes panelType;
        boolean useAdjPrevMethod;
    }
}
