/*
 * Sends XML or CSV data to a printer using a template, or writes the generated output to a file.
 * run gathers the input stream from getInputSource, the optional template path and label quantity,
 * and an output stream that is either a --save file or standard output, then dispatches to
 * XmlPrinter or CsvPrinter according to the format option. The input may be an existing file, the
 * second argument taken as literal data, or piped standard input when that argument is absent. One
 * of --xml or --csv must be given, or run throws.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.OptionGroup;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.CsvPrinter;
import com.zebra.sdk.printer.XmlPrinter;
import com.zebra.sdk.util.internal.Range;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Zebra command line command for printing files
 */
public class PrintCommand extends Command {

    /**
     * Argument positions: printer first, then the file path or literal data to print.
     */
    private static final int CONNECTION_ARG_INDEX = 0;
    private static final int PRINT_ARG_INDEX = 1;

    /**
     * Template, save and quantity options each take a value, read back in run and getTemplateFile
     * with getOptionArgument.
     */
    private static final Option TEMPLATE_FILE =
            new Option("t", "template", "Template File").addArg("filePath", true);
    private static final Option SAVE_OPTION =
            new Option("s", "save", "Save output to file").addArg("filePath", true);
    private static final Option QUANTITY_OPTION =
            new Option("q", "quantity", "Label Quantity").addArg("num", true);

    /**
     * Format switches; run checks XML before CSV, so XML wins if both are seen.
     */
    private static final Option XML_OPTION = new Option("x", "xml", "XML print");
    private static final Option CSV_OPTION = new Option("c", "csv", "CSV print");

    /**
     * One or two positional arguments; with only the printer given, the data comes from standard
     * input.
     */
    private static final Range ARG_RANGE = new Range(1, 2);

    public PrintCommand() {
        options.add(TEMPLATE_FILE);
        options.add(SAVE_OPTION);
        options.add(QUANTITY_OPTION);

        options.add(XML_OPTION);
        options.add(CSV_OPTION);

        // Groups the two format switches and adds the shared TCP/USB connection group.
        groups.add(new OptionGroup().createGroup(XML_OPTION, CSV_OPTION));
        groups.add(ZebraCommandConstants.TCP_USB_GROUP);
    }

    /**
     * This function will attempt to open the second argument given as a file for input, or use it as
     * raw data if it is not valid file. This way, both raw data and files can be used as input.
     * If second arg is not defined, attempts to use data piped into standard in.
     */
    private InputStream getInputSource(ParsedArguments args) throws FileNotFoundException, IOException {
        // Null when only the printer argument was supplied.
        String printURI = args.getArg(PRINT_ARG_INDEX);

        if (printURI != null) {
            File f = new File(printURI);
            // A path that exists wins over the literal reading, so data that happens to match a
            // file name is read from that file instead.
            if (f.exists()) {
                verboseFormatPrint("Using file %s%n", printURI);
                return new FileInputStream(f);
            }
            
            // Found no file, use second argument as raw input.
            // This way, users can either send in data or a file.
            System.out.println("Could not find file, interpreting second argument as data.");
            // getBytes() encodes with the platform default charset; for "hello,world" the stream
            // holds those 11 characters as bytes.
            return new ByteArrayInputStream(printURI.getBytes());
        }

        // available() reports bytes readable without blocking; zero here stops the command with an
        // IOException before any printing starts.
        if (System.in.available() == 0) {
            throw new IOException("No data to read from standard in.");
        }

        return System.in;        
    }

    /**
     * Returns null when --template is absent; that null is passed on to the printer class
     * unchanged.
     */
    private String getTemplateFile(ParsedArguments args) throws IllegalArgumentException {
        if (args.containsOption(TEMPLATE_FILE)) {
            return args.getOptionArgument(TEMPLATE_FILE);
        } else {
            return null;
        }
    }

    @Override
    public String getCommandName() {
        return "print";
    }

    @Override
    public String getDescription() {
        return "Print XML or CSV files";
    }

    @Override
    public String getExamples() {
        // Concatenates the six example blocks shown in help.
        return printXmlFileExample() + printCsvFileExample()
             + printXmlFileToSpecifiedNumberOfTimes() + printCsvDataExample()
             + printCsvByDriverExample() + printCsvByDriverlessExample();
    }

    @Override
    protected Range getExpectedArgRange() {
        return ARG_RANGE;
    }

    private String printXmlFileExample() {
        return "Print an XML file using a template file\n"
                + String.format("\t%s %s 1.2.3.4 /path/to/my/file.xml --%s /path/to/template.zpl --%s %n",
                                ZebraCommandConstants.CMD_PREFIX, getCommandName(),
                                TEMPLATE_FILE.getLongName(), XML_OPTION.getLongName());
    }

    private String printCsvFileExample() {
        return "Print a CSV file using a template file, and save generated output to file\n"
                + String.format("\t%s %s 1.2.3.4 /path/to/my/file.csv --%s /path/to/template.zpl --%s out.zpl --%s %n",
                                ZebraCommandConstants.CMD_PREFIX, getCommandName(), TEMPLATE_FILE.getLongName(),
                                SAVE_OPTION.getLongName(), CSV_OPTION.getLongName());
    }

    private String printXmlFileToSpecifiedNumberOfTimes() {
        return "Print 10 copies of a XML file\n"
                + String.format("\t%s %s 1.2.3.4 /path/to/file.xml --%s template.zpl --%s 10 --%s %n",
                                ZebraCommandConstants.CMD_PREFIX, getCommandName(),
                                TEMPLATE_FILE.getLongName(), QUANTITY_OPTION.getLongName(), XML_OPTION.getLongName());
    }

    /**
     * The data here is the quoted "hello,world" argument; since it is not an existing file,
     * getInputSource sends it as literal CSV data.
     */
    private String printCsvDataExample() {
        return "Print data using a sample template file [^XA^DFR:template.zpl^FO100,100^A0N,50,50^FN1^FS^FO100,200^A0N,50,50^FN2^FS^XZ]\n"
                + String.format("\t%s %s 1.2.3.4 \"hello,world\" --%s template.zpl --%s %n",
                                ZebraCommandConstants.CMD_PREFIX, getCommandName(), 
                                TEMPLATE_FILE.getLongName(), CSV_OPTION.getLongName());
    }

    private String printCsvByDriverExample() {
        return "Print 2 copies of the data via ZDesigner Driver with verbose output\n"
                + String.format("\t%s %s \"ZDesigner QLn320\" \"hello,world\" --%s template.zpl --%s 2 --%s --%s --%s %n",
                                ZebraCommandConstants.CMD_PREFIX, getCommandName(), 
                                TEMPLATE_FILE.getLongName(), QUANTITY_OPTION.getLongName(),
                        ZebraCommandConstants.DRIVER_OPTION.getLongName(),
                        ZebraCommandConstants.VERBOSE_OPTION.getLongName(), CSV_OPTION.getLongName());
    }

    private String printCsvByDriverlessExample() {
        return "Print 2 copies of the data via Driverless USB with verbose output\n"
                + String.format("\t%s %s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" \"hello,world\" --%s template.zpl --%s 2 --%s --%s %n",
                    ZebraCommandConstants.CMD_PREFIX, getCommandName(), 
                    TEMPLATE_FILE.getLongName(), QUANTITY_OPTION.getLongName(),
                    ZebraCommandConstants.VERBOSE_OPTION.getLongName(), CSV_OPTION.getLongName());
    }

    @Override
    public String getHelpMessage() {
        String usage = String.format("usage: %s %s <printer> <fileToPrint> [<options>]%n",
                ZebraCommandConstants.CMD_PREFIX, getCommandName());
        return getDefaultHelpWithCustomUsage(usage);
    }

    @Override
    public void run(ParsedArguments args) throws Exception {
        InputStream in = getInputSource(args);
        String template = getTemplateFile(args);

        // Kept as the raw option string, or null when --quantity is absent; no number parsing
        // happens here.
        String numOfPrints =
                args.containsOption(QUANTITY_OPTION) ? args.getOptionArgument(QUANTITY_OPTION) : null;
        OutputStream out;
        if (args.containsOption(SAVE_OPTION)) {
            // output to file if desired
            out = new FileOutputStream(args.getOptionArgument(SAVE_OPTION));
        } else {
            // Without --save the generated output goes to standard output, the same stream used
            // for the "Could not find file" notice.
            out = System.out;
        }

        // The connection is resolved inside each branch, so no connection string is built when
        // neither format is given. An input or output file is closed on every path.
        try {
            if (args.containsOption(XML_OPTION)) {
                verbosePrint("Xml Print...");
                XmlPrinter.print(getConnectionFromArgs(args, args.getArg(CONNECTION_ARG_INDEX)),
                        in, template, numOfPrints, out, isVerbose);
            } else if (args.containsOption(CSV_OPTION)) {
                verbosePrint("Csv Print...");
                CsvPrinter.print(getConnectionFromArgs(args, args.getArg(CONNECTION_ARG_INDEX)),
                        in, template, numOfPrints, out, isVerbose);
            } else {
                // Reached when neither format option is present; the message names both long options,
                // giving "Either --xml or --csv option must be specified".
                throw new IllegalArgumentException("Either --" + XML_OPTION.getLongName() +
                        " or --" + CSV_OPTION.getLongName() + " option must be specified");
            }
        } finally {
            if (in instanceof FileInputStream) {
                in.close();
            }
            if (out instanceof FileOutputStream) {
                out.close();
            }
        }

    }
}
