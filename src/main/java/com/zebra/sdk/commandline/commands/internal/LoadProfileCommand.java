/*
 * Loads a profile file onto a printer, choosing first which existing printer files to delete. run
 * maps the three deletion options to a FileDeletionOption, then hands the printer connection
 * string, the profile path, that choice and the verbose flag to PrinterUtil.loadProfile. Exactly
 * two positional arguments are expected: the printer and the profile file.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.OptionGroup;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.FileDeletionOption;
import com.zebra.sdk.printer.PrinterUtil;
import com.zebra.sdk.util.internal.Range;

/**
 * This command loads a profile onto the printer, optionally deleting files first.
 */
public class LoadProfileCommand extends Command {

    /**
     * Argument positions: printer first, profile path second.
     */
    private static final int CONNECTION_ARG_INDEX = 0;
    private static final int PROFILE_PATH_INDEX = 1;

    /**
     * The three deletion options are registered as one group; run also tests them in a fixed
     * order.
     */
    private static final Option DELETE_ALL_OPTION = new Option("a", "dAll", 
            "Delete all files from printer before loading profile");
    private static final Option DELETE_CLONABLE_OPTION = new Option("c", "dClone", 
            "Delete clonable files form the printer before loading the profile");
    private static final Option DELETE_NONE_OPTION = new Option("n", "dNone",
            "Delete no files");

    /**
     * Adds the deletion options and the connection options, then groups the deletion options
     * together and adds the shared TCP/USB group.
     */
    public LoadProfileCommand() {
        options.add(DELETE_ALL_OPTION);
        options.add(DELETE_CLONABLE_OPTION);
        options.add(DELETE_NONE_OPTION);
        options.add(ZebraCommandConstants.TCP_OPTION);
        options.add(ZebraCommandConstants.DRIVER_OPTION);

        groups.add(new OptionGroup()
            .createGroup(DELETE_ALL_OPTION, DELETE_CLONABLE_OPTION, DELETE_NONE_OPTION));

        groups.add(ZebraCommandConstants.TCP_USB_GROUP);
    }

    @Override
    public String getCommandName() {
        return "loadprofile";
    }

    @Override
    public String getDescription() {
        return "Loads profile onto printer.";
    }

    @Override
    public String getExamples() {
        return loadProfileOntoPrinterDNoneExample() + loadProfileOntoPrinterPort9100DCloneExample()
             + loadProfileOntoPrinterVerboseDeleteExample()
             + loadProfileThroughDriverlessExample();
    }

    @Override
    protected Range getExpectedArgRange() {
        // Same two-argument range as the backup command: printer plus profile path.
        return ZebraCommandConstants.TWO_ARG_RANGE;
    }

    private String loadProfileOntoPrinterDNoneExample() {
        return "Load profile onto a printer, keeping all current files\n"
                + String.format("\t%s %s 1.2.3.4 profile.zprofile --%s%n",
                        ZebraCommandConstants.CMD_PREFIX, getCommandName(),
                        DELETE_NONE_OPTION.getLongName());
    }

    private String loadProfileOntoPrinterPort9100DCloneExample() {
        return "Load profile onto a printer over port 9100, deleting clonable files\n"
                + String.format("\t%s %s 1.2.3.4 profile.zprofile --%s%n",
                        ZebraCommandConstants.CMD_PREFIX, getCommandName(),
                        DELETE_CLONABLE_OPTION.getLongName());
    }

    private String loadProfileOntoPrinterVerboseDeleteExample() {
        return "Load profile onto a printer via ZDesigner Driver, deleting all files using verbose mode\n"
                + String.format("\t%s %s \"ZDesigner QLn320\" profile.zprofile --%s --%s --%s%n",
                        ZebraCommandConstants.CMD_PREFIX, getCommandName(),
                        DELETE_ALL_OPTION.getLongName(), ZebraCommandConstants.DRIVER_OPTION.getLongName(),
                        ZebraCommandConstants.VERBOSE_OPTION.getLongName());
    }

    private String loadProfileThroughDriverlessExample() {
        return "Load profile onto a printer via Driverless USB, deleting all files\n"
                + String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" profile.zprofile --%s%n",
                        ZebraCommandConstants.CMD_PREFIX, getCommandName(),
                        DELETE_ALL_OPTION.getLongName());
    }

    @Override
    public String getHelpMessage() {
        String usage = String.format("usage: %s %s <printer> <profileFile> [<options>]%n",
                ZebraCommandConstants.CMD_PREFIX, getCommandName());
        return getDefaultHelpWithCustomUsage(usage);
    }

    @Override
    public void run(ParsedArguments args) throws Exception {
        FileDeletionOption deletionOption;
        // Precedence is ALL, then CLONEABLE, then NONE: if --dAll and --dClone both reach here,
        // all files are deleted. With no deletion option at all the result is NONE, the same as
        // passing --dNone.
        if (args.containsOption(DELETE_ALL_OPTION)) {
            verbosePrint("Loading profile, deleting all current files");
            deletionOption = FileDeletionOption.ALL;
        } else if (args.containsOption(DELETE_CLONABLE_OPTION)) {
            verbosePrint("Loading profile, deleting clonable files");
            deletionOption = FileDeletionOption.CLONEABLE;
        } else {
            verbosePrint("Loading profile, keeping all current files");
            deletionOption = FileDeletionOption.NONE;
        }

        // Printed before the connection is resolved, so these lines appear even when loading then
        // fails.
        verboseFormatPrint("Reading profile file %s%n", args.getArg(PROFILE_PATH_INDEX));
        verboseFormatPrint("Loading profile onto printer at %s%n", args.getArg(CONNECTION_ARG_INDEX));

        // The path is passed on as a string; reading the file is left to PrinterUtil.loadProfile.
        String profile = args.getArg(PROFILE_PATH_INDEX);

        PrinterUtil.loadProfile(getConnectionFromArgs(args, args.getArg(CONNECTION_ARG_INDEX)),
                                profile, deletionOption, isVerbose);

        // Reached only when loadProfile returns without throwing.
        verbosePrint("Finished loading profile");
    }
}
