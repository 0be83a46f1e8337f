/*
 * Lists the files stored on a printer and prints their names to standard output. run takes the
 * printer argument and an optional name filter, asks PrinterUtil.listFiles for matching names over
 * the connection built by getConnectionFromArgs, and stops with a message when nothing matches.
 * Otherwise listFiles picks the output form from the parsed options: indented JSON, an XML element
 * tree built by printFilesAsXml, or one name per line.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.OptionGroup;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.PrinterUtil;
import com.zebra.sdk.util.internal.JacksonObjectMapperFactory;
import com.zebra.sdk.util.internal.Range;
import com.zebra.sdk.util.internal.XmlUtil;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Zebra command line command for listing files on the printer
 */
public class ListFilesCommand extends Command {

    /**
     * Positions of the positional arguments: the printer at 0 and the optional name filter at 1.
     */
    private static final int CONNECTION_ARG_INDEX = 0;
    private static final int FILTER_INDEX = 1;
    /**
     * Filter used when no second argument is given; run prints the all-files verbose message in
     * that case.
     */
    private static final String DEFAULT_FILTER = "*:*.*";

    /**
     * Accepts one or two positional arguments, matching the printer plus optional filter read in
     * run.
     */
    private static final Range ARG_RANGE = new Range(1, 2);

    private static final Option XML_OPTION = new Option("x", "xml", "Output files as XML");
    private static final Option JSON_OPTION = new Option("j", "json", "Output files as JSON");

    /**
     * Fills the options and groups inherited from Command; the verbose, XML and JSON options are
     * registered as one group, and the shared TCP/USB connection group is added as well.
     */
    public ListFilesCommand() {
        options.add(ZebraCommandConstants.DRIVER_OPTION);
        options.add(ZebraCommandConstants.TCP_OPTION);

        options.add(XML_OPTION);
        options.add(JSON_OPTION);

        groups.add(ZebraCommandConstants.TCP_USB_GROUP);
        groups.add(new OptionGroup().createGroup(ZebraCommandConstants.VERBOSE_OPTION,
                                                 XML_OPTION, JSON_OPTION));
    }

    /**
     * Print the files as JSON, XML or plain lines, based upon the options in args
     */
    private void listFiles(String[] files, ParsedArguments args) throws Exception {
        // JSON is tested first, so if both --json and --xml reach here the JSON form is printed.
        // For files {"E:A.ZPL"} the output is an indented object with a single "files" key holding
        // that one-element array.
        if (args.containsOption(JSON_OPTION)) {
            Map<String, String[]> map = new HashMap<String, String[]>();
            map.put("files", files);
            System.out.println(JacksonObjectMapperFactory.getInstance().enable(SerializationFeature.INDENT_OUTPUT)
                    .writeValueAsString(map));
        } else if (args.containsOption(XML_OPTION)) {
            printFilesAsXml(files);
        } else {
            // Plain form: one file name per line, in the order returned by the printer query.
            for (String file : files) {
                System.out.println(file);
            }
        }
    }

    /**
     * Print the list of files as XML
     */
    private void printFilesAsXml(String[] files) throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        Document doc = docBuilder.newDocument();
        // The root element is never appended to doc; XmlUtil.xmlToString is given the element
        // itself, so only this subtree is serialized. For files {"E:A.ZPL", "E:B.ZPL"} the tree is
        // PRINTER_FILES with two FILE children carrying those names as text.
        Element printerFiles = doc.createElement("PRINTER_FILES");

        for (String file : files) {
            Element fileXmlTag = doc.createElement("FILE");
            fileXmlTag.appendChild(doc.createTextNode(file));
            printerFiles.appendChild(fileXmlTag);
        }

        System.out.println(XmlUtil.xmlToString(printerFiles));
    }

    @Override
    public String getCommandName() {
        return "ls";
    }

    @Override
    public String getDescription() {
        return "Lists the files on the remote printer";
    }

    @Override
    public String getExamples() {
        // Concatenates the example blocks; each ends with %n, so they print as separate entries.
        return allFilesOnPort6101Example()
             + filesOnEDriveExample() + filesOnEDriveByDriverExample()
             + filesOnEDriveForJsonOutputExample() + filesOnEDriveUsbDirectExample();
    }

    @Override
    protected Range getExpectedArgRange() {
        return ARG_RANGE;
    }

    private String allFilesOnPort6101Example() {
        return "List all the files on a printer connecting to port 6101\n"
            + String.format("\t%s %s 1.2.3.4:6101%n",
                            ZebraCommandConstants.CMD_PREFIX, getCommandName());
    }

    private String filesOnEDriveExample() {
        return "List all zpl files on the E drive on a printer\n"
            + String.format("\t%s %s 1.2.3.4 E:*.ZPL%n",
                            ZebraCommandConstants.CMD_PREFIX, getCommandName());
    }

    private String filesOnEDriveByDriverExample() {
        return "List all zpl files on the E drive on a printer via ZDesigner Driver\n"
        + String.format("\t%s %s \"ZDesigner QLn320\" E:*.ZPL --%s%n",
                        ZebraCommandConstants.CMD_PREFIX, getCommandName(), ZebraCommandConstants.DRIVER_OPTION.getLongName());
    }

    private String filesOnEDriveForJsonOutputExample() {
        return "List all zpl files on the E drive on a printer outputing as JSON\n"
            + String.format("\t%s %s 1.2.3.4 E:*.ZPL --%s%n",
                            ZebraCommandConstants.CMD_PREFIX, getCommandName(), JSON_OPTION.getLongName());
    }

    private String filesOnEDriveUsbDirectExample() {
      return "List all zpl files on the E drive on a printer via Driverless USB\n"
          + String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" E:*.ZPL%n",
                              ZebraCommandConstants.CMD_PREFIX, getCommandName());
      }

    @Override
    public String getHelpMessage() {
        String usage = String.format("usage: %s %s <printer> <optionalFilter>%n",
                ZebraCommandConstants.CMD_PREFIX, getCommandName());
        return getDefaultHelpWithCustomUsage(usage);
    }

    @Override
    public void run(ParsedArguments args) throws Exception {
        String filter;
        // A null second argument means no filter was given, so DEFAULT_FILTER is used instead.
        if (args.getArg(FILTER_INDEX) != null) {
            filter = args.getArg(FILTER_INDEX);
            verboseFormatPrint("Listing files matching %s%n", filter);
        } else {
            verbosePrint("Listing all files");
            filter = DEFAULT_FILTER;
        }

        // The connection string is resolved from the printer argument and the connection options
        // before the query; the filter is passed through unchanged.
        String[] files = PrinterUtil.listFiles(getConnectionFromArgs(args, args.getArg(CONNECTION_ARG_INDEX)), filter);

        // An empty result prints a fixed plain-text message regardless of --json or --xml, so the
        // structured forms never show an empty list.
        if (files.length == 0) {
            System.out.println("No files found.");
            return;
        }

        listFiles(files, args);
    }

}
