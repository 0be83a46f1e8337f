/*
 * One-call printer operations on a connection string: each call builds and opens the connection,
 * does its work and closes the connection again.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionBuilder;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.TcpConnection;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.graphics.ZebraImageI;
import com.zebra.sdk.graphics.internal.DitheredImageProvider;
import com.zebra.sdk.graphics.internal.ZebraImageInternal;
import com.zebra.sdk.printer.internal.FirmwareUpdateHandlerVerboseDecorator;
import com.zebra.sdk.printer.internal.FirmwareUtil;
import com.zebra.sdk.printer.internal.PrinterConnectionOutputStream;
import com.zebra.sdk.util.internal.FileWrapper;
import com.zebra.sdk.util.internal.JacksonObjectMapperFactory;
import com.zebra.sdk.util.internal.PrinterFileDescriptor;
import com.zebra.sdk.util.internal.PrinterFileMetadata;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class PrinterUtil {

	/** The settings read for the odometer status, in the order printed. */
	private static final String[] ODOMETER_SETTINGS = { "odometer.total_label_count", "odometer.total_print_length",
			"odometer.headnew", "odometer.headclean", "odometer.media_marker_count1", "odometer.media_marker_count2" };

	/** The port settings read for the port status, with the name each is printed under. */
	private static final String[][] PORT_SETTINGS = { { "raw", "ip.port" }, { "alternate", "ip.port_alternate" }, { "json_config", "ip.port_json_config" } };

	private static Connection open(String connectionString) throws ConnectionException {
		Connection connection = ConnectionBuilder.build(connectionString);
		connection.open();
		return connection;
	}

	private static void close(Connection connection) {
		try {
			connection.close();
		} catch (ConnectionException e) {
		}
	}

	private static void send(String connectionString, byte[] data) throws ConnectionException {
		Connection connection = open(connectionString);
		try {
			connection.write(data);
		} finally {
			close(connection);
		}
	}

	public static void sendContents(String connectionString, String data, String encoding) throws ConnectionException, UnsupportedEncodingException {
		send(connectionString, data.getBytes(encoding));
	}

	/** Sends the stream's text, read and sent in the given encoding. */
	public static void sendContents(String connectionString, InputStream data, String encoding) throws ConnectionException, IOException {
		try {
			sendContents(connectionString, IOUtils.toString(data, encoding), encoding);
		} finally {
			data.close();
		}
	}

	/**
	 * Reads the printer's host status (~HS), three lines of comma separated flags:
	 * line 1 field 1 paper out, field 2 paused, field 4 formats in the receive buffer, field 10 under
	 * and field 11 over temperature (counting from 0); line 2 field 2 head open, field 3 ribbon out,
	 * field 8 labels remaining in the batch.
	 */
	private static String[][] hostStatus(String connectionString) throws ConnectionException {
		Connection connection = open(connectionString);
		try {
			String answer = new String(connection.sendAndWaitForResponse("~HS".getBytes(), connection.getMaxTimeoutForRead(), connection.getTimeToWaitForMoreData(), null));
			String[] lines = answer.replaceAll("[\\x02\\x03\\r]", "").trim().split("\n");
			if (lines.length < 2) {
				throw new ConnectionException("Malformed host status from printer: " + answer);
			}
			return new String[][] { lines[0].trim().split(","), lines[1].trim().split(",") };
		} finally {
			close(connection);
		}
	}

	/** The conditions that keep a printer from printing, in the order reported. */
	private static final String[] CONDITIONS = { "Paper out", "Paused", "Head open", "Ribbon out", "Head too cold", "Head too hot" };

	/** Whether each of CONDITIONS is set in the host status. */
	private static boolean[] conditions(String[][] status) {
		String[] flags = { status[0][1], status[0][2], status[1][2], status[1][3], status[0][10], status[0][11] };
		boolean[] set = new boolean[flags.length];
		for (int i = 0; i < flags.length; i++) {
			set[i] = flags[i].trim().equals("1");
		}
		return set;
	}

	private static List<String> notReadyReasons(boolean[] conditions) {
		List<String> reasons = new ArrayList<String>();
		for (int i = 0; i < CONDITIONS.length; i++) {
			if (conditions[i]) {
				reasons.add(CONDITIONS[i]);
			}
		}
		return reasons;
	}

	public static String quickStatus(String connectionString) throws ConnectionException {
		List<String> reasons = notReadyReasons(conditions(hostStatus(connectionString)));
		return reasons.isEmpty() ? "Ready To Print" : "Not Ready To Print: " + String.join(", ", reasons);
	}

	public static List<String> getPrinterStatus(String connectionString) throws ConnectionException {
		String[][] status = hostStatus(connectionString);
		boolean[] conditions = conditions(status);
		List<String> lines = new ArrayList<String>();
		lines.add("Ready to print: " + notReadyReasons(conditions).isEmpty());
		for (int i = 0; i < CONDITIONS.length; i++) {
			lines.add(CONDITIONS[i] + ": " + conditions[i]);
		}
		lines.add("Formats in receive buffer: " + Integer.parseInt(status[0][4].trim()));
		lines.add("Labels remaining in batch: " + Integer.parseInt(status[1][8].trim()));
		return lines;
	}

	public static List<String> getOdometerStatus(String connectionString) throws ConnectionException {
		Connection connection = open(connectionString);
		try {
			List<String> lines = new ArrayList<String>();
			for (String setting : ODOMETER_SETTINGS) {
				lines.add(setting + " : " + SGD.GET(setting, connection));
			}
			return lines;
		} finally {
			close(connection);
		}
	}

	/**
	 * Reads the printer's port settings. Over TCP each port is tried on the printer's address and
	 * reported OPEN or CLOSED; over other connections its state is UNKNOWN.
	 */
	public static List<TcpPortStatus> getPortStatus(String connectionString) throws ConnectionException {
		Connection connection = open(connectionString);
		try {
			List<TcpPortStatus> ports = new ArrayList<TcpPortStatus>();
			for (String[] port : PORT_SETTINGS) {
				String number = SGD.GET(port[1], connection);
				String status = "UNKNOWN";
				if (connection instanceof TcpConnection && number.matches("\\d+")) {
					status = isOpen(((TcpConnection) connection).getAddress(), Integer.parseInt(number)) ? "OPEN" : "CLOSED";
				}
				ports.add(new TcpPortStatus(port[0], number, status));
			}
			return ports;
		} finally {
			close(connection);
		}
	}

	private static boolean isOpen(String address, int port) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address, port), 1000);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static void doSetting(String connectionString, String setting, String value) throws ConnectionException {
		Connection connection = open(connectionString);
		try {
			SGD.DO(setting, value, connection);
		} finally {
			close(connection);
		}
	}

	public static void resetPrinter(String connectionString) throws ConnectionException {
		doSetting(connectionString, "device.reset", "");
	}

	/** Resets the printer's network interfaces (~WR). */
	public static void resetNetwork(String connectionString) throws ConnectionException {
		send(connectionString, "~WR".getBytes());
	}

	/** Restores the printer's factory settings (^JUF). */
	public static void restorePrinterDefaults(String connectionString) throws ConnectionException {
		send(connectionString, "^XA^JUF^XZ".getBytes());
	}

	/** Restores the printer's network factory settings (^JUN). */
	public static void restoreNetworkDefaults(String connectionString) throws ConnectionException {
		send(connectionString, "^XA^JUN^XZ".getBytes());
	}

	/** Sets rtc.date and/or rtc.time from "MM-dd-yyyy HH:mm:ss", "MM-dd-yyyy" or "HH:mm:ss". */
	public static void setClock(String connectionString, String dateTime) throws ConnectionException {
		String date = null;
		String time = null;
		for (String part : dateTime.trim().split("\\s+")) {
			if (part.matches("\\d{1,2}-\\d{1,2}-\\d{4}")) {
				date = part;
			} else if (part.matches("\\d{1,2}:\\d{1,2}(:\\d{1,2})?")) {
				time = part;
			} else {
				throw new IllegalArgumentException("Invalid date/time: " + dateTime);
			}
		}
		Connection connection = open(connectionString);
		try {
			if (date != null) {
				SGD.SET("rtc.date", date, connection);
			}
			if (time != null) {
				SGD.SET("rtc.time", time, connection);
			}
		} finally {
			close(connection);
		}
	}

	/** Prints the configuration label: ~WC in ZPL, the device.print_config setting otherwise. */
	public static void printConfigLabel(String connectionString) throws ConnectionException, ZebraPrinterLanguageUnknownException {
		Connection connection = open(connectionString);
		try {
			if (ZebraPrinterFactory.getInstance(connection).getPrinterControlLanguage() == PrinterLanguage.ZPL) {
				connection.write("~WC".getBytes());
			} else {
				SGD.SET("device.print_config", "", connection);
			}
		} finally {
			close(connection);
		}
	}

	/** Prints the network configuration label (~WL); Link-OS printers only. */
	public static void printNetworkConfigLabel(String connectionString) throws ConnectionException, ZebraPrinterLanguageUnknownException, NotALinkOsPrinterException {
		Connection connection = open(connectionString);
		try {
			if (ZebraPrinterFactory.createLinkOsPrinter(ZebraPrinterFactory.getInstance(connection)) == null) {
				throw new NotALinkOsPrinterException();
			}
			connection.write("~WL".getBytes());
		} finally {
			close(connection);
		}
	}

	/** Prints a label listing the files on all of the printer's drives (^WD). */
	public static void printDirectoryLabel(String connectionString) throws ConnectionException, ZebraPrinterLanguageUnknownException {
		Connection connection = open(connectionString);
		try {
			ZebraPrinterFactory.getInstance(connection);
			connection.write("^XA^WD*:*.*^XZ".getBytes());
		} finally {
			close(connection);
		}
	}

	/** Turns a file name pattern such as E:*.ZPL or *:*.* into a regular expression, ignoring case. */
	private static String globToRegex(String pattern) {
		StringBuilder regex = new StringBuilder("(?i)");
		for (char c : pattern.toCharArray()) {
			regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		return regex.toString();
	}

	/**
	 * Lists the printer's files matching the pattern. The printer answers the file.dir action with
	 * its directory, a line "* E:NAME.EXT size" for each file.
	 */
	public static String[] listFiles(String connectionString, String filter) throws ConnectionException {
		Connection connection = open(connectionString);
		try {
			return listFiles(connection, filter);
		} finally {
			close(connection);
		}
	}

	private static String[] listFiles(Connection connection, String filter) throws ConnectionException {
		String regex = globToRegex(filter.contains(":") ? filter : "*:" + filter);
		List<String> files = new ArrayList<String>();
		for (String line : SGD.DO("file.dir", "", connection).split("\\r?\\n")) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length >= 2 && parts[0].equals("*") && parts[1].matches(regex)) {
				files.add(parts[1]);
			}
		}
		return files.toArray(new String[0]);
	}

	/**
	 * Stores a local file on the printer under the remote name (on drive E: when the name has no
	 * drive; without a remote name, the first 16 letters of the local file's name and the first 3 of
	 * its extension). The file goes in a CISDF download: the header from
	 * FileWrapper.createCisdfHeader, followed by the bytes.
	 */
	public static void storeFile(String connectionString, String filePath, String remoteName) throws ConnectionException, IOException {
		File file = new File(filePath);
		String name = remoteName;
		if (name == null) {
			String local = file.getName();
			int dot = local.lastIndexOf('.');
			if (dot < 0) {
				dot = local.length();
			}
			name = local.substring(0, Math.min(16, dot)) + local.substring(dot, Math.min(dot + 4, local.length()));
		}
		name = name.toUpperCase();
		if (!name.contains(":")) {
			name = "E:" + name;
		}
		Connection connection = open(connectionString);
		try {
			storeFile(connection, name, Files.readAllBytes(file.toPath()));
		} finally {
			close(connection);
		}
	}

	private static void storeFile(Connection connection, String name, byte[] contents) throws ConnectionException, IOException {
		connection.write(FileWrapper.createCisdfHeader(new PrinterFileDescriptor(new ByteArrayInputStream(contents), name, new PrinterFileMetadata(new ByteArrayInputStream(contents)))).getBytes());
		connection.write(contents);
	}

	/** Reads a file's bytes from the printer (the file.type action answers with them). */
	public static byte[] getObjectFromPrinter(String connectionString, String filePath) throws ConnectionException, ZebraIllegalArgumentException {
		Connection connection = open(connectionString);
		try {
			if (listFiles(connection, filePath).length != 1) {
				throw new ZebraIllegalArgumentException("File " + filePath + " not found on the printer");
			}
			return readFile(connection, filePath);
		} finally {
			close(connection);
		}
	}

	/** Deletes the printer's files matching the pattern (^ID). */
	public static void deleteFile(String connectionString, String filePath) throws ConnectionException {
		send(connectionString, deleteRequest(filePath));
	}

	private static byte[] deleteRequest(String filePath) {
		return ("^XA^ID" + filePath + "^FS^XZ").getBytes();
	}

	/** Deletes the printer's files matching the pattern and returns the names it deleted. */
	public static String[] deleteFileReportDeleted(String connectionString, String filePath) throws ConnectionException {
		Connection connection = open(connectionString);
		try {
			String[] files = listFiles(connection, filePath);
			connection.write(deleteRequest(filePath));
			return files;
		} finally {
			close(connection);
		}
	}

	/*
	 * A backup or a profile is a zip archive: settings.json, a JSON object of every setting's name and
	 * value (read with getvar "allcv", which the printer answers with a line "name : value" a
	 * setting); files/NAME.EXT, each file stored on the printer's drive E:; and in a profile
	 * firmware.zpl, the firmware image the printer keeps as Z:FIRMWARE.ZPL, when it keeps one.
	 */
	private static final String SETTINGS_ENTRY = "settings.json";
	private static final String FILES_ENTRY = "files/";
	private static final String FIRMWARE_ENTRY = "firmware.zpl";
	private static final String FIRMWARE_FILE = "Z:FIRMWARE.ZPL";

	public static void createBackup(String connectionString, String filePath) throws ConnectionException, IOException {
		writeArchive(connectionString, filePath, false);
	}

	public static void createProfile(String connectionString, String filePath) throws ConnectionException, IOException {
		writeArchive(connectionString, filePath, true);
	}

	/** Loads a backup: deletes the printer's stored files (E:), then sets the settings and stores the files. */
	public static void loadBackup(String connectionString, String filePath, boolean verbose)
			throws ConnectionException, IOException, TimeoutException, NotALinkOsPrinterException {
		loadArchive(connectionString, filePath, "E:*.*", verbose);
	}

	/**
	 * Loads a profile: deletes the files the option names (ALL every file, CLONEABLE the stored files
	 * on E:, NONE none), sets the settings, stores the files and, when the profile's firmware version
	 * is not the printer's, updates the firmware.
	 */
	public static void loadProfile(String connectionString, String filePath, FileDeletionOption deletionOption, boolean verbose)
			throws ConnectionException, IOException, TimeoutException, NotALinkOsPrinterException {
		String pattern = deletionOption == FileDeletionOption.ALL ? "*:*.*" : deletionOption == FileDeletionOption.CLONEABLE ? "E:*.*" : null;
		loadArchive(connectionString, filePath, pattern, verbose);
	}

	private static void writeArchive(String connectionString, String filePath, boolean withFirmware) throws ConnectionException, IOException {
		Connection connection = open(connectionString);
		try {
			Map<String, String> settings = new TreeMap<String, String>();
			for (String line : SGD.GET("allcv", connection).split("\\r?\\n")) {
				int separator = line.indexOf(" : ");
				if (separator > 0) {
					settings.put(line.substring(0, separator).trim(), line.substring(separator + 3));
				}
			}
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(filePath));
			try {
				zip.putNextEntry(new ZipEntry(SETTINGS_ENTRY));
				zip.write(JacksonObjectMapperFactory.getInstance().writeValueAsBytes(settings));
				for (String file : listFiles(connection, "E:*.*")) {
					zip.putNextEntry(new ZipEntry(FILES_ENTRY + file.substring(2)));
					zip.write(readFile(connection, file));
				}
				if (withFirmware && listFiles(connection, FIRMWARE_FILE).length == 1) {
					zip.putNextEntry(new ZipEntry(FIRMWARE_ENTRY));
					zip.write(readFile(connection, FIRMWARE_FILE));
				}
			} finally {
				zip.close();
			}
		} finally {
			close(connection);
		}
	}

	private static byte[] readFile(Connection connection, String name) throws ConnectionException {
		String command = "! U1 do \"file.type\" \"" + name + "\"\r\n";
		return connection.sendAndWaitForResponse(command.getBytes(), connection.getMaxTimeoutForRead(), connection.getTimeToWaitForMoreData(), null);
	}

	private static void loadArchive(String connectionString, String filePath, String deletePattern, boolean verbose)
			throws ConnectionException, IOException, TimeoutException, NotALinkOsPrinterException {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		ZipInputStream zip = new ZipInputStream(new FileInputStream(filePath));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				entries.put(entry.getName(), IOUtils.toByteArray(zip));
			}
		} finally {
			zip.close();
		}
		Map<?, ?> settings = JacksonObjectMapperFactory.getInstance().readValue(entries.get(SETTINGS_ENTRY), Map.class);

		Connection connection = open(connectionString);
		try {
			if (deletePattern != null) {
				if (verbose) {
					System.out.println("Deleting " + deletePattern);
				}
				connection.write(deleteRequest(deletePattern));
			}
			for (Map.Entry<?, ?> setting : settings.entrySet()) {
				SGD.SET(String.valueOf(setting.getKey()), String.valueOf(setting.getValue()), connection);
			}
			for (Map.Entry<String, byte[]> file : entries.entrySet()) {
				if (file.getKey().startsWith(FILES_ENTRY)) {
					String name = "E:" + file.getKey().substring(FILES_ENTRY.length());
					if (verbose) {
						System.out.println("Storing " + name);
					}
					storeFile(connection, name, file.getValue());
				}
			}
			byte[] firmware = entries.get(FIRMWARE_ENTRY);
			if (firmware != null && !FirmwareUtil.firmwareVersionsMatch(FirmwareUtil.getFWVersionFromPrinterConnection(connection),
					FirmwareUtil.extractFirmwareVersion(new ByteArrayInputStream(firmware)))) {
				ZebraPrinterLinkOs printer = ZebraPrinterFactory.getLinkOsPrinter(connection);
				if (printer == null) {
					throw new NotALinkOsPrinterException();
				}
				File firmwareFile = File.createTempFile("firmware", ".zpl");
				try {
					Files.write(firmwareFile.toPath(), firmware);
					printer.updateFirmwareUnconditionally(firmwareFile.getPath(), 0, new FirmwareUpdateHandlerVerboseDecorator(verbose, connectionString, filePath, NO_HANDLER));
				} finally {
					firmwareFile.delete();
				}
			}
		} finally {
			close(connection);
		}
	}

	private static final FirmwareUpdateHandler NO_HANDLER = new FirmwareUpdateHandler() {
		public void progressUpdate(int percentComplete, int bytesWritten) {
		}

		public void firmwareDownloadComplete() {
		}

		public void printerOnline(ZebraPrinterLinkOs printer, String connectionString) {
		}
	};

	/**
	 * Converts the image for storage on a printer under the remote name, scaled first when width
	 * and height are both above 0. A name ending in .PNG gives a dithered 1-bit PNG: to a printer
	 * it goes in a ~DY download (format P, extension P) under the name without its extension,
	 * anywhere else it is the PNG file itself. Any other name gives a GRF, written as the ~DG
	 * download "~DGname,total bytes,bytes per row," and the packed rows in hex (a GRF file).
	 */
	public static void convertGraphic(String remoteFilePath, ZebraImageI image, int width, int height, OutputStream out) throws IOException {
		ZebraImageInternal zebraImage = (ZebraImageInternal) image;
		zebraImage.scaleImage(width, height);
		ByteArrayOutputStream converted = new ByteArrayOutputStream();
		if (remoteFilePath.toUpperCase().endsWith(".PNG")) {
			zebraImage.writeDitheredPng(converted);
			if (out instanceof PrinterConnectionOutputStream) {
				String name = remoteFilePath.substring(0, remoteFilePath.length() - 4);
				out.write(String.format("~DY%s,P,P,%d,,", name, converted.size()).getBytes());
			}
			converted.writeTo(out);
		} else {
			DitheredImageProvider.getDitheredImage(zebraImage, converted);
			StringBuilder grf = new StringBuilder(String.format("~DG%s,%d,%d,", remoteFilePath, converted.size(), (zebraImage.getWidth() + 7) / 8));
			for (byte b : converted.toByteArray()) {
				grf.append(String.format("%02X", b & 0xff));
			}
			out.write(grf.toString().getBytes());
		}
		out.flush();
	}

	/**
	 * Reads a file's bytes from the printer's FTP server on the printer's network address. The FTP
	 * port is the one the printer reports in its ip.ftp.port setting, or 21 when it reports none.
	 * The printer's FTP server checks the password only; the user name sent is "admin".
	 */
	public static byte[] getObjectFromPrinterViaFtp(String connectionString, String filePath, String ftpPassword) throws ConnectionException, ZebraIllegalArgumentException {
		Connection connection = open(connectionString);
		String address;
		String ftpPort;
		try {
			if (!(connection instanceof TcpConnection)) {
				throw new ConnectionException("FTP retrieval needs a network connection to the printer");
			}
			address = ((TcpConnection) connection).getAddress();
			ftpPort = SGD.GET("ip.ftp.port", connection);
		} finally {
			close(connection);
		}
		FTPClient ftp = new FTPClient();
		try {
			ftp.connect(address, ftpPort.matches("\\d+") ? Integer.parseInt(ftpPort) : FTP.DEFAULT_PORT);
			if (!ftp.login("admin", ftpPassword)) {
				throw new ConnectionException("FTP login to " + address + " failed: " + ftp.getReplyString().trim());
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			ByteArrayOutputStream contents = new ByteArrayOutputStream();
			if (!ftp.retrieveFile(filePath, contents)) {
				throw new ZebraIllegalArgumentException("File " + filePath + " not found on the printer: " + ftp.getReplyString().trim());
			}
			ftp.logout();
			return contents.toByteArray();
		} catch (IOException e) {
			throw new ConnectionException("FTP transfer from " + address + " failed: " + e.getMessage(), e);
		} finally {
			try {
				ftp.disconnect();
			} catch (IOException e) {
			}
		}
	}
}
