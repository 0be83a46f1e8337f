/*
 * Writes a profile of a connected printer to a local file. Like the backup command, it reads the
 * printer and the output path from two positional arguments. The printer argument is resolved with
 * getConnectionFromArgs, using the driver and TCP options, and the resolved string and path are
 * passed to PrinterUtil.createProfile. Verbose messages are printed before and after that call.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.PrinterUtil;
import com.zebra.sdk.util.internal.Range;

/*
 * Creates a profile based on the printer
 */
public class CreateProfileCommand extends Command {

  /**
   * The index constants follow the "<printer> <filePath>" usage order that getHelpMessage prints.
   */
  private static final int CONNECTION_ARG_INDEX = 0;
  private static final int OUTPUT_FILE_INDEX = 1;

  public CreateProfileCommand() {
    options.add(ZebraCommandConstants.DRIVER_OPTION);
    options.add(ZebraCommandConstants.TCP_OPTION);

    groups.add(ZebraCommandConstants.TCP_USB_GROUP);
  }

  @Override
  public String getDescription() {
    return "Creates a profile based on the printer";
  }

  @Override
  public String getExamples() {
    StringBuilder examples = new StringBuilder();

    examples.append("Create a profile and save it to a local file\n")
        .append(String.format("\t%s %s 1.2.3.4 profile.zprofile%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()))
        .append("Create a profile and save it to a local file. Connect via port 6101 and use verbose mode\n")
        .append(String.format("\t%s %s 1.2.3.4:6101 profile.zprofile --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.VERBOSE_OPTION.getLongName()))
        .append("Create a profile and save it to a local file via ZDesigner Driver\n")
        .append(String.format("\t%s %s \"ZDesigner QLn320\" profile.zprofile --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.DRIVER_OPTION.getLongName()))
        .append("Create a profile and save it to a local file via Driverless USB\n")
        .append(String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" profile.zprofile%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()));

    return examples.toString();
  }

  @Override
  public String getCommandName() {
    return "profile";
  }

  @Override
  protected Range getExpectedArgRange() {
    // Both positionals are needed, so the argument range is fixed at two.
    return ZebraCommandConstants.TWO_ARG_RANGE;
  }

  @Override
  public String getHelpMessage() {
    String usage = String.format("usage: %s %s <printer> <filePath> [<options>]%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
    return getDefaultHelpWithCustomUsage(usage);
  }

  @Override
  public void run(ParsedArguments parsedArgs) throws Exception {
    // Only the unresolved argument is shown in the first verbose message, while the connection
    // call receives the resolved string.
    String connectionString = parsedArgs.getArg(CONNECTION_ARG_INDEX);
    verboseFormatPrint("Creating profile of %s%n", connectionString);
    PrinterUtil.createProfile(getConnectionFromArgs(parsedArgs, connectionString), parsedArgs.getArg(OUTPUT_FILE_INDEX));
    // This message is printed only after createProfile has returned normally.
    verboseFormatPrint("Saved profile to file %s%n", parsedArgs.getArg(OUTPUT_FILE_INDEX));
  }

}
