/*
 * Converts a local image file into a printer graphic stored under a remote name and sends the
 * result to a printer, a local file or standard output. run checks the size options, gets the
 * remote name and the output stream from the helper methods, and opens a printer connection only
 * when the stream is a PrinterConnectionOutputStream. It then loads the image, reads the optional
 * width and height, and passes everything to PrinterUtil.convertGraphic. The finally block closes
 * that same printer connection whether the conversion succeeds or throws.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.comm.DriverPrinterConnection;
import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.OptionGroup;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.graphics.ZebraImageFactory;
import com.zebra.sdk.graphics.ZebraImageI;
import com.zebra.sdk.printer.PrinterUtil;
import com.zebra.sdk.printer.internal.PrinterConnectionOutputStream;
import com.zebra.sdk.util.internal.Range;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ConvertGraphicCommand extends Command {

  /**
   * Used as the remote name when no name option is given, and also built into that option's help
   * text.
   */
  private static final String DEFAULT_REMOTE_FILE = "E:IMG.GRF";

  /**
   * The image path is the first positional argument, the only one the expected argument range
   * allows for.
   */
  private static final int GRAPHIC_FILE_INDEX = 0;

  private static final Option HEIGHT_OPTION = new Option("y", "height", "Image height in pixels").addArg("height", true);
  private static final Option WIDTH_OPTION = new Option("x", "width", "Image width in pixels").addArg("width", true);
  private static final Option REMOTE_NAME_OPTION = new Option("n", "name", "Name to save on the printer, if not given, will default to " + DEFAULT_REMOTE_FILE)
      .addArg("fileName", true);
  private static final Option SAVE_OPTION = new Option("s", "save", "Save to a local file").addArg("filePath", true);
  private static final Option PRINTER_OPTION = new Option("p", "printer", "Printer to send the graphic to.").addArg("destination", true);

  public ConvertGraphicCommand() {
    options.add(HEIGHT_OPTION);
    options.add(WIDTH_OPTION);
    options.add(REMOTE_NAME_OPTION);
    options.add(SAVE_OPTION);
    options.add(PRINTER_OPTION);
    options.add(ZebraCommandConstants.TCP_OPTION);
    options.add(ZebraCommandConstants.DRIVER_OPTION);

    // Save and printer are registered together as one group, next to the shared TCP/USB group.
    groups.add(new OptionGroup().createGroup(SAVE_OPTION, PRINTER_OPTION));
    groups.add(ZebraCommandConstants.TCP_USB_GROUP);
  }

  /**
   * The driver option decides how the destination string is read: it is wrapped in a
   * DriverPrinterConnection, or otherwise given to PrinterConnectionOutputStream as a connection
   * string. The stream is returned unopened, and run opens it.
   */
  private OutputStream createPrinterOutputStream(ParsedArguments parsedArgs) throws Exception {
    String connectionArg = parsedArgs.getOptionArgument(PRINTER_OPTION);
    OutputStream output;
    if (parsedArgs.containsOption(ZebraCommandConstants.DRIVER_OPTION)) {
      verboseFormatPrint("Creating ZDesigner Driver connection to %s%n", connectionArg);
      output = new PrinterConnectionOutputStream(new DriverPrinterConnection(connectionArg));
    } else {
      verboseFormatPrint("Creating connection to %s%n", connectionArg);
      output = new PrinterConnectionOutputStream(connectionArg);
    }
    return output;
  }

  /**
   * Picks the output in a fixed order: printer first, then save file, then System.out. If both
   * printer and save were present, the printer would win and the save path would be ignored.
   */
  private OutputStream getOutputStream(ParsedArguments parsedArgs) throws Exception {
    verbosePrint("Determining output");
    OutputStream printerStream;
    if (parsedArgs.containsOption(PRINTER_OPTION)) {
      printerStream = createPrinterOutputStream(parsedArgs);
    } else if (parsedArgs.containsOption(SAVE_OPTION)) {
      String saveFilePath = parsedArgs.getOptionArgument(SAVE_OPTION);
      verboseFormatPrint("Outputting to %s%n", saveFilePath);
      printerStream = new FileOutputStream(saveFilePath);
    } else {
      verbosePrint("Outputting to system out");
      printerStream = System.out;
    }
    return printerStream;
  }

  /**
   * Returns the name option's argument when present and DEFAULT_REMOTE_FILE otherwise, so the
   * result is never left unset.
   */
  private String getRemoteFilePath(ParsedArguments parsedArgs) {
    String remoteFilePath;
    if (parsedArgs.containsOption(REMOTE_NAME_OPTION)) {
      remoteFilePath = parsedArgs.getOptionArgument(REMOTE_NAME_OPTION);
    } else {
      remoteFilePath = DEFAULT_REMOTE_FILE;
    }
    verboseFormatPrint("Remote name %s%n", remoteFilePath);
    return remoteFilePath;
  }

  @Override
  public String getCommandName() {
    return "graphic";
  }

  @Override
  public String getDescription() {
    return "Converts a graphic for storage on a printer";
  }

  @Override
  public String getExamples() {
    StringBuilder examples = new StringBuilder();
    examples.append("Convert myPic.png and output to commandline\n")
        .append(String.format("\t%s %s /path/to/myPic.png%n", ZebraCommandConstants.CMD_PREFIX, getCommandName()))
        .append("Convert myPic.jpg, rename to E:PIC.GRF, and store it to the printer\n")
        .append(String.format("\t%s %s /path/to/myPic.png --%s E:PIC.GRF --%s 1.2.3.4%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), REMOTE_NAME_OPTION.getLongName(),
            PRINTER_OPTION.getLongName()))
        .append("Convert myPic.gif via port 6101, change its size, rename to myPic.png, using verbose mode\n")
        .append(String.format("\t%s %s /path/to/myPic.gif --%s 80 --%s 80 --%s E:PIC.GRF --%s 1.2.3.4:6101 --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), HEIGHT_OPTION.getLongName(),
            WIDTH_OPTION.getLongName(), REMOTE_NAME_OPTION.getLongName(), PRINTER_OPTION.getLongName(), ZebraCommandConstants.VERBOSE_OPTION.getLongName()))
        .append("Convert myPic.bmp via ZDesigner Driver connection\n")
        .append(String.format("\t%s %s /path/to/myPic.bmp --%s \"ZDesigner QLn320\" --%s%n", ZebraCommandConstants.CMD_PREFIX, getCommandName(), PRINTER_OPTION.getLongName(),
            ZebraCommandConstants.DRIVER_OPTION.getLongName()));
    return examples.toString();
  }

  @Override
  protected Range getExpectedArgRange() {
    return ZebraCommandConstants.ONE_ARG_RANGE;
  }

  /**
   * Only the usage line is custom; the rest of the help text comes from
   * getDefaultHelpWithCustomUsage.
   */
  @Override
  public String getHelpMessage() {
    String usage = String.format("usage: %s %s <graphicFile> [<options>]%n", ZebraCommandConstants.CMD_PREFIX, getCommandName());
    return getDefaultHelpWithCustomUsage(usage);
  }

  @Override
  public void run(ParsedArguments parsedArgs) throws Exception {
    // The XOR is true when exactly one of the two size options is present. For example, giving
    // only --height 80 throws here, before any connection is made, while giving both or neither
    // passes.
    if (parsedArgs.containsOption(HEIGHT_OPTION) ^ parsedArgs.containsOption(WIDTH_OPTION)) {
      throw new IllegalArgumentException("Must specify both width and height or neither.");
    }

    String remoteFile = getRemoteFilePath(parsedArgs);

    OutputStream printerStream = getOutputStream(parsedArgs);
    // Everything after stream creation sits inside try, so a missing image file or a bad number
    // still reaches the finally block that closes the printer connection.
    try {
      if (printerStream instanceof PrinterConnectionOutputStream) {
        ((PrinterConnectionOutputStream) printerStream).openPrinterConnection();
      }

      String fileName = parsedArgs.getArg(GRAPHIC_FILE_INDEX);
      File imageFile = new File(fileName);
      // The existence check gives a clear message before ZebraImageFactory tries to read the path.
      if (imageFile.exists()) {
        verboseFormatPrint("Reading image file %s%n", fileName);
      } else {
        throw new IllegalArgumentException("Image file " + fileName + " not found ");
      }

      ZebraImageI srcImage = ZebraImageFactory.getImage(fileName);
      // Zero stands for "not given". A non-numeric option argument makes Integer.parseInt throw
      // NumberFormatException.
      int height = 0;
      int width = 0;
      if (parsedArgs.containsOption(HEIGHT_OPTION)) {
        height = Integer.parseInt(parsedArgs.getOptionArgument(HEIGHT_OPTION));
      }
      if (parsedArgs.containsOption(WIDTH_OPTION)) {
        width = Integer.parseInt(parsedArgs.getOptionArgument(WIDTH_OPTION));
      }
      // This branch only chooses the verbose message. Both values are passed unchanged to
      // convertGraphic, so "--height 80 --width 0" also reports that the current dimensions are
      // kept.
      if (height == 0 || width == 0) {
        verbosePrint("Keeping current image dimensions");
      } else {
        verboseFormatPrint("Resizing image to height : %d, width %d\n", height, width);
      }

      verbosePrint("Converting Graphic");
      // The argument order here is width then height, the reverse of how they were parsed.
      PrinterUtil.convertGraphic(remoteFile, srcImage, width, height, printerStream);
    } finally {
      if (printerStream instanceof PrinterConnectionOutputStream) {
        ((PrinterConnectionOutputStream) printerStream).closePrinterConnection();
      } else if (printerStream instanceof FileOutputStream) {
        printerStream.close();
      }
    }
  }

}
