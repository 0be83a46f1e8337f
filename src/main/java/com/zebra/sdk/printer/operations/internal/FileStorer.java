/*
 * Stores a list of files on a printer over an open connection, each in a CISDF download (the
 * header from FileWrapper followed by the file's bytes). The list is read when execute runs. The
 * printer's language and Link-OS version are taken as given: the download is the same for each.
 */
package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.LinkOsInformation;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.util.internal.FileWrapper;
import com.zebra.sdk.util.internal.PrinterFileDescriptor;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.util.List;

public class FileStorer {
	private final List<PrinterFileDescriptor> files;
	private final Connection connection;

	public FileStorer(List<PrinterFileDescriptor> files, Connection connection, PrinterLanguage language, LinkOsInformation linkOsInformation) {
		this.files = files;
		this.connection = connection;
	}

	public void execute() throws ConnectionException, IOException {
		for (PrinterFileDescriptor file : files) {
			connection.write(FileWrapper.createCisdfHeader(file).getBytes());
			connection.write(IOUtils.toByteArray(file.getContents()));
		}
	}
}
