/*
 * Sets a printer's real-time clock by passing a time string to PrinterUtil.setClock over a
 * connection derived from the first argument. The string comes from the --time option when given.
 * Otherwise run formats the local system time as "MM-dd-yyyy HH:mm:ss", which is the full form the
 * option's help text lists.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.PrinterUtil;
import com.zebra.sdk.util.internal.Range;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Command for setting a printer's realtime clock.
 * 
 */
public class SetClockCommand extends Command {
	
	private static final int CONNECTION_ARG_INDEX = 0;
	
	/**
	 * The option's help text lists three accepted forms: date and time, date only, and time only.
	 * This class passes the text on without checking it.
	 */
	private static final Option SET_OPTION = new Option("t", "time", 
			"Time to set the clock to. Format \"MM-dd-yyyy HH:mm:ss\"|\"MM-dd-yyyy\"|\"HH:mm:ss\"").addArg("time", false);
	
	public SetClockCommand() {
		options.add(SET_OPTION);
		options.add(ZebraCommandConstants.TCP_OPTION);
		options.add(ZebraCommandConstants.DRIVER_OPTION);
		groups.add(ZebraCommandConstants.TCP_USB_GROUP);
	}

	@Override
	public String getCommandName() {
		return "clock";
	}

	@Override
	public String getDescription() {
		return "Set the Real-Time Clock.";
	}

	@Override
	public String getExamples() {
		return "Set the printer's clock to the local time\n" +
				String.format("\t%s %s 1.2.3.4%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()) +
				"Set the printer's clock\n" +
				String.format("\t%s %s 1.2.3.4 --%s \"03-01-1990 12:12:12\"%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), SET_OPTION.getLongName()) +
				"Set only printer's date\n" + 
				String.format("\t%s %s 1.2.3.4 --%s \"03-01-1990\"%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), SET_OPTION.getLongName()) +
				"Set the printer's time\n" +
				String.format("\t%s %s 1.2.3.4 --%s \"12:12:12\"%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), SET_OPTION.getLongName()) +
				"Set the printer's time via ZDesigner Driver using verbose mode\n" + 
				String.format("\t%s %s \"ZDesigner QLn320\" --%s \"12:12:12\" --%s --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), SET_OPTION.getLongName(), ZebraCommandConstants.DRIVER_OPTION.getLongName(), ZebraCommandConstants.VERBOSE_OPTION.getLongName()) +
				"Set the printer's time via Driverless USB\n" +
				String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" --%s \"12:12:12\"%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), SET_OPTION.getLongName());
	}

	@Override
	protected Range getExpectedArgRange() {
		// Only the printer argument is positional; the time is supplied through the option.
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
		String time = parsedArguments.getOptionArgument(SET_OPTION);
		// A null value means no time was parsed for the option, so the local clock is used
		// instead.
		if(time == null) {
			// The pattern produces month-day-year followed by 24-hour time with seconds, matching
			// the first of the three accepted forms.
			time = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date());
			verbosePrint("Using local system time " + time + " since none specified by user.");
		}
		
		// The user's text, or the generated local time, is sent unchanged to setClock.
		PrinterUtil.setClock(getConnectionFromArgs(parsedArguments, parsedArguments.getArg(CONNECTION_ARG_INDEX)), time);
		// Printed only after setClock returns, so a thrown error skips this confirmation.
		verboseFormatPrint("Set time to %s%n", time);
		
	}

}
