/*
 * Wraps an input stream for preview rendering, and for GRF and PNG input drops the first four
 * bytes before any read. All later reads pass straight through to the wrapped stream.
 */
package com.zebra.sdk.util.fileConversion.internal;

import java.io.IOException;
import java.io.InputStream;

/**
 * The previewable stream is an input stream that is responsible for converting printing data into data
 * that is able to be rendered.  Some data that can be printed (e.g.  PNG and GRF) has specific header
 * bytes that must be handled for the preview to work correctly.
 */
public class PreviewableStream extends InputStream {

    private InputStream sourceStream;

    public PreviewableStream(InputStream startingStream, PrinterFileType fileType) throws IOException {
        sourceStream = startingStream;

        if (fileType == PrinterFileType.PRINTER_GRF || fileType == PrinterFileType.PRINTER_PNG) {
            // Runs in the constructor, so the header is gone before the first read; startingStream
            // is the same object later read through sourceStream.
            throwAwayZebraSpecificHeader(startingStream);
        }
    }

    private void throwAwayZebraSpecificHeader(InputStream startingStream) throws IOException {
        // Each call discards one byte and its result is ignored; on a shorter stream the extra
        // calls just return -1.
        startingStream.read();
        startingStream.read();
        startingStream.read();
        startingStream.read();
    }

    @Override
    public int read() throws IOException {
        // Only the single-byte read is overridden, so bulk reads inherited from InputStream call
        // this once per byte.
        return sourceStream.read();
    }
}
