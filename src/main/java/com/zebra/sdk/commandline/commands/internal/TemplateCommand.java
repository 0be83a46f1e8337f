/*
 * Fills a template file with records from an XML or CSV data file for the "template" command. run
 * first checks that both positional paths exist. It then uses the format flag to choose XmlPrinter
 * or CsvPrinter and passes it the opened data stream, the template path and an output stream.
 * getOutputStream supplies that stream: the file named by --save, or standard output otherwise.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.OptionGroup;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.printer.CsvPrinter;
import com.zebra.sdk.printer.XmlPrinter;
import com.zebra.sdk.util.internal.Range;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TemplateCommand extends Command{

	/**
	 * Takes a required file path value; Parser gives an option the next token only if that token
	 * is not option-shaped, so the path must follow --save directly.
	 */
	private static final Option SAVE_OPTION = new Option("s", "save", "Save output to file")
													.addArg("filePath", true);
	private static final Option XML_OPTION = new Option("x", "xml", "XML print");
	private static final Option CSV_OPTION = new Option("c", "csv", "CSV print");
	/**
	 * Positional order is data file first and template second, matching the usage line built in
	 * getHelpMessage.
	 */
	private static final int XML_CSV_FILE_INDEX = 0;
	private static final int TEMPLATE_ARG_INDEX = 1;
	
	
	public TemplateCommand() {
		super();
		addOptions(SAVE_OPTION, XML_OPTION, CSV_OPTION);
		// createGroup returns a new group holding XML and CSV, and OptionGroup.isValid rejects
		// that group when both flags are present, so at most one format can be chosen.
		groups.add(new OptionGroup().createGroup(XML_OPTION, CSV_OPTION));
	}
	
	@Override
	public String getCommandName() {
		return "template";
	}

	@Override
	public String getDescription() {
		return "Fill in a zpl/cpcl template file with xml or csv";
	}
	
	@Override
	protected Range getExpectedArgRange() {
		return ZebraCommandConstants.TWO_ARG_RANGE;
	}
	
	@Override
	public void run(ParsedArguments args) throws Exception {
		// Both paths are checked before any format flag is read, so a missing file is reported
		// even when neither flag was given.
		checkFilesExist(args.getArg(XML_CSV_FILE_INDEX), args.getArg(TEMPLATE_ARG_INDEX));
		// The format flags take no value, so they belong after the two paths: for "template a.xml
		// --xml b.zpl" the parser stores b.zpl as the value of xml and leaves only one positional
		// argument.
		if(args.containsOption(XML_OPTION)) {
			verbosePrint("Processing as XML.");
			doXmlTemplate(args);
		} else if(args.containsOption(CSV_OPTION)) {
			verbosePrint("Processing as CSV.");
			doCsvTemplate(args);
		} else {
			// Reached when neither flag is present; ZebraCommandLineApp maps this
			// IllegalArgumentException to exit code 200.
			throw new IllegalArgumentException(String.format("Must specify either --%s or --%s", XML_OPTION.getLongName(), CSV_OPTION.getLongName()));
		}
	}
	
	private void checkFilesExist(String dataFile, String templateFile) {
		File data = new File(dataFile);
		File template = new File(templateFile);
		verbosePrint("Checking valid file paths...");
		// Only existence is tested, and a missing data file or a missing template gives the same
		// combined message.
		if(!data.exists() || !template.exists()) {
			throw new IllegalArgumentException("Must specify a valid data and template file.");
		}
		verbosePrint("Valid.");
	}
	
	private void doCsvTemplate(ParsedArguments args) throws FileNotFoundException, IOException, ConnectionException {

		// The data file is opened as a stream here, while the template is handed over by its path.
		InputStream in = new FileInputStream(args.getArg(XML_CSV_FILE_INDEX));
		OutputStream out = getOutputStream(args);
		try {
			CsvPrinter.print(in, args.getArg(TEMPLATE_ARG_INDEX), "1", out);
		} finally {
			in.close();
			if(out instanceof FileOutputStream) {
				out.close();
			}
		}
		
	}

	private void doXmlTemplate(ParsedArguments args) throws FileNotFoundException, IOException {
		InputStream in = new FileInputStream(args.getArg(XML_CSV_FILE_INDEX));
		OutputStream out = getOutputStream(args);
		try {
			XmlPrinter.print(in, args.getArg(TEMPLATE_ARG_INDEX), "1", out);
		} finally {
			in.close();
			if(out instanceof FileOutputStream) {
				out.close();
			}
		}
	}
	
	/**
	 * A --save path gets a new FileOutputStream, which creates or truncates that file; without
	 * --save the filled template goes to System.out.
	 */
	private OutputStream getOutputStream(ParsedArguments args) throws FileNotFoundException {
		OutputStream out;
		if(args.containsOption(SAVE_OPTION)) {
			String fileName = args.getOptionArgument(SAVE_OPTION);
			verboseFormatPrint("Printing processed template to %s%n", fileName);
			out = new FileOutputStream(fileName);
		} else {
			verbosePrint("Printing processed template to standard output.");
			out = System.out;
		}
		return out;
	}
	
	@Override
	public String getExamples() {
		return "Process zpl template with XML data, outputting to command line\n"
				+ String.format("\t%s %s /path/to/data.xml /path/to/template.zpl --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), XML_OPTION.getLongName())
				+ "Process zpl template with CSV data, saving to file\n"
				+ String.format("\t%s %s /path/to/data.csv /path/to/template.zpl --%s /path/to/save.zpl --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), SAVE_OPTION.getLongName(), CSV_OPTION.getLongName());
	}
	
	@Override
	public String getHelpMessage() {
		String usage = String.format(
				"usage: %s %s <csvOrXmlFile> <templateFile> [<options>]%n", 
				ZebraCommandConstants.CMD_PREFIX, 
				getCommandName());
		return getDefaultHelpWithCustomUsage(usage);
	}
}
