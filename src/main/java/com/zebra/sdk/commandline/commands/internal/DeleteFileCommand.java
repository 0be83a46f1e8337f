/*
 * Deletes one or more files on a printer, given as a printer and a file name or pattern such as
 * "E:*.*". The command accepts the driver and TCP options, and each branch resolves the printer
 * argument through getConnectionFromArgs. The verbose setting changes both the output and the
 * PrinterUtil call. Verbose mode calls deleteFileReportDeleted and prints the names it returns,
 * while quiet mode calls deleteFile and prints nothing.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.PrinterUtil;
import com.zebra.sdk.util.internal.Range;

/*
 * Deletes a file on the printers file system.
 */
public class DeleteFileCommand extends Command {

  private static final int CONNECTION_ARG_INDEX = 0;
  /**
   * The second positional argument is the file name or pattern, passed unchanged to PrinterUtil.
   */
  private static final int FILE_ARG_INDEX = 1;

  public DeleteFileCommand() {
    options.add(ZebraCommandConstants.DRIVER_OPTION);
    options.add(ZebraCommandConstants.TCP_OPTION);

    groups.add(ZebraCommandConstants.TCP_USB_GROUP);
  }

  @Override
  public String getCommandName() {
    return "delete";
  }

  @Override
  public String getDescription() {
    return "Deletes a file on the printer's file system.";
  }

  @Override
  public String getExamples() {
    StringBuilder examples = new StringBuilder();
    examples.append("Delete a file on a ZDesigner Driver printer\n")
        .append(String.format("\t%s %s \"ZDesigner QLn320\" FILE.TXT --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.DRIVER_OPTION.getLongName()))
        .append("Delete all files on the E drive\n")
        .append(String.format("\t%s %s 1.2.3.4 E:*.*%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()))
        .append("Delete all ZPL files on the printer\n")
        .append(String.format("\t%s %s 1.2.3.4 \"*.ZPL\"%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()))
        .append("Delete all ZPL files on a Driverless USB printer\n")
        .append(String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" \"*.ZPL\"%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()));
    return examples.toString();
  }

  @Override
  protected Range getExpectedArgRange() {
    return ZebraCommandConstants.TWO_ARG_RANGE;
  }

  @Override
  public String getHelpMessage() {
    String usage = String.format("usage: %s %s <printer> <fileToDelete> [<options>]%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
    return getDefaultHelpWithCustomUsage(usage);
  }

  @Override
  public void run(ParsedArguments parsedArgs) throws Exception {
    // isVerbose selects between the two PrinterUtil calls, not just whether messages are printed.
    if (isVerbose) {
      String[] deletedFiles = PrinterUtil.deleteFileReportDeleted(getConnectionFromArgs(parsedArgs, parsedArgs.getArg(CONNECTION_ARG_INDEX)), parsedArgs.getArg(FILE_ARG_INDEX));

      // A null result and an empty array are handled the same way, both reported as no files
      // deleted.
      if (deletedFiles == null || deletedFiles.length == 0) {
        verbosePrint("No files deleted");
      } else {
        // Picks the singular or plural header. With three names returned, this prints "Deleted 3
        // files:" and then each name on its own tab-indented line.
        verbosePrint(deletedFiles.length == 1 ? "Deleted 1 file:" : "Deleted " + deletedFiles.length + " files:");
        for (String deletedFile : deletedFiles) {
          verbosePrint("\t" + deletedFile);
        }
      }
    } else {
      // The quiet path uses deleteFile, which returns nothing here, so there is no count or list
      // to print.
      PrinterUtil.deleteFile(getConnectionFromArgs(parsedArgs, parsedArgs.getArg(CONNECTION_ARG_INDEX)), parsedArgs.getArg(FILE_ARG_INDEX));
    }

  }

}
