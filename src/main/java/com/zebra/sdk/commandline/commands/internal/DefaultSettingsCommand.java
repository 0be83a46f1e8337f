/*
 * Restores printer settings, network settings, or both on one printer given as the single
 * positional argument. The constructor registers the printer, network and all flags as one option
 * group, alongside the shared TCP/USB group. run resolves the connection string once and chooses a
 * restore path from the flags. The two private helpers each print a verbose line naming the raw
 * argument and then call the matching PrinterUtil restore method with the resolved string. If no
 * flag is given, run prints a reminder and returns without error.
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

public class DefaultSettingsCommand extends Command {

  private static final int CONNECTION_ARG_INDEX = 0;

  /**
   * These three options are plain flags and take no argument, unlike the options in the other
   * commands.
   */
  private static final Option PRINTER_OPTION = new Option("p", "printer", "Default printer");
  private static final Option NETWORK_OPTION = new Option("n", "network", "Default network");
  private static final Option ALL_OPTION = new Option("a", "all", "Default all");

  public DefaultSettingsCommand() {
    options.add(PRINTER_OPTION);
    options.add(NETWORK_OPTION);
    options.add(ALL_OPTION);
    options.add(ZebraCommandConstants.DRIVER_OPTION);
    options.add(ZebraCommandConstants.TCP_OPTION);

    groups.add(new OptionGroup().createGroup(PRINTER_OPTION, NETWORK_OPTION, ALL_OPTION));
    groups.add(ZebraCommandConstants.TCP_USB_GROUP);
  }

  /**
   * connectionArg is used only for the message, and connectionString is what reaches the printer.
   * The other restore helper follows the same split.
   */
  private void restoreDefaults(String connectionArg, String connectionString) throws ConnectionException, ZebraPrinterLanguageUnknownException, NotALinkOsPrinterException {
    verboseFormatPrint("Restoring print defaults on %s%n", connectionArg);
    PrinterUtil.restorePrinterDefaults(connectionString);
  }

  private void restoreNetworkDefaults(String connectionArg, String connectionString) throws ConnectionException, ZebraPrinterLanguageUnknownException, NotALinkOsPrinterException {
    verboseFormatPrint("Restoring network defaults on %s%n", connectionArg);
    PrinterUtil.restoreNetworkDefaults(connectionString);
  }

  @Override
  public String getCommandName() {
    return "default";
  }

  @Override
  public String getDescription() {
    return "Restore printer defaults.";
  }

  @Override
  public String getExamples() {
    StringBuilder examples = new StringBuilder();

    examples.append("Default the printer\n")
        .append(String.format("\t%s %s 192.168.1.2 --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), PRINTER_OPTION.getLongName()))
        .append("Default the network\n")
        .append(String.format("\t%s %s 192.168.1.2 --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), NETWORK_OPTION.getLongName()))
        .append("Default the printer and network\n")
        .append(String.format("\t%s %s 192.168.1.2 --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ALL_OPTION.getLongName()))
        .append("Default the printer via ZDesigner Driver using verbose mode\n")
        .append(String.format("\t%s %s \"ZDesigner QLn320\" --%s --%s --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), PRINTER_OPTION.getLongName(), ZebraCommandConstants.DRIVER_OPTION.getLongName(),
            ZebraCommandConstants.VERBOSE_OPTION.getLongName()))
        .append("Default the printer via Driverless USB using verbose mode\n")
        .append(String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" --%s --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), PRINTER_OPTION.getLongName(), ZebraCommandConstants.VERBOSE_OPTION.getLongName()));

    return examples.toString();
  }

  @Override
  protected Range getExpectedArgRange() {
    return ZebraCommandConstants.ONE_ARG_RANGE;
  }

  @Override
  public String getHelpMessage() {
    String usage = String.format("usage: %s %s <printer> [<options>]%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
    return getDefaultHelpWithCustomUsage(usage);
  }

  @Override
  public void run(ParsedArguments parsedArgs) throws Exception {
    // The connection is resolved before any option is checked, so it is resolved even when no
    // restore flag turns out to be present.
    String connectionArg = parsedArgs.getArg(CONNECTION_ARG_INDEX);
    String connectionString = getConnectionFromArgs(parsedArgs, connectionArg);

    // The flags are tested in order: printer, then network, then all. Only the first one present
    // is acted on, so giving both --printer and --network restores only the printer defaults.
    if (parsedArgs.containsOption(PRINTER_OPTION)) {
      restoreDefaults(connectionArg, connectionString);
    } else if (parsedArgs.containsOption(NETWORK_OPTION)) {
      restoreNetworkDefaults(connectionArg, connectionString);
    } else if (parsedArgs.containsOption(ALL_OPTION)) {
      // "all" runs the printer restore first and the network restore second. If the first call
      // throws, the network restore does not run.
      restoreDefaults(connectionArg, connectionString);
      restoreNetworkDefaults(connectionArg, connectionString);
    } else {
      // This path writes to standard output and returns normally, so the command does not end with
      // an exception when no flag is given.
      System.out.println("Must specify printer, network, or all option.");
    }
  }

}
