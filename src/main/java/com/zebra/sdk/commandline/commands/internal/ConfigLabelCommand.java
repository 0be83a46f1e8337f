/*
 * Implements the "config" command, which prints configuration, directory-listing and network
 * labels on one printer. The constructor registers four label options plus the driver and TCP
 * options, and adds two option groups: one over the label options and the shared TCP/USB group.
 * run takes the single positional argument as the printer and turns it into a connection string
 * with getConnectionFromArgs. It then chooses the labels: the network option wins over the files
 * option, and otherwise the default label prints, followed by the directory and network labels
 * when the all option is present. Each label is sent by a PrinterUtil call on the connection
 * string.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.OptionGroup;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.NotALinkOsPrinterException;
import com.zebra.sdk.printer.PrinterUtil;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.util.internal.Range;

/**
 * The command-line class for printing configuration labels to Zebra printers.
 * Relies on the base {@link Command} class for its CLI application behavior.
 *
 */
public class ConfigLabelCommand extends Command {

	/** The index in the list of arguments to retrieve the printer connection string from. */
	private static final int PRINTER_INDEX = 0;
	
	/** The option to tell the CLI that the application is to print the default configuration labels. */
	private static final Option CONFIG_OPTION = new Option("c", "config", "Print the default configuration label");

	/** The option to tell the CLI that the application is to print the network configuration label. */
	private static final Option NETWORK_OPTION = new Option("n", "network", "Print the network configuration label");
	
	/** The option to tell the CLI that the application is to print a directory listing of the printer's files. */
	private static final Option FILE_OPTION = new Option("f", "files", "Print the directory listing");
	
	/** The option to tell the CLI that the application is to print the default configuration, directory listing, and network configuration labels. */
	private static final Option ALL_OPTION = new Option("a", "all", "Print the default configuration, directory listing, and network configuration labels");
	
	/**
	 * Creates an instance of ConfigLabelCommand.
	 */
	public ConfigLabelCommand() {
		// The base constructor creates the empty options set and groups list before anything is
		// added here.
		super();
		
		// All supported options
		options.add(CONFIG_OPTION);
		options.add(NETWORK_OPTION);
		options.add(FILE_OPTION);
		options.add(ALL_OPTION);
		// The driver and TCP options must be registered so that validateOptions checks them and
		// help lists them after the label options.
		options.add(ZebraCommandConstants.DRIVER_OPTION);
		options.add(ZebraCommandConstants.TCP_OPTION);
		
		// Required option groups
		groups.add(new OptionGroup().createGroup(CONFIG_OPTION, NETWORK_OPTION, FILE_OPTION, ALL_OPTION));
		// The label group is added first, so when both groups are invalid its error message is the
		// one reported.
		groups.add(ZebraCommandConstants.TCP_USB_GROUP);
	}
	
	/**
	 * Prints the default configuration label.
	 * 
	 * @param printer The fully qualified printer name.
	 * @param connection The physical connection information.
	 * @throws ConnectionException if there is an error writing data.
	 * @throws ZebraPrinterLanguageUnknownException if the printer language cannot be determined.
	 * @throws NotALinkOsPrinterException If the printer is not a Link-OS printer.
	 */
	private void printDefaultConfigLabel(String printer, String connection) throws ConnectionException, ZebraPrinterLanguageUnknownException, NotALinkOsPrinterException {
		// The verbose message shows the printer as typed, not the prefixed connection string.
		verboseFormatPrint("Printing default configuration label on %s%n", printer);
		// PrinterUtil receives the full connection string, including any "USB:" or "TCP:" prefix.
		PrinterUtil.printConfigLabel(connection);
	}
	
	/**
	 * Prints a directory listing.
	 * 
	 * @param printer The fully qualified printer name.
	 * @param connection The physical connection information.
	 * @throws ConnectionException if there is an error writing data.
	 * @throws ZebraPrinterLanguageUnknownException if the printer language cannot be determined.
	 * @throws NotALinkOsPrinterException If the printer is not a Link-OS printer.
	 */
	private void printDirectoryLabel(String printer, String connection) throws ConnectionException, ZebraPrinterLanguageUnknownException, NotALinkOsPrinterException {
		verboseFormatPrint("Printing directory listing on %s%n", printer);
		PrinterUtil.printDirectoryLabel(connection);
	}
	
	/**
	 * Prints the network configuration label.
	 * 
	 * @param printer The fully qualified printer name.
	 * @param connection The physical connection information.
	 * @throws ConnectionException if there is an error writing data.
	 * @throws ZebraPrinterLanguageUnknownException if the printer language cannot be determined.
	 * @throws NotALinkOsPrinterException If the printer is not a Link-OS printer.
	 */
	private void printNetworkConfigLabel(String printer, String connection) throws ConnectionException, ZebraPrinterLanguageUnknownException, NotALinkOsPrinterException
	{
		verboseFormatPrint("Printing network configuration label on %s%n", printer);
		PrinterUtil.printNetworkConfigLabel(connection);
	}
	
	@Override
	public String getCommandName() {
		return "config";
	}
	
	@Override
	public String getDescription() {
		return "Prints the configuration label.";		
	}
	
	@Override
	public String getExamples() {
		StringBuilder examples = new StringBuilder();
		
		examples.append("Print a config label via ZDesigner Driver connected printer\n");	
		// Option names are read from the Option objects, so the examples follow any renaming.
		examples.append(String.format("\t%s %s \"ZDesigner QLn320\" --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.DRIVER_OPTION.getLongName()));
		
		examples.append("Print directory listing on a printer\n");
		examples.append(String.format("\t%s %s 1.2.3.4 --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), FILE_OPTION.getLongName()));
		
		examples.append("Print network configuration via port 6101\n");
		examples.append(String.format("\t%s %s 1.2.3.4:6101 --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), NETWORK_OPTION.getLongName()));

		examples.append("Print all labels on a printer with verbose mode\n");
		examples.append(String.format("\t%s %s 1.2.3.4 --%s --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ALL_OPTION.getLongName(), ZebraCommandConstants.VERBOSE_OPTION.getLongName()));
		
		examples.append("Print all labels on a printer with verbose mode via Driverless USB\n");
		// No driver or TCP option is given here, so the connection string is passed through
		// unchanged.
		examples.append(String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" --%s --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ALL_OPTION.getLongName(), ZebraCommandConstants.VERBOSE_OPTION.getLongName()));
		
		return examples.toString();
	}
	
	@Override
	protected Range getExpectedArgRange() {
		// Passed to isArgLengthValid during validateOptions.
		return ZebraCommandConstants.ONE_ARG_RANGE;
	}
	
	@Override
	public String getHelpMessage() {

		// Put the required arguments, e.g., "<printer>".
		String usage = String.format("usage: %s %s <printer> [<options>]%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());

		// Reuses the base help layout but with a usage line that names the <printer> argument.
		return getDefaultHelpWithCustomUsage(usage);
	}
	
	@Override
	public void run(ParsedArguments parsedArgs) throws Exception {
		// Index 0 is read without a check. The argument-range check in validateOptions is what
		// ensures it exists.
		String printer = parsedArgs.getArg(PRINTER_INDEX);
		String connection = getConnectionFromArgs(parsedArgs, printer);

		// Options are checked in this order, so -n together with -f prints only the network label,
		// and either one overrides -a.
		if (parsedArgs.containsOption(NETWORK_OPTION)) {
			printNetworkConfigLabel(printer, connection);
		} else if (parsedArgs.containsOption(FILE_OPTION)) {
			printDirectoryLabel(printer, connection);
		} else {
			// When neither -n nor -f is present, the default label always prints. With -a, the
			// directory and network labels follow in that order.
			boolean isAll = parsedArgs.containsOption(ALL_OPTION);
			printDefaultConfigLabel(printer, connection);
			if(isAll) {
				printDirectoryLabel(printer, connection);
				printNetworkConfigLabel(printer, connection);
			}
		}
	}
}
