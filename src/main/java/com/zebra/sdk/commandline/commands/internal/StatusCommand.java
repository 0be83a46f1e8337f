/*
 * Retrieves one kind of printer status and prints it to standard output. The status can be port
 * status, full printer status, odometer readings, or a quick status when none of the three options
 * is present. The constructor registers the three status options as a group alongside the TCP and
 * driver options and the TCP/USB group. run picks a branch by testing those options in a fixed
 * order and sends the result of the matching PrinterUtil call to standard output.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.OptionGroup;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.PrinterUtil;
import com.zebra.sdk.printer.TcpPortStatus;
import com.zebra.sdk.util.internal.Range;

/**
 * Command for checking printer status.
 * 
 */
public class StatusCommand extends Command {

	private static final int CONNECTION_ARG_INDEX = 0;

	private static final Option PORT_OPTION = 
			new Option("r", "portstatus", "Port Status");

	private static final Option PRINTER_OPTION = 
			new Option("p", "printer", "Printer Status");

	private static final Option ODOMETER_OPTION = 
			new Option("o", "odometer", "Odometer status");

	public StatusCommand() {
		options.add(PRINTER_OPTION);
		options.add(PORT_OPTION);
		options.add(ODOMETER_OPTION);
		options.add(ZebraCommandConstants.TCP_OPTION);
		options.add(ZebraCommandConstants.DRIVER_OPTION);
		// The port, printer and odometer options are collected into one OptionGroup, separate from
		// the transport group.
		groups.add(new OptionGroup().createGroup(PORT_OPTION, PRINTER_OPTION, ODOMETER_OPTION));
		groups.add(ZebraCommandConstants.TCP_USB_GROUP);
	}

	@Override
	public String getCommandName() {
		return "status";
	}

	@Override
	public String getDescription() {
		return "Retrieve the status of the printer";
	}

	@Override
	public String getExamples() {
		return "Get the status for a printer at 10.3.4.5\n" + 
		String.format("\t%s %s 10.3.4.5%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()) +
		"Get the port status for a printer at XXB1234\n" + 
		String.format("\t%s %s XXB1234 --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), PORT_OPTION.getLongName()) +
		"Get the status for a printer via ZDesigner Driver\n" + 
		String.format("\t%s %s \"ZDesigner QLn320\" --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.DRIVER_OPTION.getLongName()) +
		"Get the status for a printer via Driverless USB\n" +
		String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\"%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
	}

	@Override
	protected Range getExpectedArgRange() {
		// The printer is the only positional argument; the kind of status comes from the options.
		return ZebraCommandConstants.ONE_ARG_RANGE;
	}

	@Override
	public String getHelpMessage() {
		return getDefaultHelpWithCustomUsage(
				String.format("usage: %s %s <printer> [<options>]%n",
						ZebraCommandConstants.CMD_PREFIX,
						getCommandName()));
	}

	@Override
	public void run(ParsedArguments parsedArguments) throws Exception {
		String connection = parsedArguments.getArg(CONNECTION_ARG_INDEX);

		// The options are tested in order: port, then printer, then odometer. If several reach
		// run, only the first one found is used.
		if(parsedArguments.containsOption(PORT_OPTION)) {
			verbosePrint("Retrieving port status");
			// Each TcpPortStatus is printed with its toString form, one line per entry.
			for(TcpPortStatus status : PrinterUtil.getPortStatus(getConnectionFromArgs(parsedArguments, connection))) {
				System.out.println(status);
			}
		} else if(parsedArguments.containsOption(PRINTER_OPTION)) {
			verbosePrint("Retrieving printer status");
			// Printer and odometer status arrive as lists of strings and are printed one string
			// per line.
			for(String line : PrinterUtil.getPrinterStatus(getConnectionFromArgs(parsedArguments, connection))) {
				System.out.println(line);
			}
		} else if(parsedArguments.containsOption(ODOMETER_OPTION)) {
			verbosePrint("Retrieving odometer status");
			for(String line : PrinterUtil.getOdometerStatus(getConnectionFromArgs(parsedArguments, connection))) {
				System.out.println(line);
			}
		} else {
			verbosePrint("Retrieving quick status");
			// With none of the three options present, a single quick-status value is printed.
			System.out.println(PrinterUtil.quickStatus(getConnectionFromArgs(parsedArguments, connection)));
		}
	}
}
