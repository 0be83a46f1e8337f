/*
 * Implements the "help" command. `run(Command)` prints a given command's wrapped description, its
 * indented option help and its examples, or the top-level help when given null. The
 * `ParsedArguments` form of `run` does nothing, so help output comes only from the `Command`
 * overload.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.commandline.internal.ZebraCommandLineApp;
import com.zebra.sdk.util.internal.Range;

public class HelpCommand extends Command {

	public HelpCommand() { }

	@Override
	public String getCommandName() {
		return "help";
	}

	@Override
	public String getDescription() {
		return "Get information about other commands";
	}

	@Override
	public String getExamples() {
		String getHelp = String.format("\t%s %s %s", ZebraCommandConstants.CMD_PREFIX, getCommandName(), getCommandName());
		return "Get the help for help\n" + getHelp;
	}

	@Override
	protected Range getExpectedArgRange() {
		// Exactly one positional argument is expected: the name of the command to describe.
		return ZebraCommandConstants.ONE_ARG_RANGE;
	}

	@Override
	public String getHelpMessage() {
		String properUsage = String.format("usage: %s %s <command>%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
		return super.getDefaultHelpWithCustomUsage(properUsage);
	}

	public void run(Command command) {
		// A null command falls through to the application's top-level help listing.
		if(command != null) {
			System.out.format("Help for %s command%n", command.getCommandName());

			// The supplement is appended after the main description, and the whole text is wrapped
			// as one block.
			String description = "Description:\n" + command.getDescription() + "\n" + command.getDescriptionSupplement();
			System.out.println();
			// `blockWrite` wraps the description to a width of 77 before printing.
			System.out.println(blockWrite(description, 77, true));

			System.out.format("%nOption descriptions:%n");
			StringBuilder optionHelpSb = new StringBuilder();
			command.getFormattedOptionsHelp(optionHelpSb);
			// The option help is built in one buffer, then split on "\n" so each line can be
			// indented three spaces.
			for(String line: optionHelpSb.toString().split("\n")) {
				System.out.format("   %s%n", line);
			}

			System.out.format("%nExample commands: %n%s%n", command.getExamples());
		} else {
			ZebraCommandLineApp.printTopLevelHelp();
		}
	}

	@Override
	public void run(ParsedArguments parsedArguments) throws Exception {
		//Not implemented b/c this is a special command that has to take in another command
	}
}
