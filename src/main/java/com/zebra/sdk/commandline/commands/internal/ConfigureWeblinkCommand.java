/*
 * Implements the "weblink" command, which sets a printer's weblink server address. It takes two
 * positional arguments: the printer connection string and the server URL. run turns the first
 * argument into a prefixed connection string, builds a Connection through the overridable
 * createConnection and stores it in conn. It then selects an address strategy from the force
 * options and passes the URL, the strategy and a progress callback to
 * WeblinkConfigurator.configure. In verbose mode the callback prints a message from the static
 * messages table when the state changes, and a success line once the configurator reports
 * completion.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionBuilder;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.util.internal.Range;
import com.zebra.sdk.weblink.ConfigurationStatus;
import com.zebra.sdk.weblink.WeblinkAddressStrategy;
import com.zebra.sdk.weblink.WeblinkConfigurationState;
import com.zebra.sdk.weblink.WeblinkConfigurationStateUpdater;
import com.zebra.sdk.weblink.WeblinkConfigurator;

import java.util.HashMap;
import java.util.Map;

/**
 * The command-line class for configuring the weblink address of Zebra printers.
 * Relies on the base {@link Command} class for its CLI application behavior.
 *
 */
public class ConfigureWeblinkCommand extends Command {

	/** The fully qualified connection string or just the printer address for USB string. */
	private static final int CONNECTION_ARG_INDEX = 0;

	/** The URL of the Weblink server to configure. */
	private static final int WEBLINK_ADDRESS_INDEX = 1;

	/** The option to tell the CLI that the application is to configure the weblink settings via location 1. */
	private static final Option FORCE_CONNECTION_1_OPTION = new Option("1", "force_location_1", "Force configuration of weblink location 1");
	
	/** The option to tell the CLI that the application is to configure the weblink settings via location 2. */
	private static final Option FORCE_CONNECTION_2_OPTION = new Option("2", "force_location_2", "Force configuration of weblink location 2");

	/** A map of configuration state to string message. */
	private static Map<WeblinkConfigurationState, String> messages = new HashMap<WeblinkConfigurationState, String>();

	/** The connection to the printer. */
	protected Connection conn;

	/** Creates a mapping of configuration state to string message. */
	static {
		// The table is filled once when the class loads. ConnectToPrinter and ReconnectToPrinter
		// share the same text.
		messages.put(WeblinkConfigurationState.ConnectToPrinter, "Connecting to printer");
		messages.put(WeblinkConfigurationState.GetSettings, "Retrieving settings");
		messages.put(WeblinkConfigurationState.ConfigureWeblink, "Configuring weblink settings");
		messages.put(WeblinkConfigurationState.RestartPrinter, "Restarting printer");
		messages.put(WeblinkConfigurationState.ReconnectToPrinter, "Connecting to printer");
		messages.put(WeblinkConfigurationState.VerifyWeblinkConnection, "Verifying connection to Zebra Weblink server");
	}

	/**
	 * Creates an instance of ConfigureWeblinkCommand.
	 */
	public ConfigureWeblinkCommand() {
		// The base constructor creates the empty options set and groups list that are filled
		// below.
		super();

		// All supported options
		options.add(FORCE_CONNECTION_1_OPTION);
		options.add(FORCE_CONNECTION_2_OPTION);
		// The driver and TCP options are needed so getConnectionFromArgs can pick a prefix and
		// validateOptions checks them.
		options.add(ZebraCommandConstants.DRIVER_OPTION);
		options.add(ZebraCommandConstants.TCP_OPTION);
		
		// Required option groups
		groups.add(ZebraCommandConstants.TCP_USB_GROUP);
	}
	
	/**
	 * Creates the {@link Connection} to the printer. Subclasses may override this to supply a different connection.
	 * 
	 * @param connectionString
	 * 							The connection string.
	 * @return
	 * 		The {@link Connection} instance.
	 * @throws ConnectionException if the connection cannot be created.
	 */
	protected Connection createConnection(String connectionString) throws ConnectionException {
		// Receives the string already prefixed by getConnectionFromArgs. Overriding this lets a
		// subclass supply its own Connection.
		return ConnectionBuilder.build(connectionString);
	}

	@Override
	public String getCommandName() {
		return "weblink";
	}
	
	@Override
	public String getDescription() {
		return "Configures the weblink address";		
	}
	
	@Override
	public String getExamples() {
		StringBuilder examples = new StringBuilder();
		
		examples.append("Configure weblink via ZDesigner Driver\n");	
		// The URL is the second positional argument and the option comes after both.
		examples.append(String.format("\t%s %s \"ZDesigner QLn320\" https://myserver/zebra/weblink/ --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.DRIVER_OPTION.getLongName()));
		
		examples.append("Configure weblink via network\n");
		examples.append(String.format("\t%s %s 1.2.3.4 https://myserver/zebra/weblink/ --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.TCP_OPTION.getLongName()));
		
		examples.append("Configure weblink via network, forcing location 1, with verbose logging\n");
		examples.append(String.format("\t%s %s 1.2.3.4 https://myserver/zebra/weblink/ --%s -%s --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.TCP_OPTION.getLongName(), FORCE_CONNECTION_1_OPTION.getName(), ZebraCommandConstants.VERBOSE_OPTION.getLongName()));
		
		examples.append("Configure weblink via Driverless USB\n");
		// This example uses neither the driver nor the TCP option, so the connection string
		// reaches createConnection unchanged.
		examples.append(String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" https://myserver/zebra/weblink/%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()));
		
		return examples.toString();
	}
	
	@Override
	protected Range getExpectedArgRange() {
		// Passed to isArgLengthValid during validateOptions.
		return ZebraCommandConstants.TWO_ARG_RANGE;
	}
	
	@Override
	public String getHelpMessage() {

		// Put the required arguments, e.g., "<printer> <URL>".
		String usage = String.format("usage: %s %s <printer> <URL> [<options>]%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
				
		// Reuses the base help layout with a usage line that names both positional arguments.
		return getDefaultHelpWithCustomUsage(usage);
	}
	
	@Override
	public void run(ParsedArguments parsedArgs) throws Exception {
		final String weblinkArg;
		WeblinkAddressStrategy strategy;

		// Index 1 is read without a check. The argument-range check in validateOptions is what
		// ensures both arguments exist.
		weblinkArg = parsedArgs.getArg(WEBLINK_ADDRESS_INDEX);
		// The connection is kept in the conn field so subclasses can reach it after run.
		conn = createConnection(getConnectionFromArgs(parsedArgs, parsedArgs.getArg(CONNECTION_ARG_INDEX)));
		
		WeblinkConfigurator configurator = new WeblinkConfigurator(conn);
		
		// AUTO_SELECT applies unless a force option is given. Option 2 is checked after option 1,
		// so when both are present FORCE_CONNECTION_2 is used.
		strategy = WeblinkAddressStrategy.AUTO_SELECT;

		if (parsedArgs.containsOption(FORCE_CONNECTION_1_OPTION)) {
			strategy = WeblinkAddressStrategy.FORCE_CONNECTION_1;
		}

		if (parsedArgs.containsOption(FORCE_CONNECTION_2_OPTION)) {
			strategy = WeblinkAddressStrategy.FORCE_CONNECTION_2;
		}

		// The callback calls configurator.getStatus(), which works because configurator is an
		// effectively final local variable.
		configurator.configure(weblinkArg, strategy, new WeblinkConfigurationStateUpdater() {
			// lastState belongs to this callback instance, so repeat suppression starts fresh on
			// each run.
			WeblinkConfigurationState lastState;

			@Override
			public void progressUpdate(String message) {
				verbosePrint(message);
			}
			
			@Override
			public void updateState(WeblinkConfigurationState state) {
				// Status is read on every update. While in process, a message prints only when the
				// state differs from the last one, so states A, A, B print A once and then B. When
				// successfully completed, a blank line and a success line print. Any other status
				// prints nothing.
				if (configurator.getStatus() == ConfigurationStatus.IN_PROCESS) {
					// Print each state's message only once in a row
					if (lastState == null || lastState != state) {
						lastState = state;
						verbosePrint(messages.get(state));
					}
				} else if (configurator.getStatus() == ConfigurationStatus.SUCCESSFULLY_COMPLETED) {
					// Prints an empty line to separate the success message from the progress
					// lines.
					verbosePrint("");
					verbosePrint("Printer was successfully configured");
				}
			}
		});
	}
}
