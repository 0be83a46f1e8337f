/*
 * Entry point of the command-line tool. main finds each Command subclass in the commands package
 * by reflection, creates an instance and registers it under its command name. It then parses the
 * arguments and dispatches to the named command, or prints the top-level help when the name is
 * missing or unknown. runCommand handles --help and the help command on their own. Otherwise it
 * validates options, applies the verbose flag and runs the command, turning any exception into a
 * printed message and a process exit code.
 */
package com.zebra.sdk.commandline.internal;

import com.zebra.sdk.certificate.ZebraCertificateException;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.comm.internal.ConnectionBuilderInternal;
import com.zebra.sdk.commandline.commands.internal.Command;
import com.zebra.sdk.commandline.commands.internal.HelpCommand;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.NotALinkOsPrinterException;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.discovery.DiscoveryException;
import com.zebra.sdk.settings.SettingsException;
import com.zebra.sdk.util.internal.ReflectionUtil;
import com.zebra.sdk.weblink.ZebraWeblinkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZebraCommandLineApp {

	/**
	 * Exit codes are grouped by kind: 1xx for I/O, connection and discovery failures, 2xx for
	 * argument and certificate problems, 3xx for printer-side errors, 400 for a class lookup
	 * failure while loading, and 1000 for anything else.
	 */
	public static final int IO_ERROR = 100;
	public static final int CONNECTION_ERROR = 101; 
	public static final int WEBLINK_CONNECTION_ERROR = 102; 
	public static final int PRINTER_DISCOVERY_ERROR = 103; 
	
	public static final int CERTIFICATE_PROCESSING_ERROR = 201;
	public static final int ILLEGAL_ARGUMENT_ERROR = 200;
	
	public static final int UNKNOWN_ERROR = 1000;

	public static final int CLASS_NOT_FOUND = 400;
	public static final int NOT_A_LINKOS_PRINTER_ERROR = 300;
	public static final int ZEBRA_PRINTER_LANGUAGE_UNKNOWN_ERROR = 301;
    public static final int PRINTER_SETTINGS_CONFIGURATION_ERROR = 302;

	/**
	 * Filled by loadCommands before parsing and keyed by getCommandName, so two classes with the
	 * same name leave only the last one loaded.
	 */
	private static Map<String, Command> commands = new HashMap<String, Command>();
	
    @SuppressWarnings("rawtypes")
	private static void loadCommands() throws ClassNotFoundException, IOException {

    	Command c;
    	// Each class is created through its no-argument constructor; classes that cannot be
    	// instantiated or accessed are skipped.
    	for(Class s : ReflectionUtil.getClassesInPackageExtending("com.zebra.sdk.commandline.commands.internal", Command.class)) {
    		try {
    			c = (Command) s.newInstance();
    			// Every command thus accepts --help and --verbose besides its own options.
    			c.addOption(ZebraCommandConstants.HELP_OPTION);
    			c.addOption(ZebraCommandConstants.VERBOSE_OPTION);
    			commands.put(c.getCommandName(), c);
    		} catch (InstantiationException e) {
    			continue;
    		} catch (IllegalAccessException e) {
    			continue;
    		}
    	}
    	
	}
    
    public static void main(String[] args) {
    	try {
    	loadCommands();
    	Parser p = new Parser();
		ParsedArguments parsedArgs = p.parse(args);
		String cmd = parsedArgs.getCommand();
		// A null command means there were no arguments or the first one looked like an option.
		if(cmd == null || !commands.containsKey(cmd)) {
			printTopLevelHelp();
		} else {
			runCommand(commands.get(cmd), parsedArgs);
		}
    	} catch (ClassNotFoundException e) {
    		e.printStackTrace();
    		System.exit(CLASS_NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
    		System.exit(IO_ERROR);
    	} 
    }
    
    public static void printTopLevelHelp() {
    	System.out.println("ZebraLink Multiplatform SDK - Version 2.14.35");
    	System.out.println(String.format("usage: %s <commmand> [<args>]\n", ZebraCommandConstants.CMD_PREFIX));
    	System.out.println("Commands include:\n");
    	// Finds the longest command name to pad all names into one column; for a longest name of 8
    	// the format is " %-8s - %s%n" and descriptions wrap at 80 - 12 = 68 characters.
    	int max = -1;
    	for(Command c : commands.values()) {
    		if(c.getCommandName().length() > max) {
    			max = c.getCommandName().length();
    		}
    	}
    	String format = " %-" +  max + "s - %s%n";
    	List<String> helpLines = new ArrayList<String>();
    	for(Command c : commands.values()) {
    		int tabLength = max + 4;
    		String commandName = c.getCommandName();
    		String desc = c.blockWrite(c.getDescription(), 80 - tabLength, true);
    		helpLines.add(String.format(format, commandName, desc));
    	}
    	// Each line starts with the padded name, so sorting the formatted lines orders them by
    	// command name.
    	Collections.sort(helpLines);
    	for(String line : helpLines) {
    		System.out.print(line);
    	}
    	
    	System.out.println(String.format("\nUse '%s <command> --help' to see more information on a specific command", ZebraCommandConstants.CMD_PREFIX));
    	System.out.println(String.format("\nUse '%s help <command>' to see examples and information on a specific command", ZebraCommandConstants.CMD_PREFIX));
    }
    
	private static void runCommand(Command c, ParsedArguments args) {
    	try {
	    	// --help is checked first, so when it is given no validation or run happens.
	    	if(args.containsOption(ZebraCommandConstants.HELP_OPTION)) {
	    		c.printHelpMessage();
	    	} else if (c instanceof HelpCommand) {
	    		HelpCommand h = (HelpCommand) c;
	    		// The help command receives the Command named by its first argument, or null when
	    		// that name is unknown or absent.
	    		h.run(commands.get(args.getArg(0)));
	    	} else {
                // Validation comes first, so an invalid option set stops before run is called.
                c.validateOptions(args);
    			c.setVerbose(args.containsOption(ZebraCommandConstants.VERBOSE_OPTION));
    			// Connection building keeps its own static verbosity flag, set from the same
    			// option.
    			ConnectionBuilderInternal.setConnBuilderVerbosity(args.containsOption(ZebraCommandConstants.VERBOSE_OPTION));
				c.run(args);
	    	}
    	} catch (Exception e) {
			String errorMsg = e.getMessage();
			// An exception without a message still prints a line.
			if (errorMsg == null) {
				errorMsg = "Unknown error occurred.";
			}
    		System.out.println(errorMsg);
    		if (c != null) {
                System.out.format("See 'help %s' for usage and options, or use verbose option for more details.%n", c.getCommandName());
    		}
			// The first matching type in the chain decides the code, so an exception that is an
			// instance of several listed types gets the earliest; for example an
			// IllegalArgumentException from TemplateCommand exits with 200.
			System.exit(e instanceof ConnectionException ? CONNECTION_ERROR :
                        (e instanceof ZebraIllegalArgumentException || e instanceof IllegalArgumentException) ? ILLEGAL_ARGUMENT_ERROR :
						(e instanceof DiscoveryException) ? PRINTER_DISCOVERY_ERROR :
						(e instanceof NotALinkOsPrinterException) ? NOT_A_LINKOS_PRINTER_ERROR :
						(e instanceof ZebraPrinterLanguageUnknownException) ? ZEBRA_PRINTER_LANGUAGE_UNKNOWN_ERROR :
						(e instanceof SettingsException) ? PRINTER_SETTINGS_CONFIGURATION_ERROR :
	                    (e instanceof ZebraWeblinkException) ? WEBLINK_CONNECTION_ERROR :
	                    (e instanceof ZebraCertificateException) ? CERTIFICATE_PROCESSING_ERROR :
			                                                                           UNKNOWN_ERROR);
		} finally {
            // Resets the static connection-builder verbosity once the command returns, so the
            // setting does not carry over to later work in the same JVM.
            ConnectionBuilderInternal.setConnBuilderVerbosity(false);
        }

    }

}
