/*
 * Saves a backup of a printer to a local file. The command takes exactly two positional arguments:
 * the printer first and the destination path second. run resolves the printer argument into a
 * connection string through getConnectionFromArgs, which can take the driver and TCP options into
 * account, and then hands the connection string and path to PrinterUtil.createBackup.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.PrinterUtil;
import com.zebra.sdk.util.internal.Range;

public class CreateBackupCommand extends Command {

  /**
   * The positional order here must match the "<printer> <filePath>" usage text and the examples.
   */
  private static final int CONNECTION_ARG_INDEX = 0;
  private static final int BACKUP_FILE_INDEX = 1;

  public CreateBackupCommand() {
    options.add(ZebraCommandConstants.TCP_OPTION);
    options.add(ZebraCommandConstants.DRIVER_OPTION);

    // Adds the shared TCP/USB option group to this command.
    groups.add(ZebraCommandConstants.TCP_USB_GROUP);
  }

  @Override
  public String getCommandName() {
    return "backup";
  }

  @Override
  public String getDescription() {
    return "Creates a backup of the printer and stores it to the local file";
  }

  @Override
  public String getExamples() {
    StringBuilder examples = new StringBuilder();

    examples.append("Create backup of a printer and save to a local file\n")
        .append(String.format("\t%s %s 1.2.3.4 profile.zprofile%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()))
        .append("Create a backup and save it to a local file. Connect via port 6101 and use verbose mode\n")
        .append(String.format("\t%s %s 1.2.3.4:6101 profile.zprofile --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.VERBOSE_OPTION.getLongName()))
        .append("Create a backup and save it to a local file via ZDesigner Driver\n")
        .append(String.format("\t%s %s \"ZDesigner QLn320\" profile.zprofile --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.DRIVER_OPTION.getLongName()))
        .append("Create a backup and save it to a local file via Driverless USB\n")
        .append(String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" profile.zprofile%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()));

    return examples.toString();
  }

  @Override
  protected Range getExpectedArgRange() {
    // Two positional arguments are required, the printer and the backup file path.
    return ZebraCommandConstants.TWO_ARG_RANGE;
  }

  @Override
  public String getHelpMessage() {
    String usage = String.format("usage: %s %s <printer> <filePath> [<options>]%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
    return getDefaultHelpWithCustomUsage(usage);
  }

  @Override
  public void run(ParsedArguments parsedArgs) throws Exception {
    // The raw argument is kept for the verbose message, while the resolved form is what goes to
    // createBackup.
    String connectionString = parsedArgs.getArg(CONNECTION_ARG_INDEX);

    verboseFormatPrint("Creating backup of %s%n", connectionString);
    PrinterUtil.createBackup(getConnectionFromArgs(parsedArgs, connectionString), parsedArgs.getArg(BACKUP_FILE_INDEX));
    // This line is reached only when createBackup returns without throwing, so the message follows
    // a completed save.
    verboseFormatPrint("Saved to file %s%n", parsedArgs.getArg(BACKUP_FILE_INDEX));
  }

}
