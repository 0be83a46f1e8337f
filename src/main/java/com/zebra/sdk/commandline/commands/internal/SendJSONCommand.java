/*
 * Sends a JSON request to a Link-OS printer and prints the printer's reply. run opens a connection
 * built from the first argument and wraps it in a Link-OS printer from the factory. It then takes
 * the JSON text from an existing file, from the literal second argument, or from standard input,
 * and builds a SendJsonOperation from it. executeAndCheckResponse runs that operation and writes
 * the response to standard output unless the silent option is present. The connection is closed in
 * a finally block on every path once it has been built.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionBuilder;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.printer.operations.internal.SendJsonOperation;
import com.zebra.sdk.util.internal.Range;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Command for sending JSON commands to specify LinkOs printer settings
 * 
 */
public class SendJSONCommand extends Command {

	private static final int CONNECTION_ARG_INDEX = 0;
	private static final int DATA_ARG_INDEX = 1;

	private static final String DEFAULT_ENCODING = "UTF8";

	private static final Option ENCODING_OPTION = 
			new Option("e", "encoding", "Sets the transfer encoding, defaults to UTF8. Accepts all types supported by java.io API")
			.addArg("type", true);

	public SendJSONCommand() {
		options.add(ENCODING_OPTION);
		options.add(ZebraCommandConstants.TCP_OPTION);
		options.add(ZebraCommandConstants.DRIVER_OPTION);
		// The silent option is registered only by this command, where it suppresses printing of
		// the JSON response.
		options.add(ZebraCommandConstants.SILENT_OPTION);
		groups.add(ZebraCommandConstants.TCP_USB_GROUP);
	}

	@Override
	public String getCommandName() {
		return "sendJSON";
	}

	@Override
	public String getDescription() {
		return "Sends JSON data to the printer";
	}

	@Override
	public String getExamples() {
		return ("Set a setting on the printer\n" +
				String.format("\t%s %s 1.2.3.4 {}{\\\"ip.port\\\":\\\"9100\\\"}%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()) + 
				"Retrieve a setting from the printer\n" +
				String.format("\t%s %s 1.2.3.4 {}{\\\"ip.port\\\":null}%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()) +
				"Set/Retrieve a setting to a printer from a file and suppress response.\n" +
				String.format("\t%s %s 1.2.3.4 /path/to/my/file.txt -%s%n" , ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.SILENT_OPTION.getName())	+ 
				"Set/Retrieve a setting to a printer via ZDesigner Driver.\n" +
				String.format("\t%s %s \"ZDesigner QLn320\" /path/to/my/file.txt --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.DRIVER_OPTION.getLongName()) +
				"Set/Retrieve a setting to a printer via port 9100 using verbose mode\n" + 
				String.format("\t%s %s 1.2.3.4 /path/to/my/file.txt --%s --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.TCP_OPTION.getLongName(), ZebraCommandConstants.VERBOSE_OPTION.getLongName()) +
				"Set/Retrieve a setting to a printer via Driverless USB\n" +
				String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" /path/to/my/file.txt%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()));
	}

	@Override
	protected Range getExpectedArgRange() {
		// The data argument may be left out (standard input), and run reports no arguments itself.
		return new Range(0, 2);
	}

	@Override
	public String getHelpMessage() {
		return getDefaultHelpWithCustomUsage(
				String.format("usage: %s %s <printer> <data/file> [<options>]%n",
						ZebraCommandConstants.CMD_PREFIX,
						getCommandName()));
	}

	@Override
	public void run(ParsedArguments parsedArguments) throws Exception {
		String data = parsedArguments.getArg(DATA_ARG_INDEX);
		String connection = parsedArguments.getArg(CONNECTION_ARG_INDEX);

		// With no positional arguments at all, the command stops before any connection is built.
		if(parsedArguments.getArgSize() == 0) {
			throw new IllegalArgumentException("No arguments specified.");
		}

		// A missing printer argument is reported as a ConnectionException rather than an argument
		// error.
		if (connection == null) {
			throw new ConnectionException("Invalid connection");
		}

		// getConnectionFromArgs turns the raw argument and the transport options into a connection
		// string, and ConnectionBuilder turns that string into a Connection object.
		Connection thePrinterConn = ConnectionBuilder.build(getConnectionFromArgs(parsedArguments, connection));
		// Everything after the build sits inside try, so a failure while opening, reading input or
		// executing still reaches close.
		try {
			// The connection is opened before the factory call and the operation both use it.
			thePrinterConn.open();

			ZebraPrinterLinkOs zebraPrinterLinkOs = ZebraPrinterFactory.getLinkOsPrinter(thePrinterConn);
			SendJsonOperation sendJsonOperation = null;

			if(data != null) {
				File file = new File(data);
				if(file.exists()) {
					verboseFormatPrint("Sending JSON data from file %s%n", data);
					// The whole file is read into memory and decoded with the chosen encoding
					// before the operation is built.
					String contents = FileUtils.readFileToString(file, getEncoding(parsedArguments));
					sendJsonOperation = new SendJsonOperation(zebraPrinterLinkOs.getConnection(), zebraPrinterLinkOs.getPrinterControlLanguage(), contents);
				} else {
					verbosePrint("Sending JSON data");
					// A second argument that does not name an existing file is treated as the JSON
					// text itself, for example {}{"ip.port":null}.
					sendJsonOperation = new SendJsonOperation(zebraPrinterLinkOs.getConnection(), zebraPrinterLinkOs.getPrinterControlLanguage(), data);
				}		
			} else {
				verbosePrint("Reading from system in");
				// Standard input is read to its end, however slowly it arrives, and decoded.
				byte[] contentBytes = IOUtils.toByteArray(System.in);
				sendJsonOperation = new SendJsonOperation(zebraPrinterLinkOs.getConnection(), zebraPrinterLinkOs.getPrinterControlLanguage(), new String(contentBytes, getEncoding(parsedArguments)));
			}
			// Each of the three branches assigns sendJsonOperation, so it is never null here.
			executeAndCheckResponse(parsedArguments, sendJsonOperation);
		} finally {
			thePrinterConn.close();
		}
	}

	/**
	 * Runs the operation once and receives the printer's response as a string. With the silent
	 * option the response is still fetched, just not printed.
	 */
	private void executeAndCheckResponse(ParsedArguments parsedArguments, SendJsonOperation operation) throws ConnectionException {
		String response = operation.execute();

		if(!parsedArguments.containsOption(ZebraCommandConstants.SILENT_OPTION)) {
			System.out.println(response);
		}		
	}

	private String getEncoding(ParsedArguments parsedArguments) {
		if(parsedArguments.containsOption(ENCODING_OPTION)) {
			return parsedArguments.getOptionArgument(ENCODING_OPTION);
		}
		return DEFAULT_ENCODING;
	}
}
