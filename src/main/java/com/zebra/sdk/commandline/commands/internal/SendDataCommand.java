/*
 * Sends raw data to a printer from one of three sources picked in run: an existing file named by
 * the second argument, the text of that argument itself, or standard input when only the printer
 * argument is given. The constructor registers the encoding, TCP and driver options together with
 * the TCP/USB group. getEncoding supplies the charset name that every PrinterUtil.sendContents
 * call receives, falling back to UTF8.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.PrinterUtil;
import com.zebra.sdk.util.internal.Range;

import java.io.File;
import java.io.FileInputStream;

/**
 * Command for sending raw data to a printer
 * 
 */
public class SendDataCommand extends Command {
	
	/**
	 * Positional argument slots: the printer or connection string comes first and the data or file
	 * path second.
	 */
	private static final int CONNECTION_ARG_INDEX = 0;
	private static final int DATA_ARG_INDEX = 1;
	
	private static final String DEFAULT_ENCODING = "UTF8";
	
	private static final Option ENCODING_OPTION = 
		new Option("e", "encoding", "Sets the transfer encoding, defaults to UTF8. Accepts all types supported by java.io API")
		.addArg("type", true);
	
	/**
	 * The printer argument is required and the data argument optional; when only one argument is
	 * given, getArg for the data slot is expected to yield null and run reads standard input
	 * instead.
	 */
	private static final Range ARG_RANGE = new Range(1, 2);
	
	public SendDataCommand() {
		options.add(ENCODING_OPTION);
		options.add(ZebraCommandConstants.TCP_OPTION);
		options.add(ZebraCommandConstants.DRIVER_OPTION);
		groups.add(ZebraCommandConstants.TCP_USB_GROUP);
		
	}

	@Override
	public String getCommandName() {
		return "send";
	}

	@Override
	public String getDescription() {
		return "Sends data to the raw port on the printer";
	}
	
	

	@Override
	public String getExamples() {
		return "Send a ~WC to a printer\n" +
				String.format("\t%s %s 1.2.3.4 ~WC%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()) + 
				"Send data to a printer from a file as ASCII.\n" +
				String.format("\t%s %s 1.2.3.4 /path/to/my/file.txt -e ASCII%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()) +
				"Send data to a printer via ZDesigner Driver\n" + 
				String.format("\t%s %s \"ZDesigner QLn320\" /path/to/my/file.txt --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.DRIVER_OPTION.getLongName()) +
				"Send data to a printer via port 9100 using verbose mode\n" + 
				String.format("\t%s %s 1.2.3.4 /path/to/my/file.txt --%s --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.TCP_OPTION.getLongName(), ZebraCommandConstants.VERBOSE_OPTION.getLongName()) +
				"Send data to a printer via Driverless USB\n" +
				String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" /path/to/my/file.txt%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
	}

	@Override
	protected Range getExpectedArgRange() {
		return ARG_RANGE;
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
		String printer = parsedArguments.getArg(CONNECTION_ARG_INDEX);
		
		if(data != null) {
			File file = new File(data);
			// The existence check decides how the argument is read, so text that happens to match
			// an existing path is sent as that file's contents; for example "~WC" is sent
			// literally unless a file named ~WC exists in the working directory.
			if(file.exists()) {
				verboseFormatPrint("Sending data from file %s%n", data);
				PrinterUtil.sendContents(getConnectionFromArgs(parsedArguments, printer), new FileInputStream(file), getEncoding(parsedArguments));
			} else {
				verbosePrint("Sending data");
				PrinterUtil.sendContents(getConnectionFromArgs(parsedArguments, printer), data, getEncoding(parsedArguments));
			}
		} else {
			verbosePrint("Reading from system in");
			// Standard input is streamed with the same encoding as the other two sources.
			PrinterUtil.sendContents(getConnectionFromArgs(parsedArguments, printer), System.in, getEncoding(parsedArguments));
		}
	}
	
	/**
	 * Returns the --encoding value when that option was parsed, otherwise "UTF8"; the name is
	 * handed on without being checked here.
	 */
	private String getEncoding(ParsedArguments parsedArguments) {
		if(parsedArguments.containsOption(ENCODING_OPTION)) {
			return parsedArguments.getOptionArgument(ENCODING_OPTION);
		}
		return DEFAULT_ENCODING;
	}

}
