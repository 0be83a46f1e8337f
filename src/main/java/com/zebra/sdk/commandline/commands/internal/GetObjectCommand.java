/*
 * Implements the "get" command, which fetches a file stored on a printer and writes its bytes to a
 * local file (--save) or to standard output. Supplying an FTP password selects FTP retrieval;
 * otherwise the object is fetched over the printer connection. The output stream is closed only
 * when it is a file stream, so `System.out` stays open.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.PrinterUtil;
import com.zebra.sdk.util.internal.Range;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class GetObjectCommand extends Command {
	private static final int CONNECTION_ARG_INDEX = 0;
	private static final int FILE_PATH_INDEX = 1;
	/**
	 * The argument is the local path that the fetched bytes are written to; an existing file at
	 * that path is overwritten by `FileOutputStream`.
	 */
	private static final Option SAVE_OPTION = new Option("s", "save", "Save to local file").addArg("filePath", true);
	/**
	 * The presence of this option alone decides the transfer method; its argument is passed as the
	 * FTP password.
	 */
	private static final Option FTP_PASSWORD = new Option("p", "password", "FTP Password (if specified will only attempt FTP retrieval)").addArg("password", true);

	public GetObjectCommand() {
		options.add(SAVE_OPTION);
		options.add(FTP_PASSWORD);
		options.add(ZebraCommandConstants.DRIVER_OPTION);
		options.add(ZebraCommandConstants.TCP_OPTION);
		groups.add(ZebraCommandConstants.TCP_USB_GROUP);
	}

	@Override
	public String getCommandName() {
		return "get";
	}

	@Override
	public String getDescription() {
		return "Retrieves files from the printer.";
	}

	@Override
	public String getExamples() {
		String tcpGetObject = String.format("\t%s %s 1.2.3.4 E:FILE.ZPL%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
		String saveFileTcpGetObject = String.format("\t%s %s 1.2.3.4 E:FILE.ZPL --%s local.zpl%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), SAVE_OPTION.getLongName());
		String driverGetObject = String.format("\t%s %s \"ZDesigner QLn320\" E:FILE.ZPL --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.DRIVER_OPTION.getLongName());
		String port6101GetObject = String.format("\t%s %s 1.2.3.4:6101 E:FILE.ZPL%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
		String ftpGetObject = String.format("\t%s %s 1.2.3.4 E:FILE.ZPL --%s ftpPassword%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), FTP_PASSWORD.getLongName());
		String usbGetObject = String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" E:FILE.ZPL%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());

		return "Fetch a file on the printer and output contents to command line\n" + 
		tcpGetObject + 
		"Fetch a file on the printer and save to a local file\n" + 
		saveFileTcpGetObject + 
		"Fetch a file on the printer via ZDesigner Driver and output contents to command line\n" + 
		driverGetObject + 
		"Fetch a file on the printer via port 6101 and output contents to command line\n" + 
		port6101GetObject + 
		"Fetch a file on the printer via FTP and output contents to command line\n" + 
		ftpGetObject + "Fetch a file on the printer via Driverless USB and output contents to command line\n" + 
		usbGetObject;
	}

	@Override
	protected Range getExpectedArgRange() {
		return ZebraCommandConstants.TWO_ARG_RANGE;
	}

	@Override
	public String getHelpMessage() {
		String properUsage = String.format("usage: %s %s <printer> <fileOnPrinter> [<options>]%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
		return super.getDefaultHelpWithCustomUsage(properUsage);
	}

	@Override
	public void run(ParsedArguments parsedArguments) throws Exception {
		OutputStream os = null;

		try {
			// The option value is read before checking for the option, but it is used only in the
			// branch where the option is present.
			String saveFilePath = parsedArguments.getOptionArgument(SAVE_OPTION);
			if(parsedArguments.containsOption(SAVE_OPTION)) {
				verboseFormatPrint("Output going to file %s%n", saveFilePath);
				os = new FileOutputStream(saveFilePath);
			} else {
				verbosePrint("Output going to system out");
				os = System.out;
			}

			String printerArg = parsedArguments.getArg(CONNECTION_ARG_INDEX);
			if(parsedArguments.containsOption(FTP_PASSWORD)) {
				verboseFormatPrint("Preparing to fetch file %s on printer at %s via FTP%n", parsedArguments.getArg(FILE_PATH_INDEX), printerArg);
				// The first positional argument becomes the connection string and the second is
				// the file path on the printer, e.g. "E:FILE.ZPL".
				byte[] fileAsBytes = PrinterUtil.getObjectFromPrinterViaFtp(getConnectionFromArgs(parsedArguments, printerArg), parsedArguments.getArg(FILE_PATH_INDEX), parsedArguments.getOptionArgument(FTP_PASSWORD));
				os.write(fileAsBytes);
			} else {
				verboseFormatPrint("Preparing to fetch file %s on printer at %s%n", parsedArguments.getArg(FILE_PATH_INDEX), printerArg);
				byte[] fileAsBytes = PrinterUtil.getObjectFromPrinter(getConnectionFromArgs(parsedArguments, printerArg), parsedArguments.getArg(FILE_PATH_INDEX));
				os.write(fileAsBytes);
			}
		} finally {
			// The `instanceof` check keeps `System.out` open for later output while still closing
			// a file opened for --save.
			if(os instanceof FileOutputStream) {
				os.close();
			}
		}
	}
}
