/* An input stream over a printer file that also gives the file's metadata. */
package com.zebra.sdk.util.fileConversion.internal;

import com.zebra.sdk.util.internal.PrinterFileMetadata;

import java.io.InputStream;

public abstract class StreamDecoratorBase extends InputStream {

	public abstract PrinterFileMetadata getPrinterFileMetadata();
}
