/*
 * Shared option definitions, argument-count ranges and the invocation prefix used in help and
 * example text.
 */
package com.zebra.sdk.commandline.internal;

import com.zebra.sdk.util.internal.Range;

public abstract class ZebraCommandConstants {

	public static final String CMD_PREFIX = "java -jar ZSDK_API.jar";
	
	/**
	 * HELP_OPTION and VERBOSE_OPTION are added to every command by
	 * ZebraCommandLineApp.loadCommands.
	 */
	public static final Option HELP_OPTION = new Option("h", "Print the help message").setLongTitle("help");
	public static final Option VERBOSE_OPTION = new Option("v", "Verbose output").setLongTitle("verbose");
	public static final Option SILENT_OPTION = new Option("s", "Suppress the response").setLongTitle("silent");
	
	public static final Option DRIVER_OPTION = new Option("d", "driver", "Force connection to be made via ZDesigner Driver.");
	/**
	 * Has no short name, so it can only be given as --tcp.
	 */
	public static final Option TCP_OPTION = new Option(null, "tcp", "Force connection to be made via TCP.");
	/**
	 * Lets at most one of --driver and --tcp be given.
	 */
	public static final OptionGroup TCP_USB_GROUP = new OptionGroup().createGroup(DRIVER_OPTION, TCP_OPTION);
	public static final Range ONE_ARG_RANGE = new Range(1, 1);
	public static final Range ZERO_ARG_RANGE = new Range(0, 0);
	public static final Range TWO_ARG_RANGE = new Range(2, 2);
}
