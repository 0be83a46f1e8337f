/*
 * Base class for the command-line commands: each subclass registers options and option groups in
 * its constructor, and this class checks parsed input against them, builds help text, resolves the
 * connection string and prints verbose output. validateOptions runs its checks in a fixed order:
 * it first moves stray option values back into the argument list, then checks the argument count
 * against the subclass range, then required option arguments, then groups. The first failure
 * throws IllegalArgumentException. Help text is the usage line, the description and an option
 * table whose descriptions are wrapped by blockWrite to fit 80 columns. isVerbose is shared state
 * that gates all verbose printing.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.OptionGroup;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.util.internal.Range;
import com.zebra.sdk.util.internal.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The base class for the supported CLI commands.
 *
 */
public abstract class Command {
	
	/** The options for the command. */
	protected Set<Option> options;

	/** The option groups for the command. */
	protected List<OptionGroup> groups;	
	
    /** Flag indicating verbose mode */
    protected boolean isVerbose;
    
    /**
     * Creates an instance of Command.
     */
	public Command() {
		// A LinkedHashSet keeps options in the order they are added, so help lists them in that
		// order and an option added twice is kept once.
		options = new LinkedHashSet<Option>();
		// groups starts as an empty list. Subclass constructors add to it, and validateOptions
		// checks every entry.
		groups = new ArrayList<OptionGroup>();
		isVerbose = false;
	}
	
	/** Wraps a single line of text at spaces, indenting every following line with the given prefix. */
	private String wrapStringWithoutNewlines(String reqStr, int reqLen, String startingNewLineSpaces) {
			// A null line gives back null.
			if(reqStr==null)
				return null;

			// If the wrap length is less than 1, use 1
			if(reqLen<1)
				reqLen=1;
			
			// Use length of starting spaces for every subsequent line so it can be formatted
			String newLineString = "\n" + startingNewLineSpaces;
			// The loop runs while more than reqLen characters remain and cuts one line per pass.
			// For "aaa bbb ccc" with reqLen 5 and indent "  ": the last space at or before index 5
			// is index 3, which emits "aaa". The next search is from index 9 and finds index 7,
			// which emits "bbb". The tail "ccc" is 3 characters, so the loop ends with "aaa\n
			// bbb\n  ccc".
			int inputLineLength = reqStr.length();
			int offset = 0;
			StringBuilder wrappedLine = new StringBuilder(inputLineLength + 32);

			while (inputLineLength - offset > reqLen) {

				// Spaces at the start of a line are skipped so that no wrapped line begins with
				// one.
				if (reqStr.charAt(offset) == ' ') {
					offset++;
					continue;
				}
				// lastIndexOf searches backward from offset+reqLen inclusive, so a space exactly
				// at the limit still gives a line of reqLen characters.
				int spaceToWrapAt = reqStr.lastIndexOf(' ', reqLen + offset);

				// The space that was found is dropped, and the next line starts just past it.
				if (spaceToWrapAt >= offset) {
					// normal case
					wrappedLine.append(reqStr.substring(offset, spaceToWrapAt));
					wrappedLine.append(newLineString);
					offset = spaceToWrapAt + 1;
				} else {
					// really long word or URL
					spaceToWrapAt = reqStr.indexOf(' ', reqLen + offset);
					// This branch handles a word longer than reqLen. For "abcdefgh ij" with reqLen
					// 3 there is no space in the window, so the cut is at the next space (index
					// 8), giving "abcdefgh" followed by "ij" on the next line.
					if (spaceToWrapAt >= 0) {
						wrappedLine.append(reqStr.substring(offset, spaceToWrapAt));
						wrappedLine.append(newLineString);
						offset = spaceToWrapAt + 1;
					} else {
						// With no space left, the rest stays on one overlong line. Setting offset
						// to the end makes the final append add nothing.
						wrappedLine.append(reqStr.substring(offset));
						offset = inputLineLength;
					}
				}
			}

			// Appends the tail, which is at most reqLen characters long.
			wrappedLine.append(reqStr.substring(offset));
			return wrappedLine.toString();
	}

	/**
	 * Adds the specified option to the command.
	 * 
	 * @param option The {@link Option}.
	 */
	public void addOption(Option option) {
		options.add(option);
	}
	
	/**
	 * Adds the specified options to the command.
	 * 
	 * @param reqOptions The {@link Option} list.
	 */
	protected void addOptions(Option... reqOptions) {
		for(Option option : reqOptions) {
			options.add(option);
		}
	}

	/**
	 * Formats a String into blocks of text given the final length and whether the indentation is needed.
	 * 
	 * @param actualString
	 * 		The {@link String} to format.
	 * @param formatToSize
	 * 		The block size to apply where text will be formatted and wrapped to the next line.
	 * @param shouldIndent
	 * 		<code>true</code> if indentation is needed or <code>false</code> otherwise.
	 * @return
	 * 		The formatted text.
	 */
	public String blockWrite(String actualString, int formatToSize, boolean shouldIndent) {		
		
		// Continuation lines are padded to 80 - formatToSize spaces so they line up where the
		// block starts. For example, a size of 50 gives 30 spaces. A size of 80 or more gives no
		// padding.
		StringBuffer bodyPaddingStrBuf = new StringBuffer();
		String bodyPaddingStr = "";

		if(shouldIndent) {
			for(int i = 0 ; i < (80-formatToSize); i++) {
				bodyPaddingStrBuf.append(" ");
			}
			bodyPaddingStr=bodyPaddingStrBuf.toString();
		}
		
		StringBuilder formattedDescBuf = new StringBuilder();
 		// Each explicit line is wrapped on its own. Every piece is trimmed and followed by a
 		// newline plus the padding, so lines after an explicit break are indented too.
 		String[] splitArr = actualString.split("\n");
		
		for(String str : splitArr) {
			formattedDescBuf.append(wrapStringWithoutNewlines(str,formatToSize,bodyPaddingStr).trim()+"\n"+bodyPaddingStr);
		}

		// Remove trailing newline and whitespace
		return formattedDescBuf.toString().replaceAll("\\n\\s*$", "");
	}

	/**
	 * Gets the name of the command.
	 * 
	 * @return The name of the command.
	 */
	public abstract String getCommandName();
	
	/**
	 * Calculates the connection parameters for establishing a connection by combining the connection type
	 * with the connection string provided.
	 * 
	 * @param parsedArgs
	 * 		The arguments containing any options for determining the connection type.
	 * @param connectionString
	 * 		The connection string to process.
	 * @return
	 * 		The built connection parameters.
	 * @throws Exception 
	 */
	protected String getConnectionFromArgs(ParsedArguments parsedArgs, String connectionString) throws Exception {
		String connection;
		StringBuilder connectionBuf = new StringBuilder();

		if (parsedArgs.containsOption(ZebraCommandConstants.DRIVER_OPTION)) {
			connectionBuf.append("USB:");
			connectionBuf.append(connectionString);
			connection = connectionBuf.toString();
			verboseFormatPrint("Connecting via ZDesigner Driver to %s%n", connectionString);
		} else if (parsedArgs.containsOption(ZebraCommandConstants.TCP_OPTION)) {
			connectionBuf.append("TCP:");
			connectionBuf.append(connectionString);
			connection = connectionBuf.toString();
			verboseFormatPrint("Connecting via TCP to %s%n", connectionString);
		} else {
			verboseFormatPrint("Connecting to %s%n", connectionString);
			connection = connectionString;
		}

		return connection;
	}
	
	/**
	 * Gets the command string with its options and arguments.
	 * 
	 * @return The command string with it options and arguments.
	 */
	public String getDefaultHelpMessage() {
		// This usage line has no positional placeholders. Commands that take arguments build their
		// own usage line and call getDefaultHelpWithCustomUsage instead.
		String usage = String.format("usage: %s %s [<options>]%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
		return getDefaultHelpWithCustomUsage(usage);
	}
	
	/**
	 * Gets the command string with its options and arguments default help message but allows a custom usage string to be inserted at runtime.
	 * 
	 * @param usageMessage The custom command string usage to use in the help message. (Assumes format of getDefaultHelpMessage() method)
	 * 
	 * @return The command string with its options and arguments.
	 */
	protected String getDefaultHelpWithCustomUsage(String usageMessage) {
		// Put the required arguments, e.g., "<printer>".
		StringBuilder helpBuf = new StringBuilder();
		helpBuf.append(usageMessage);
		
		// Put the description.
		String description = getDescription();
		// The usage string already ends in a line separator, so the two added here leave blank
		// lines around the description.
		helpBuf.append(String.format("%n%n%s%n%n", description));
		
		helpBuf.append("Options include:\n");

		// The option table is appended straight into helpBuf.
		getFormattedOptionsHelp(helpBuf);
		
		String helpStatement = "\n use --help option to display this message\n";
		helpBuf.append(helpStatement);
		
		return helpBuf.toString();
	}
	
	/**
	 * Gets the description for the command.
	 * 
	 * @return The description for the command.
	 */
	public abstract String getDescription();
	
	/**
	 * Gets the supplement to the short description for the command.
	 * 
	 * @return The supplement to the short description for the command.
	 */
	public String getDescriptionSupplement() {
		// By default there is no supplement. Subclasses may override this.
		return "";
	}
	
	/**
	 * Gets the examples for using this command.
	 * 
	 * @return The examples for using this command.
	 */
	public abstract String getExamples();
	
	/**
	 * Gets the range of arguments that this command expects.
	 * 
	 * @return The {@link Range} of arguments that this command expects.
	 */
	protected abstract Range getExpectedArgRange();
	
	/**
	 * Add proper formatting to {@link Option} and add it to the specified {@link StringBuilder}.
	 * 
	 * @param docs
	 * 		The {@link StringBuilder} to appended formatted {@link Option} to.
	 */
	protected void getFormattedOptionsHelp(StringBuilder docs) {
		// Get the longest name of the options in order to format all of the names evenly.
		Map<Option, StringBuilder> optionsMap = new HashMap<Option, StringBuilder>();
		
		// The table is built in three passes over the same builders, kept in optionsMap. Pass one
		// writes "-c/--config", "-c" or "--config" and tracks the widest. Pass two pads names to
		// that width, adds " <arg>" and tracks the widest first column. Pass three pads to that
		// width and appends " - " with the wrapped description. For example, with names
		// "-c/--config" (11) and "-n/--network" (12) and no arg names, both columns are 12 wide.
		int maxFirstColumnLineLength = 0;
		int maxNameLength = 0;
		for (Option option : options) {
			StringBuilder line = new StringBuilder(option.getDisplayName());
			
			if(maxNameLength < line.length()) {
				maxNameLength = line.length();
			}
			
			optionsMap.put(option, line);
		}
		
		for (Option option : options) {
			StringBuilder columnLine = optionsMap.get(option);
			// The pad is never negative because maxNameLength is the maximum of these lengths.
			columnLine.append(StringUtilities.repeat(" ", maxNameLength - columnLine.length()));
			if (option.getArgName() != null) {
				columnLine.append(String.format(" <%s>", option.getArgName()));
			}
			if (maxFirstColumnLineLength < columnLine.length()) {
				maxFirstColumnLineLength = columnLine.length();
			}
		}
		
		
		// Get the description of the options and handle padding.
		for(Option option : options) {
			StringBuilder columnLine = optionsMap.get(option);
			int padSize = maxFirstColumnLineLength - columnLine.length();
			columnLine.append(StringUtilities.repeat(" ", padSize));
			
			// The description width is 80 - (width + 3), since " - " takes 3 characters.
			// blockWrite then indents continuation lines by 80 minus that width, which is width +
			// 3 spaces, so they line up under the description's first character. For width 12: 65
			// columns of text and a 15-space indent.
			docs.append(columnLine.append(String.format(" - %s\n", blockWrite(option.getDescription(), 80-(maxFirstColumnLineLength+3), true))));
		}
	}
	
	/**
	 * Gets the command string with its options and arguments.
	 * 
	 * @return The command string with it options and arguments.
	 */
	public abstract String getHelpMessage();
	
	/**
	 * Determines if the number of arguments provided to the command is valid.
	 * 
	 * @param arguments The number of arguments parsed from the command.
	 * @return <code>True</code> if the argument length is valid, otherwise <code>false</code>.
	 */
	protected boolean isArgLengthValid(int arguments) {
		// The allowed range comes from the subclass through getExpectedArgRange.
		return getExpectedArgRange().containsInt(arguments);
	}
	
	/**
	 * Prints the help message for this command.
	 */
	public void printHelpMessage() {
		System.out.println(getHelpMessage());
	}
	
	/**
	 * Prints the reason for an exception followed by the help message.
	 * 
	 * @param exception The exception to get the reason from.
	 */
	public void printHelpMessage(Exception exception) {
		// The exception's message is printed before the help text so the reason comes first.
		System.out.println(exception.getMessage());
		System.out.println(getHelpMessage());
	}
	
	/**
	 * Executes the command.
	 * 
	 * @param parsedArgs The parsed arguments and options for running the command.
	 * @throws Exception If an error occurs running the command.
	 */
	public abstract void run(ParsedArguments parsedArgs) throws Exception;
	
	/**
	 * Sets or resets verbose mode 
	 * 
	 * @param isVerbose
	 * 		If verbose mode is or is not active
	 */
	public void setVerbose(boolean isVerbose) {
		this.isVerbose = isVerbose;
	}
	
	/**
	 * Determines if the options provided are valid for running this command.
	 * 
	 * @param parsedArgs The parsed arguments and options for running the command.
	 * @throws IllegalArgumentException if any of the options are invalid.
	 */
	public void validateOptions(ParsedArguments parsedArgs) throws IllegalArgumentException {
		// An option that takes no argument may still have been parsed with one
		// (e.g. "-n <printer>"); move such a value back into the argument list.
		for (Option option : options) 
		{
			if (parsedArgs.containsOption(option) && !option.hasArg())
			{
				String argumentKey = parsedArgs.getOptionArgument(option);
				if (argumentKey != null)
				{
					parsedArgs.addArg(argumentKey);	
				}
			}
		}
		
		// The argument count includes any values moved back by the loop above.
		if (!isArgLengthValid(parsedArgs.getArgSize())) {
			throw new IllegalArgumentException("Invalid argument length.");
		}
		
		// Validate required options.
		for (Option option : options) {
			if (parsedArgs.containsOption(option)) {
				// Only options that are present and require an argument are checked. The error
				// names the long name when there is one, otherwise the short name.
				if (option.argRequired()) {
					if (parsedArgs.getOptionArgument(option) == null) {
						String optionName;
						if (option.getLongName() != null) {
							optionName = option.getLongName();
						} else {
							optionName = option.getName();
						}
						String message = String.format("Argument for %s must be supplied", optionName);
						throw new IllegalArgumentException(message);
					}
				}
			}
		}
		
		// Validate groups.
		for (OptionGroup group : groups) {
			// Groups are checked last and in the order they were added. The first invalid group's
			// message becomes the exception.
			if (!group.isValid(parsedArgs)) {
				String message = group.getErrorMessage();
				throw new IllegalArgumentException(message);
			}
		}
	}
	
	/**
	 * Prints out a message to console output formatted with arguments only if isVerbose is true
	 * 
	 * @param format format String as described in Format string syntax
	 * @param args arguments referenced by the format specifiers in the format string to be printed
	 */
	protected void verboseFormatPrint(String format, Object... args) {
		// System.out.format adds no newline, so callers end their format strings with %n.
		if (isVerbose) {
			System.out.format(format, args);
		}
	}
	
	/**
	 * Prints out message to console output only if isVerbose is true
	 * 
	 * @param message
	 * 		Message to be outputted.
	 */
	protected void verbosePrint(String message) {
		// Prints with println, unlike verboseFormatPrint.
		if(isVerbose) {
			System.out.println(message);
		}
	}
}
