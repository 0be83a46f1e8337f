/*
 * Firmware helpers for the update command. The printer's firmware version is its appl.name
 * setting. A firmware file names the version it installs on its first line, in the form appl.name
 * reports (for example V1.2.3 or V77.19.15Z); a file without such a line gives "".
 */
package com.zebra.sdk.printer.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.FirmwareUpdateHandler;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

public class FirmwareUtil {
	private static final Pattern VERSION = Pattern.compile("V\\d+(\\.\\d+)+[A-Za-z]*");
	private static final long DEFAULT_TIMEOUT = 180000;
	private static final int CHUNK_SIZE = 4096;

	public static String getFWVersionFromPrinterConnection(Connection connection) throws ConnectionException {
		return SGD.GET("appl.name", connection);
	}

	public static String extractFirmwareVersion(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n' && line.length() < 64) {
			line.append((char) c);
		}
		String s = line.toString().trim();
		return VERSION.matcher(s).matches() ? s : "";
	}

	public static boolean firmwareVersionsMatch(String printerVersion, String fileVersion) {
		return printerVersion != null && printerVersion.equals(fileVersion);
	}

	/**
	 * Sends the firmware file to the printer, reporting progress, then waits (up to timeout ms, 0
	 * meaning 3 minutes) for the restarted printer to answer again and checks that it reports the
	 * file's version.
	 */
	public static void updateFirmware(ZebraPrinterLinkOs printer, String firmwarePath, long timeout, FirmwareUpdateHandler handler)
			throws ConnectionException, IOException, TimeoutException {
		long limit = timeout > 0 ? timeout : DEFAULT_TIMEOUT;
		byte[] firmware = Files.readAllBytes(Paths.get(firmwarePath));
		String newVersion = extractFirmwareVersion(new ByteArrayInputStream(firmware));

		Connection connection = printer.getConnection();
		int written = 0;
		while (written < firmware.length) {
			int n = Math.min(CHUNK_SIZE, firmware.length - written);
			connection.write(firmware, written, n);
			written += n;
			handler.progressUpdate((int) (written * 100L / firmware.length), written);
		}
		connection.close();
		handler.firmwareDownloadComplete();

		String version = waitForPrinter(connection, limit);
		if (!newVersion.isEmpty() && !firmwareVersionsMatch(version, newVersion)) {
			throw new ConnectionException("Printer reports firmware " + version + " after the update, expected " + newVersion);
		}
		ZebraPrinterLinkOs onlinePrinter;
		try {
			onlinePrinter = ZebraPrinterFactory.createLinkOsPrinter(ZebraPrinterFactory.getInstance(connection));
		} catch (Exception e) {
			throw new ConnectionException(e.getMessage(), e);
		}
		handler.printerOnline(onlinePrinter, connection.toString());
	}

	private static String waitForPrinter(Connection connection, long limit) throws TimeoutException {
		long start = System.currentTimeMillis();
		while (true) {
			try {
				Thread.sleep(1000);
				connection.open();
				String version = getFWVersionFromPrinterConnection(connection);
				if (!version.isEmpty()) {
					return version;
				}
				connection.close();
			} catch (ConnectionException e) {
				try {
					connection.close();
				} catch (ConnectionException ignored) {
				}
			} catch (InterruptedException e) {
				throw new TimeoutException("Interrupted while waiting for the printer");
			}
			if (System.currentTimeMillis() - start > limit) {
				throw new TimeoutException("Timed out waiting for the printer to come back online");
			}
		}
	}
}
