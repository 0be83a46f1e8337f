/* A file to store on a printer: its contents, the name on the printer and its metadata. */
package com.zebra.sdk.util.internal;

import java.io.InputStream;

public class PrinterFileDescriptor {
	private final InputStream contents;
	private final String name;
	private final PrinterFileMetadata metadata;

	public PrinterFileDescriptor(InputStream contents, String name, PrinterFileMetadata metadata) {
		this.contents = contents;
		this.name = name;
		this.metadata = metadata;
	}

	public InputStream getContents() {
		return contents;
	}

	public String getName() {
		return name;
	}

	public PrinterFileMetadata getMetadata() {
		return metadata;
	}
}
