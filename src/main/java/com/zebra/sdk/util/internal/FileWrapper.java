/*
 * Wraps files for download to a printer. createCisdfHeader gives the CISDF download header: the
 * lines "! CISDFCRC16", the CRC ("0000", unchecked), the name, the size in 8 hex digits and the
 * checksum ("0000"); the file's bytes follow it.
 */
package com.zebra.sdk.util.internal;

public class FileWrapper {

	public static String createCisdfHeader(PrinterFileDescriptor file) {
		return String.format("! CISDFCRC16\r\n0000\r\n%s\r\n%08X\r\n0000\r\n", file.getName(), file.getMetadata().getFileSize());
	}
}
