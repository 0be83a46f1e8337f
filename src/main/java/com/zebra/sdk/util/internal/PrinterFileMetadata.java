/* What a printer file download needs to know of a file's contents: its size in bytes. */
package com.zebra.sdk.util.internal;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

public class PrinterFileMetadata {
	private final long fileSize;

	/** Reads the stream to its end to count its bytes. */
	public PrinterFileMetadata(InputStream contents) throws IOException {
		fileSize = IOUtils.consume(contents);
	}

	public long getFileSize() {
		return fileSize;
	}
}
