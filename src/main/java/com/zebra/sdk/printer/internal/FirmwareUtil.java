/* Reads the printer's firmware version (SGD appl.name) and the version named in a firmware file's first line. */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.io.IOException;
import java.io.InputStream;

public class FirmwareUtil {
	private static final String FILE_HEADER = "!FW ";

	public static String getFWVersionFromPrinterConnection(Connection connection) throws ConnectionException {
		byte[] reply = connection.sendAndWaitForResponse("! U1 getvar \"appl.name\"\r\n".getBytes(), 5000, 500, "\"");
		return new String(reply).replace("\"", "").trim();
	}

	/** A firmware file starts with a line "!FW <version>"; any other file gives "". */
	public static String extractFirmwareVersion(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n' && line.length() < 256) {
			line.append((char) c);
		}
		String s = line.toString().trim();
		return s.startsWith(FILE_HEADER) ? s.substring(FILE_HEADER.length()).trim() : "";
	}

	public static boolean firmwareVersionsMatch(String printerVersion, String fileVersion) {
		return printerVersion != null && printerVersion.equals(fileVersion);
	}
}
