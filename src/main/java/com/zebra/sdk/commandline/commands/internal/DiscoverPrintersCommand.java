/*
 * Implements the "discover" command. The constructor registers the discovery-mode, output-format
 * and timeout options. `run` builds a `CommandLineDiscoHandler` set up for XML or JSON output and
 * works out the timeout. It then picks exactly one discovery mode, the first present in a fixed
 * order, and sends all results through that handler. Network modes pass the handler to
 * `NetworkDiscoverer`. The two USB modes list printers synchronously, feed each one to the
 * handler, then signal completion themselves.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.commandline.internal.CommandLineDiscoHandler;
import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.OptionGroup;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterDriver;
import com.zebra.sdk.printer.discovery.DiscoveredUsbPrinter;
import com.zebra.sdk.printer.discovery.NetworkDiscoverer;
import com.zebra.sdk.printer.discovery.UsbDiscoverer;
import com.zebra.sdk.printer.discovery.ZebraPrinterFilter;
import com.zebra.sdk.util.internal.Range;

public class DiscoverPrintersCommand extends Command {
	/**
	 * Timeout in milliseconds, used when --timeout is absent; only the local, subnet and directed
	 * broadcast modes receive a timeout at all.
	 */
	private static final int DEFAULT_TIMEOUT = 5000;
	/**
	 * The "hops" argument is parsed as an int and passed to `NetworkDiscoverer.multicast` as the
	 * hop count.
	 */
	private static final Option MULTICAST_OPTION = new Option("m", "multicast", "Multicast Discovery").addArg("hops", true);
	private static final Option LOCAL_BROADCAST_OPTION = new Option("l", "local", "Local Broadcast Discovery");
	private static final Option SUBNET_OPTION = new Option("s", "subnet", "Subnet Discovery").addArg("addr", true);
	/**
	 * Takes an address argument that is passed unchanged to `NetworkDiscoverer.directedBroadcast`.
	 */
	private static final Option DIRECTED_BROADCAST_OPTION = new Option("r", "directed", "Subnet Discovery").addArg("addr", true);
	private static final Option DRIVER_USB_OPTION = new Option("d", "driver", "ZDesigner Driver Discovery");
	private static final Option DIRECT_USB_OPTION = new Option("u", "usb", "Direct USB Discovery");
	private static final Option JSON_OPTION = new Option("j", "json", "Output JSON");
	private static final Option XML_OPTION = new Option("x", "xml", "Output XML");
	private static final Option TIMEOUT_OPTION = new Option("t", "timeout", "Discovery Timeout in ms").addArg("mills", true);

	public DiscoverPrintersCommand() {
		options.add(MULTICAST_OPTION);
		options.add(LOCAL_BROADCAST_OPTION);
		options.add(SUBNET_OPTION);
		options.add(DIRECTED_BROADCAST_OPTION);
		options.add(DRIVER_USB_OPTION);
		options.add(DIRECT_USB_OPTION);
		options.add(JSON_OPTION);
		options.add(XML_OPTION);
		options.add(TIMEOUT_OPTION);
		// The direct USB option is not part of this mode group, although `run` still checks for
		// it.
		groups.add(new OptionGroup().createGroup(MULTICAST_OPTION, LOCAL_BROADCAST_OPTION, SUBNET_OPTION, DIRECTED_BROADCAST_OPTION, DRIVER_USB_OPTION));
		groups.add(new OptionGroup().createGroup(JSON_OPTION, XML_OPTION, ZebraCommandConstants.VERBOSE_OPTION));
	}

	@Override
	public String getCommandName() {
		return "discover";
	}

	@Override
	public String getDescription() {
		return "Discover printers";
	}

	@Override
	public String getExamples() {
		// Each example line starts with a tab and ends with `%n`, so the concatenated examples
		// print one per line.
		String formattedLocal = String.format("\t%s %s --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), LOCAL_BROADCAST_OPTION.getLongName());
		String subnet = String.format("\t%s %s --%s 1.2.3.*%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), SUBNET_OPTION.getLongName());
		String range = String.format("\t%s %s --%s 1.2.3.4-100%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), SUBNET_OPTION.getLongName());
		String usb = String.format("\t%s %s --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), DRIVER_USB_OPTION.getLongName());
		String xml = String.format("\t%s %s --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), XML_OPTION.getLongName());
		String json = String.format("\t%s %s --%s 5 --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), MULTICAST_OPTION.getLongName(), JSON_OPTION.getLongName());
		
		return "Find printers using local search:\n" +
			formattedLocal + 
			"Find all printers in a subnet:\n" +
			subnet +
			"Find all printers in a range:\n" +
			range +
			"Find all USB printers:\n" +
			usb + 
			"Find printers and return in XML\n" +
			xml + 
			"Find printers with 5 hops and return in JSON\n" +
			json;
	}

	@Override
	protected Range getExpectedArgRange() {
		// Discover takes no positional arguments; everything is given through options.
		return ZebraCommandConstants.ZERO_ARG_RANGE;
	}

	@Override
	public String getHelpMessage() {
		return getDefaultHelpMessage();
	}

	@Override
	public void run(ParsedArguments parsedArguments) throws Exception {
		// The handler gets both format flags, so output formatting is decided there and not in
		// this method.
		CommandLineDiscoHandler dh = new CommandLineDiscoHandler(parsedArguments.containsOption(XML_OPTION), parsedArguments.containsOption(JSON_OPTION));

		int timeout;
		if(parsedArguments.containsOption(TIMEOUT_OPTION)) {
			// A non-numeric value makes `Integer.parseInt` throw `NumberFormatException`, which
			// propagates out of `run`.
			timeout = Integer.parseInt(parsedArguments.getOptionArgument(TIMEOUT_OPTION));
			verboseFormatPrint("Discovery timeout set to: %d ms%n", timeout);
		} else {
			timeout = DEFAULT_TIMEOUT;
			verboseFormatPrint("Setting timeout to default of %d ms%n", timeout);
		}

		//Options are checked top down; only the first one present is used
		if(parsedArguments.containsOption(MULTICAST_OPTION)) {
			int ttl = Integer.parseInt(parsedArguments.getOptionArgument(MULTICAST_OPTION));
			verboseFormatPrint("Performing multicast with %d hops%n", ttl);
			// Multicast is called without the timeout computed above; only the hop count is
			// passed.
			NetworkDiscoverer.multicast(dh, ttl);
		} else if(parsedArguments.containsOption(LOCAL_BROADCAST_OPTION)) {
			verbosePrint("Performing local broadcast");
			NetworkDiscoverer.localBroadcast(dh, timeout);
		} else if(parsedArguments.containsOption(SUBNET_OPTION)) {
			String address = parsedArguments.getOptionArgument(SUBNET_OPTION);
			verboseFormatPrint("Scanning subnet %s%n", address);
			NetworkDiscoverer.subnetSearch(dh, address, timeout);
		} else if(parsedArguments.containsOption(DIRECTED_BROADCAST_OPTION)) {
			String address = parsedArguments.getOptionArgument(DIRECTED_BROADCAST_OPTION);
			verboseFormatPrint("Performing directed broadcast of %s%n", address);
			NetworkDiscoverer.directedBroadcast(dh, address, timeout);
		} else if(parsedArguments.containsOption(DRIVER_USB_OPTION)) {
			verbosePrint("Scanning Driver USB ports");
			// Driver discovery returns a finished list, so each printer is handed to the handler
			// here in turn.
			for(DiscoveredPrinterDriver p : UsbDiscoverer.getZebraDriverPrinters()) {
				dh.foundPrinter(p);
			}
			// No discoverer calls `discoveryFinished` in the USB branches, so it is called
			// explicitly after the loop.
			dh.discoveryFinished();
		} else if(parsedArguments.containsOption(DIRECT_USB_OPTION)) {
			verbosePrint("Scanning USB ports");
			for(DiscoveredUsbPrinter p: UsbDiscoverer.getZebraUsbPrinters(new ZebraPrinterFilter())) {
				dh.foundPrinter(p);
			}
			dh.discoveryFinished();
		} else {
			verbosePrint("Performing default discovery");
			// With no mode option given, this default search runs, and it also receives no
			// timeout.
			NetworkDiscoverer.findPrinters(dh);
		}
	}
}
