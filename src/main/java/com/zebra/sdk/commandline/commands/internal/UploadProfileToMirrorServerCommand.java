/*
 * Implements the "mirror" command, which uploads a zprofile file to an FTP server named by the
 * first positional argument. The login comes from --username and --password. run requires both
 * options and delegates the upload to ProfileToMirrorServer through sendToMirrorServer. It prints
 * each error string that the upload returns to standard output.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.device.ProfileToMirrorServer;
import com.zebra.sdk.util.internal.Range;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class UploadProfileToMirrorServerCommand extends Command {

	/**
	 * On the command line the server comes first and the profile path second, so the server is
	 * index 0 and the profile index 1.
	 */
	private static final int ZPROFILE_INDEX = 1;
	private static final int FTP_SERVER_INDEX = 0;
	private static final Option FTP_USERNAME_OPTION = new Option("u", "username", "FTP Username").addArg("user", true);
	private static final Option FTP_PASSWORD_OPTION = new Option("p", "password", "FTP Password").addArg("pass", true);
	
	public UploadProfileToMirrorServerCommand() {
		super();
		options.add(FTP_USERNAME_OPTION);
		options.add(FTP_PASSWORD_OPTION);
	}
	
	@Override
	public String getCommandName() {
		return "mirror";
	}

	@Override
	public String getDescription() {
		return "Uploads a zprofile to a mirror server";
	}

	@Override
	public String getExamples() {
		return "Store a profile onto an ftp server\n"
				+ String.format("\t%s %s 1.2.3.4 /path/to/profile.zprofile --username user --password hunter2%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
	}

	@Override
	protected Range getExpectedArgRange() {
		return ZebraCommandConstants.TWO_ARG_RANGE;
	}

	@Override
	public String getHelpMessage() {
		String usage = String.format(
				"usage: %s %s <server> <profileFile> [<options>]%n", 
				ZebraCommandConstants.CMD_PREFIX, 
				getCommandName());
		return getDefaultHelpWithCustomUsage(usage);
	}

	@Override
	public void run(ParsedArguments args) throws Exception {
		// Both credentials are required; with either one missing the command fails with
		// IllegalArgumentException before any upload is attempted.
		if(args.containsOption(FTP_USERNAME_OPTION) && args.containsOption(FTP_PASSWORD_OPTION)) {
			verboseFormatPrint("Sending %s to %s", args.getArg(ZPROFILE_INDEX), args.getArg(FTP_SERVER_INDEX));
			List<String> errors = sendToMirrorServer(args.getArg(ZPROFILE_INDEX), args.getArg(FTP_SERVER_INDEX), args.getOptionArgument(FTP_USERNAME_OPTION), args.getOptionArgument(FTP_PASSWORD_OPTION));
			// Returned errors are printed but not thrown, so the command still ends normally; the
			// "Errors!" header appears only in verbose mode.
			if(errors.size() > 0) {
				verbosePrint("Errors!");
				for(String s : errors) {
					System.out.println(s);
				}
			}
		} else {
			throw new IllegalArgumentException("Must specify both username and password.");
		}
	}

	/**
	 * Builds a ProfileToMirrorServer for the profile path and returns its list of error messages;
	 * being protected, this step can be overridden by a subclass.
	 */
	protected List<String> sendToMirrorServer(String profile, String server, String username, String password) throws ConnectionException, FileNotFoundException, IOException {
		return new ProfileToMirrorServer(profile).sendToMirrorServer(server, username, password);
	}
	
}
