/*
 * Resets either a whole printer or only its network interface through PrinterUtil. run resolves
 * the single printer argument into a connection string, then checks --printer before --network and
 * calls the matching reset; with neither option it only prints a prompt and returns normally.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.OptionGroup;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.PrinterUtil;
import com.zebra.sdk.util.internal.Range;

/**
 * This command resets a printer or the network on a printer
 */
public class ResetCommand extends Command {

    /**
     * The printer connection is the only positional argument.
     */
    private static final int CONNECTION_ARG_INDEX = 0;

    /**
     * The two reset targets are registered as one option group; run checks them in declaration
     * order.
     */
    private static final Option PRINTER_OPTION =
            new Option("p", "printer", "Reset the printer");
    private static final Option NETWORK_OPTION =
            new Option("n", "network", "Reset the network");

    /**
     * Adds the reset targets and connection options, then the reset group and the shared TCP/USB
     * group.
     */
    public ResetCommand() {
        options.add(PRINTER_OPTION);
        options.add(NETWORK_OPTION);

        options.add(ZebraCommandConstants.TCP_OPTION);
        options.add(ZebraCommandConstants.DRIVER_OPTION);

        groups.add(new OptionGroup().createGroup(PRINTER_OPTION, NETWORK_OPTION));
        groups.add(ZebraCommandConstants.TCP_USB_GROUP);
    }

    @Override
    public String getCommandName() {
        return "reset";
    }

    @Override
    public String getDescription() {
        return "Resets a printer";
    }

    @Override
    public String getExamples() {
        return resetPrinterByPortExample() + resetNetworkByPortExample()
             + resetPrinterByDriverExample() + resetPrinterByDriverlessExample();
    }

    @Override
    protected Range getExpectedArgRange() {
        // Exactly one positional argument, the printer.
        return ZebraCommandConstants.ONE_ARG_RANGE;
    }

    private String resetPrinterByPortExample() {
        return "Reset a printer:\n"
            + String.format("\t%s %s 1.2.3.4 --%s%n",
                            ZebraCommandConstants.CMD_PREFIX, getCommandName(), PRINTER_OPTION.getLongName());
    }

    private String resetNetworkByPortExample() {
        return "Reset the network on a printer: \n"
            + String.format("\t%s %s 1.2.3.4 --%s%n",
                            ZebraCommandConstants.CMD_PREFIX, getCommandName(), NETWORK_OPTION.getLongName());

    }

    private String resetPrinterByDriverExample() {
        return "Reset a printer via ZDesigner Driver with verbose mode: \n"
            + String.format("\t%s %s \"ZDesigner QLn320\" --%s --%s --%s%n",
                            ZebraCommandConstants.CMD_PREFIX, getCommandName(), PRINTER_OPTION.getLongName(),
                            ZebraCommandConstants.DRIVER_OPTION.getLongName(),
                            ZebraCommandConstants.VERBOSE_OPTION.getLongName());
    }

    private String resetPrinterByDriverlessExample() {
        return "Reset a printer via Driverless USB: \n"
        + String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" --%s%n",
                ZebraCommandConstants.CMD_PREFIX, getCommandName(), PRINTER_OPTION.getLongName());
    }

    @Override
    public String getHelpMessage() {
        String usage = String.format("usage: %s %s <printer> [<options>]%n",
                ZebraCommandConstants.CMD_PREFIX, getCommandName());
        return getDefaultHelpWithCustomUsage(usage);
    }

    @Override
    public void run(ParsedArguments args) throws Exception {
        // The raw argument is kept for the messages; the resolved connection string is used for
        // the reset calls.
        String printer = args.getArg(CONNECTION_ARG_INDEX);
        // Resolved before any option is checked, so it is built even when no reset is requested.
        String connection = getConnectionFromArgs(args, printer);

        // Printer reset takes precedence: if both --printer and --network reach here, only the
        // printer is reset.
        if (args.containsOption(PRINTER_OPTION)) {
            // --printer
            verboseFormatPrint("Resetting printer %s%n", printer);
            PrinterUtil.resetPrinter(connection);
        } else if (args.containsOption(NETWORK_OPTION)) {
            // --network
            verboseFormatPrint("Resetting network on %s%n", printer);
            PrinterUtil.resetNetwork(connection);
        } else {
            // no option specified
            verbosePrint("No option specified.");
            // No exception is thrown, so the command ends normally after this message on standard
            // output.
            System.out.println("Please specify printer or network reset.");
        }
    }
}
