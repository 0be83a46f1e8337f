/*
 * Implements the "update" command, which flashes firmware from a local file onto a printer. It
 * reads the firmware version from the printer and the version from the file. Unless --force is
 * given, it skips the update when `FirmwareUtil` reports that the versions match. Otherwise it
 * requires a Link-OS printer and calls `updateFirmwareUnconditionally` through a verbose progress
 * decorator. An inner handler records download completion and swaps in the connection reported
 * when the printer comes back online. The `finally` block closes whatever connection the field
 * holds at exit.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionBuilder;
import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.FirmwareUpdateHandler;
import com.zebra.sdk.printer.NotALinkOsPrinterException;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.printer.internal.FirmwareUpdateHandlerVerboseDecorator;
import com.zebra.sdk.printer.internal.FirmwareUtil;
import com.zebra.sdk.util.internal.Range;

import java.io.FileInputStream;
import java.io.InputStream;

public class FirmwareUpdateCommand extends Command {
	private static final int CONNECTION_ARG_INDEX = 0;
	private static final int FIRMWARE_FILE_INDEX = 1;

	private static final Option TIMEOUT_OPTION = new Option("t", "timeout", "Timeout for the firmware to download, defaults to 180,000 (3 mins)").addArg("mills", true);
	public static final Option FORCE_OPTION = new Option("f", "force", "Update firmware even if the printer is up to date");

	/**
	 * Set only by the inner handler's `firmwareDownloadComplete` callback; it is read in the error
	 * path to decide whether a line break is needed.
	 */
	private boolean firmwareDownloadComplete;
	/**
	 * Kept as a field, not a local, because the anonymous handler's `printerOnline` callback
	 * replaces it with the printer's new connection.
	 */
	private Connection connection;

	public FirmwareUpdateCommand() {
		firmwareDownloadComplete = false;
		connection = null;

		options.add(TIMEOUT_OPTION);
		options.add(FORCE_OPTION);
		options.add(ZebraCommandConstants.DRIVER_OPTION);
		options.add(ZebraCommandConstants.TCP_OPTION);
		groups.add(ZebraCommandConstants.TCP_USB_GROUP);
	}

	@Override
	public String getCommandName() {
		return "update";
	}

	@Override
	public String getDescription() {
		return "Updates the firmware on the printer";
	}

	@Override
	public String getExamples() {
		String tcpUpdatePrinter = String.format("\t%s %s 1.2.3.4 /path/to/firmware.zpl%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
		String driverUpdatePrinter = String.format("\t%s %s \"ZDesigner QLn320\" /path/to/firmware.zpl --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.DRIVER_OPTION.getLongName());
		String tcpTimeOutUpdatePrinter = String.format("\t%s %s 1.2.3.4:6101 /path/to/firmware.zpl --%s 600000%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), TIMEOUT_OPTION.getLongName());
		String usbDirectUpdatePrinter = String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" /path/to/firmware.zpl%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
		
		return "Update the firmware on printer at 1.2.3.4\n" + 
				tcpUpdatePrinter + 
				"Update the firmware via ZDesigner Driver\n" + 
				driverUpdatePrinter + 
				"update the firmware via port 6101 and set the timeout to 10 mins\n" + 
				tcpTimeOutUpdatePrinter + 
				"Update the firmware via Driverless USB\n" + 
				usbDirectUpdatePrinter;
	}

	@Override
	protected Range getExpectedArgRange() {
		return ZebraCommandConstants.TWO_ARG_RANGE;
	}

	@Override
	public String getHelpMessage() {
		String properUsage = String.format("usage: %s %s <printer> <firmwareFile> [<options>]%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
		return super.getDefaultHelpWithCustomUsage(properUsage);
	}

	@Override
	public void run(ParsedArguments parsedArguments) throws Exception {
		// When --timeout is absent, 0 is passed on; how 0 is handled is left to
		// `updateFirmwareUnconditionally`.
		long timeoutMillis = parsedArguments.containsOption(TIMEOUT_OPTION) ? Long.parseLong(parsedArguments.getOptionArgument(TIMEOUT_OPTION)) : 0;

		// The first positional argument is turned into a connection string together with the
		// parsed options, before anything is opened.
		String printerConnectionStr = getConnectionFromArgs(parsedArguments, parsedArguments.getArg(CONNECTION_ARG_INDEX));
		String firmwarePath = parsedArguments.getArg(FIRMWARE_FILE_INDEX);

		verbosePrint("Starting firmware update, this may take a while.");
		connection = ConnectionBuilder.build(printerConnectionStr);
		connection.open();

		try {
			// The printer's version is read over the just-opened connection, before the firmware
			// file is touched.
			String printerFwVersion = FirmwareUtil.getFWVersionFromPrinterConnection(connection);
			InputStream firmwareInputStream = new FileInputStream(firmwarePath);
			// The stream is consumed only to extract the version string; it is closed right after,
			// even when that fails.
			String newFirmwareVersion;
			try {
				newFirmwareVersion = FirmwareUtil.extractFirmwareVersion(firmwareInputStream);
			} finally {
				firmwareInputStream.close();
			}

			firmwareInputStream = new FileInputStream(firmwarePath);

			boolean shouldUpgradeFirmware = true;
			if (!parsedArguments.containsOption(FORCE_OPTION)) {
				// Without --force, an update happens only when the two versions do not match; with
				// --force it always happens.
				shouldUpgradeFirmware = !FirmwareUtil.firmwareVersionsMatch(printerFwVersion, newFirmwareVersion);
			}

			firmwareInputStream.close();
			if (shouldUpgradeFirmware) {
				ZebraPrinter zebraPrinter = ZebraPrinterFactory.getInstance(connection);

				ZebraPrinterLinkOs linkOsPrinter = ZebraPrinterFactory.createLinkOsPrinter(zebraPrinter);

				// A printer that cannot be wrapped as Link-OS ends the command with
				// `NotALinkOsPrinterException` after closing the connection.
				if (linkOsPrinter == null) {
					connection.close();
					throw new NotALinkOsPrinterException();
				}

				try {
					try {
						FirmwareUpdateHandler fwuHandlerInternal = new FirmwareUpdateHandler() {

							@Override
							public void progressUpdate(int percentComplete, int bytesWritten) {
								//Do nothing here, using the decorator to provide progress updates.
							}

							@Override
							public void firmwareDownloadComplete() {
								firmwareDownloadComplete = true;
							}

							@Override
							public void printerOnline(ZebraPrinterLinkOs zebraLinkPrinter, String printerConnectionString) {
								connection = zebraLinkPrinter.getConnection();
							}

						};

						// An empty version from the file gives a generic message instead of the
						// "from X to Y" one.
						if (newFirmwareVersion.isEmpty()) {
							verboseFormatPrint("Updating printer firmware...%n");
						} else {
							verboseFormatPrint("Current printer firmware is %s, upgrading to %s...%n", printerFwVersion, newFirmwareVersion);
						}

						// The decorator reports progress when verbose and forwards callbacks to
						// `fwuHandlerInternal`, which is why `progressUpdate` there is empty.
						FirmwareUpdateHandler decorator = new FirmwareUpdateHandlerVerboseDecorator(isVerbose, printerConnectionStr, firmwarePath, fwuHandlerInternal);

						try {
							linkOsPrinter.updateFirmwareUnconditionally(firmwarePath, timeoutMillis, decorator);
						} catch (Exception e) {
							System.out.println("Error updating printer firmware.");
							System.out.println("Please check if your printer is online and try again.");
							throw e;
						}
					} catch (Exception e) {
						// Once the download is complete, no unfinished progress line is assumed,
						// so no extra line break is printed.
						if (!firmwareDownloadComplete) {
							//The progress report may have left its line unfinished.
							//Insert a line break so error messages appear more cleanly.
							verboseFormatPrint("%n");
						}
						throw e;
					}
				} catch (Throwable e) {
					// Closes whichever connection the field now references, which may be the one
					// supplied by `printerOnline`.
					connection.close();
					throw e;
				}
			} else {
				verboseFormatPrint("Printer is up to date with firmware version %s, not updating printer.%n", newFirmwareVersion);
				verboseFormatPrint("Send with -f option to send anyways. %n");
			}

			connection.close();
		} finally {
			// Runs on every exit path, including the up-to-date branch and any rethrown exception.
			connection.close();
		}
	}
}
