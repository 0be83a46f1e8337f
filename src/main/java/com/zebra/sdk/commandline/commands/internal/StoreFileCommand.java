/*
 * Copies a local file onto a printer through PrinterUtil.storeFile. run first confirms the file at
 * the second argument exists. It then resolves the connection string from the first argument and
 * the transport options, and passes the path and the optional --name value along unchanged. The
 * help supplement explains the file name used on the printer when no name is given.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.PrinterUtil;
import com.zebra.sdk.util.internal.Range;

import java.io.File;

/**
 * Command for transferring a file to a Zebra printer, store option only.
 * 
 */
public class StoreFileCommand extends Command {
	
	private static final int CONNECTION_ARG_INDEX = 0;
	/**
	 * The second positional slot holds the local file path, not the data itself as in the send
	 * commands.
	 */
	private static final int FILE_ARG_INDEX = 1;
	
	/**
	 * The value of --name is the file name to use on the printer, as in the E:REMOTE.ZPL example.
	 */
	private static final Option REMOTE_NAME_OPTION = 
		new Option("n", "name", "Store file with name. Will use truncated version of local file otherwise.")
		.addArg("fileName", true);
	
	public StoreFileCommand() {
		options.add(REMOTE_NAME_OPTION);
		options.add(ZebraCommandConstants.TCP_OPTION);
		options.add(ZebraCommandConstants.DRIVER_OPTION);
		groups.add(ZebraCommandConstants.TCP_USB_GROUP);
	}

	@Override
	public String getCommandName() {
		return "store";
	}

	@Override
	public String getDescription() {
		return "Stores a local file onto a printer.";
	}
	
	@Override
	public String getDescriptionSupplement() {
		// The supplement describes naming done by the store call, not by this class; for example,
		// the stored name keeps at most 16 letters of the local file's name and 3 of its
		// extension.
		return "If the rename option is not specified, the file name will be the first 16 letters of the local file's name, the first 3 letters of the extension, and stored on the E drive on ZPL printers.";
	}

	@Override
	public String getExamples() {
		return "Store local file onto printer\n" + 
				String.format("\t%s %s 1.2.3.4 /path/to/local.zpl%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()) +
				"Store a local file onto a printer via ZDesigner Driver and rename\n" + 
				String.format("\t%s %s \"ZDesigner QLn320\" /path/to/local.zpl --%s E:REMOTE.ZPL --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), REMOTE_NAME_OPTION.getLongName(), ZebraCommandConstants.DRIVER_OPTION.getLongName()) +
				"Store a local file onto a printer using port 9100\n" + 
				String.format("\t%s %s 1.2.3.4 /path/to/local.zpl --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.TCP_OPTION.getLongName()) + 
				"Store a local file onto a printer via Driverless USB\n" +
				String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" /path/to/local.zpl%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
	}

	@Override
	protected Range getExpectedArgRange() {
		return ZebraCommandConstants.TWO_ARG_RANGE;
	}

	@Override
	public String getHelpMessage() {
		return getDefaultHelpWithCustomUsage(
				String.format("usage: %s %s <printer> <filePath> [<options>]%n",
						ZebraCommandConstants.CMD_PREFIX,
						getCommandName()));
	}

	@Override
	public void run(ParsedArguments parsedArguments) throws Exception {
		String path = parsedArguments.getArg(FILE_ARG_INDEX);
		// The existence check runs before any connection string is resolved, so a wrong path fails
		// with IllegalArgumentException without touching the printer.
		if(!(new File(path)).exists()) {
			throw new IllegalArgumentException("File does not exist.");
		}
		
		String connection = getConnectionFromArgs(parsedArguments, parsedArguments.getArg(CONNECTION_ARG_INDEX));
		// Passed to storeFile as is, whether or not --name was given.
		String remoteFileName = parsedArguments.getOptionArgument(REMOTE_NAME_OPTION);
		
		// Printed before the transfer starts, so it appears even when the store call then fails.
		verboseFormatPrint("Storing file%n");
		PrinterUtil.storeFile(connection, path, remoteFileName);

	}

}
