/*
 * Converts a TTF or TTE font into printer form and either downloads it to a Link-OS printer or
 * writes it to a file or standard output. The font is read from an optional positional path, or
 * from standard input when no path is given. run first fixes the font type, then opens the input.
 * It then takes the printer path only when a connection string could be resolved, and otherwise
 * the stream path. Option groups pair the TTF and TTE flags, and the printer and save options. The
 * stored font name defaults to E:FONT.TTF or E:FONT.TTE unless a name is given.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionBuilder;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.OptionGroup;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.FontConverterZpl;
import com.zebra.sdk.printer.NotALinkOsPrinterException;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.util.internal.Range;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;

public class ConvertFontCommand extends Command {
    /**
     * This is the position of the optional font path among the positional arguments. ARG_RANGE
     * allows zero or one argument, so an absent path means reading from standard input.
     */
    private static final int FONT_FILEPATH_INDEX = 0;

    private static final String TTE = "tte";
    private static final String TTF = "ttf";

    private static final Option TTF_OPTION = new Option("f", "ttf", "Convert as TTF");
    private static final Option TTE_OPTION = new Option("e", "tte", "Convert as TTE");

    private static final Option NAME_OPTION = new Option("n", "name",
            "Name of the font to be stored on the printer. Will default to E:FONT."
            + "[TTF|TTE]")
    .addArg("pathName", true);

    private static final Option SAVE_OPTION = new Option("s", "save", "Save output to local file")
    .addArg("filePath", true);

    private static final Option PRINTER_OPTION = new Option("p", "printer",
            "Printer to send the font").addArg("printerName", true);

    private static final Range ARG_RANGE = new Range(0, 1);

    public ConvertFontCommand() {
        options.add(NAME_OPTION);
        options.add(TTE_OPTION);
        options.add(TTF_OPTION);
        options.add(SAVE_OPTION);
        options.add(PRINTER_OPTION);
        options.add(ZebraCommandConstants.DRIVER_OPTION);
        options.add(ZebraCommandConstants.TCP_OPTION);

        // Creates two groups: one of the TTF and TTE flags, and one of the printer and save
        // destinations. They are added next to the shared TCP/USB group.
        groups.add(new OptionGroup().createGroup(TTF_OPTION, TTE_OPTION));
        groups.add(new OptionGroup().createGroup(PRINTER_OPTION, SAVE_OPTION));
        groups.add(ZebraCommandConstants.TCP_USB_GROUP);
    }

    /**
     * The type is chosen in this order: -e, then -f, then the input file's extension, with TTF as
     * the default. For example, font.TTE with no flags gives tte, font.otf gives ttf, and standard
     * input gives ttf.
     */
    private String determineTypeToSave(ParsedArguments commandLine) {
        String saveAs = TTF;
        if (commandLine.containsOption(TTE_OPTION)) {
            saveAs = TTE;
        } else if (commandLine.containsOption(TTF_OPTION)) {
            saveAs = TTF;
        } else if (commandLine.getArg(FONT_FILEPATH_INDEX) != null) {
            // If we are reading from a file, check the file extension
            String inputFileExtension = FilenameUtils.getExtension(commandLine.getArg(FONT_FILEPATH_INDEX));
            // The extension match ignores case, but the returned value is always the lowercase
            // constant.
            if (inputFileExtension.equalsIgnoreCase(TTE)) {
                saveAs = TTE;
            } else if (inputFileExtension.equalsIgnoreCase(TTF)) {
                saveAs = TTF;
            }
        }
        verboseFormatPrint("Coverting as %s%n", saveAs);
        return saveAs;
    }

    /**
     * Returns null when no printer option is given, and passes up any exception from resolving it.
     * run treats null as the signal to write to a stream instead.
     */
    private String getConnectionString(ParsedArguments commandLine) throws Exception {
        if (commandLine.containsOption(PRINTER_OPTION)) {
            String printerString = commandLine.getOptionArgument(PRINTER_OPTION);
            return this.getConnectionFromArgs(commandLine, printerString);
        }
        return null;
    }

    private String getDefaultFontName(String fileExtension) {
        // The extension is uppercased into a fixed path. For example, tte becomes E:FONT.TTE.
        return String.format("E:FONT.%s", fileExtension.toUpperCase());
    }

    private InputStream getFontInputStream(ParsedArguments commandLine) throws FileNotFoundException {
        InputStream fontInput;
        String inputFileName = commandLine.getArg(FONT_FILEPATH_INDEX);
        if (inputFileName != null) {
            verboseFormatPrint("Reading from %s%n", inputFileName);
            fontInput = new FileInputStream(inputFileName);
        } else {
            verbosePrint("Reading from System in%n");
            // Standard input is used when no path was given. It can only be read once per run.
            fontInput = System.in;
        }
        return fontInput;
    }

    private String getFontName(ParsedArguments commandLine, String fileExtension) {
        String fontName;
        if (commandLine.containsOption(NAME_OPTION)) {
            fontName = commandLine.getOptionArgument(NAME_OPTION);
        } else {
            fontName = getDefaultFontName(fileExtension);
        }
        verboseFormatPrint("Font name %s%n", fontName);
        return fontName;
    }

    private void sendFontToOutputStream(ParsedArguments commandLine, String fileExtension, InputStream fontInput) throws Exception {
        OutputStream fontOutput = null;
        try {
            // Output goes to the named file when -s is given, otherwise to standard output.
            if (commandLine.containsOption(SAVE_OPTION)) {
                String outputFileName = commandLine.getOptionArgument(SAVE_OPTION);
                verboseFormatPrint("Saving font to file %s%n", outputFileName);
                fontOutput = new FileOutputStream(outputFileName);
            } else {
                verbosePrint("Outputting font to system out.");
                fontOutput = System.out;
            }
            // fileExtension comes from determineTypeToSave, so it is either ttf or tte and exactly
            // one branch runs.
            if (fileExtension.equalsIgnoreCase(TTF)) {
                FontConverterZpl.saveAsTtfPrinterFont(fontInput, fontOutput, getFontName(commandLine, TTF));
            } else if (fileExtension.equalsIgnoreCase(TTE)) {
                FontConverterZpl.saveAsTtePrinterFont(fontInput, fontOutput, getFontName(commandLine, TTE));
            }
        } finally {
            // Only a FileOutputStream is closed here. System.out stays open for the rest of the
            // process. The input is closed as on the printer path.
            if (fontOutput instanceof FileOutputStream) {
                fontOutput.close();
            }
            fontInput.close();
        }
    }

    private void sendFontToPrinter(ParsedArguments commandLine, String fileExtension, InputStream fontInput, String printerConnectionString)
            throws ConnectionException, ZebraPrinterLanguageUnknownException, IOException, NotALinkOsPrinterException {
        Connection connection = null;
        try {
            connection = ConnectionBuilder.build(printerConnectionString);
            connection.open();
            ZebraPrinter printer = ZebraPrinterFactory.getInstance(connection);
            // A null result is turned into NotALinkOsPrinterException before any download is
            // attempted. Font download is only done through the Link-OS interface.
            ZebraPrinterLinkOs linkOsPrinter = ZebraPrinterFactory.createLinkOsPrinter(printer);
            if (linkOsPrinter == null) {
                throw new NotALinkOsPrinterException();
            }
            if (fileExtension.equalsIgnoreCase(TTF)) {
                verbosePrint("Sending TTF to printer.");
                linkOsPrinter.downloadTtfFont(fontInput, getFontName(commandLine, TTF));
            } else if (fileExtension.equalsIgnoreCase(TTE)) {
                verbosePrint("Sending TTE to printer.");
                linkOsPrinter.downloadTteFont(fontInput, getFontName(commandLine, TTE));
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
            // The input is closed after the connection, even on failure. This includes System.in
            // when the font was read from standard input.
            fontInput.close();
        }
    }

    @Override
    public String getCommandName() {
        return "convertfont";
    }

    @Override
    public String getDescription() {
        return "Converts a TTF/TTE font for storage on a Zebra Printer.";
    }

    @Override
    public String getExamples() {
        String defaultExample = String.format("\t%s %s /path/to/my/font.tte%n", ZebraCommandConstants.CMD_PREFIX, this.getCommandName());

        String driverOption = ZebraCommandConstants.DRIVER_OPTION.getLongName();
        String namedExample = String.format("\t%s %s /path/to/my/font.ttf --%s --%s 1.2.3.4 --%s E:ASDF.TTF%n",
                ZebraCommandConstants.CMD_PREFIX, this.getCommandName(), TTF_OPTION.getLongName(), PRINTER_OPTION.getLongName(), NAME_OPTION.getLongName());
        String saveExample = String.format("\t%s %s /path/to/font.tte --%s --%s convertedFont.zpl%n",
                ZebraCommandConstants.CMD_PREFIX, this.getCommandName(), TTE_OPTION.getLongName(), SAVE_OPTION.getLongName());
        String driverExample = String.format("\t%s %s /path/to/my/font.ttf --%s --%s \"ZDesigner QLn420\" --%s --%s E:ASDF.TTF%n",
                ZebraCommandConstants.CMD_PREFIX, this.getCommandName(), TTF_OPTION.getLongName(), PRINTER_OPTION.getLongName(), driverOption,
                NAME_OPTION.getLongName());
        String printDriverlessExample = String.format("\t%s %s /path/to/my/font.ttf --%s --%s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\"  --%s E:ASDF.TTF%n",
                ZebraCommandConstants.CMD_PREFIX, this.getCommandName(), TTF_OPTION.getLongName(), PRINTER_OPTION.getLongName(), NAME_OPTION.getLongName());

        return "Convert a font file\n" + defaultExample + "Convert a font file as TTF and store onto a printer, named E:ASDF.TTF\n"
                + namedExample + "Convert a font as a TTE and save to local file system\n" + saveExample
                + "Convert a font file as TTF and store onto a printer via ZDesigner Driver, named E:ASDF.TTF\n" + driverExample
                + "Convert a font file as TTF and store onto a printer via Driverless USB, named E:ASDF.TTF\n" + printDriverlessExample;
    }

    @Override
    protected Range getExpectedArgRange() {
        return ARG_RANGE;
    }

    @Override
    public String getHelpMessage() {
        return getDefaultHelpWithCustomUsage(String.format("usage: %s %s <fontFile> [<options>]%n", ZebraCommandConstants.CMD_PREFIX,
                this.getCommandName()));
    }

    @Override
    public void run(ParsedArguments commandLine) throws Exception {
        // The type is fixed and the input opened before the destination is chosen. A missing input
        // file therefore fails before any printer connection is attempted.
        String fileExtension = determineTypeToSave(commandLine);
        InputStream fontInput = getFontInputStream(commandLine);
        String printerConnectionString = getConnectionString(commandLine);
        // A non-null connection string selects the printer. Without a printer option the font is
        // written to the save file or to standard output.
        if (printerConnectionString != null) {
            sendFontToPrinter(commandLine, fileExtension, fontInput, printerConnectionString);
        } else {
            sendFontToOutputStream(commandLine, fileExtension, fontInput);
        }
    }
}
