/*
 * Pairs a source stream with its printer file metadata, passing each byte read straight to the
 * source and returning the metadata as given.
 */
package com.zebra.sdk.util.fileConversion.internal;

import com.zebra.sdk.util.internal.PrinterFileMetadata;

import java.io.IOException;
import java.io.InputStream;

/**
 * The Sdk stream provides a convenient way for consumer to get access to the
 * source stream and the file's metadata.
 */
public class SdkStream extends StreamDecoratorBase {

    /**
     * Both fields are package-private and set only by the constructor.
     */
    InputStream sourceStream;
    PrinterFileMetadata printerFileMetadata;

    public SdkStream(InputStream sourceStream, PrinterFileMetadata fileMetadata) {
        this.sourceStream = sourceStream;
        this.printerFileMetadata = fileMetadata;
    }

    @Override
    public PrinterFileMetadata getPrinterFileMetadata() {
        return printerFileMetadata;
    }

    @Override
    public int read() throws IOException {
        // Reads are passed straight through; no bytes are altered or skipped.
        return sourceStream.read();
    }
}
