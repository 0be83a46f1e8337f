/*
 * Loads a backup file onto a printer through PrinterUtil.loadBackup. run takes exactly two
 * positional arguments, the printer and the backup file path, resolves the printer into a
 * connection string with getConnectionFromArgs, and passes the verbose flag along so the load
 * itself can report progress.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.PrinterUtil;
import com.zebra.sdk.util.internal.Range;

/**
 * This command loads a backup onto the printer at the specified address using
 * the ZSDKAPI.
 */
public class LoadBackupCommand extends Command {

    /**
     * Argument positions: printer connection first, backup file path second.
     */
    private static final int CONNECTION_ARG_INDEX = 0;
    private static final int BACKUP_FILE_INDEX = 1;

    /**
     * Registers the TCP and driver connection options and the shared TCP/USB group; no
     * command-specific options are added.
     */
    public LoadBackupCommand() {
        options.add(ZebraCommandConstants.TCP_OPTION);
        options.add(ZebraCommandConstants.DRIVER_OPTION);

        groups.add(ZebraCommandConstants.TCP_USB_GROUP);
    }

    @Override
    public String getCommandName() {
        return "loadbackup";
    }

    @Override
    public String getDescription() {
        return "Loads backup onto printer. Will delete existing printer files.";
    }

    @Override
    public String getExamples() {
            return loadBackupOntoPrinterExample() + loadBackupOntoPrinterPort6101Example()
                    + loadBackupThroughDriverExample() + loadBackupThroughDriverlessExample();
    }

    @Override
    protected Range getExpectedArgRange() {
        // The two-argument range matches the printer and backup path read in run.
        return ZebraCommandConstants.TWO_ARG_RANGE;
    }

    private String loadBackupOntoPrinterExample() {
        return "Load backup on printer\n"
                + String.format("\t%s %s 1.2.3.4 profile.zprofile%n",
                        ZebraCommandConstants.CMD_PREFIX, getCommandName());
    }

    private String loadBackupOntoPrinterPort6101Example() {
        return "Load backup on printer via port 6101 using verbose mode\n"
                + String.format("\t%s %s 1.2.3.4:6101 profile.zprofile --%s%n",
                        ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.VERBOSE_OPTION.getLongName());
    }

    private String loadBackupThroughDriverExample() {
        return "Load backup on printer via ZDesigner Driver\n"
                + String.format("\t%s %s \"ZDesigner QLn320\" profile.zprofile --%s%n",
                        ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.DRIVER_OPTION.getLongName());
    }

    private String loadBackupThroughDriverlessExample() {
        return "Load backup on printer via Driverless USB\n"
            + String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" profile.zprofile%n",
                    ZebraCommandConstants.CMD_PREFIX, getCommandName());
    }

    @Override
    public String getHelpMessage() {
        String usage = String.format("usage: %s %s <printer> <backupFile> [<options>]%n",
                ZebraCommandConstants.CMD_PREFIX, getCommandName());
        return getDefaultHelpWithCustomUsage(usage);
    }

    @Override
    public void run(ParsedArguments args) throws Exception {
        // The progress messages go through verboseFormatPrint and are printed before the
        // connection is resolved, so they appear even if the load then fails.
        verboseFormatPrint("Reading backup file %s%n", args.getArg(BACKUP_FILE_INDEX));
        verboseFormatPrint("Loading backup onto printer at %s%n", args.getArg(CONNECTION_ARG_INDEX));

        String backupFile = args.getArg(BACKUP_FILE_INDEX);

        PrinterUtil.loadBackup(getConnectionFromArgs(args, args.getArg(CONNECTION_ARG_INDEX)),
                backupFile, isVerbose);

        // Reached only if loadBackup returns without throwing.
        verbosePrint("Finished loading backup");
    }
}
