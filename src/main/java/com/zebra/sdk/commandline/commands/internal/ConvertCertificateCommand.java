/*
 * Reads a certificate file (with an optional alias and password) into a client certificate, a
 * private key and a CA chain, then stores those parts on a Link-OS printer, writes them to a local
 * file, or does both. run checks the input file, parses it once, and hands the same
 * ZebraCertificateInfo first to sendCertificatesToPrinter when a printer is given, then to
 * writeCertificatesToFile when an output file is given. Each part maps to a fixed printer path:
 * E:CERTCLN.NRD, E:PRIVKEY.NRD or E:CACERTSV.NRD. The one password argument both unlocks the
 * certificate file and becomes the private key password on the printer. The alias field is
 * instance state that run sets before parsing.
 */
package com.zebra.sdk.commandline.commands.internal;

import com.zebra.sdk.certificate.CertificateParser;
import com.zebra.sdk.certificate.ZebraCertificateInfo;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionBuilder;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.commandline.internal.Option;
import com.zebra.sdk.commandline.internal.ParsedArguments;
import com.zebra.sdk.commandline.internal.ZebraCommandConstants;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLinkOs;
import com.zebra.sdk.printer.operations.internal.FileStorer;
import com.zebra.sdk.settings.SettingsException;
import com.zebra.sdk.util.internal.FileWrapper;
import com.zebra.sdk.util.internal.PrinterFileDescriptor;
import com.zebra.sdk.util.internal.PrinterFileMetadata;
import com.zebra.sdk.util.internal.Range;

import java.io.ByteArrayInputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A command used to extract certificates from a file and do something with them.  Specifically, if given a p12, pfx,
 * key, or cer file, this command will use the certificate, certificate authority chain, and private key and send 
 * to a printer in the Zebra printer friendly format.
 */
public class ConvertCertificateCommand extends Command {
    
    /**
     * run reads this option without checking for it first, to locate the certificate file to
     * parse.
     */
    private static final Option INPUT_FILE_OPTION = new Option("c", "certificate", "Certificate file to send to printer").addArg(
            "filePath", true);

    private static final Option PRINTER_OPTION = new Option("p", "printer",
            "Printer to send the certificate(s)").addArg("printerName", true);

    private static final Option OUTPUT_FILE_OPTION = new Option("f", "file",
            "Output file to write the converted certificate(s)").addArg("outputFile",
            true);

    private static final Option PASSWORD_OPTION = new Option("k", "password",
            "Password for certificate file (if applicable)").addArg("password", true);

    /**
     * run copies this into the alias field only when the option is present; otherwise the field
     * keeps its earlier value, which is null on a fresh instance.
     */
    private static final Option ALIAS_OPTION = new Option("a", "alias",
            "Certificate alias to select (if applicable)").addArg("alias", false);

    /**
     * If a file contains multiple certificates, describes which one to send
     */
    private String alias;

    /**
     * Registers every option the parser should accept for this command, including the shared
     * driver and TCP options. The TCP/USB group from ZebraCommandConstants is added so those
     * connection options are handled as a group.
     */
    public ConvertCertificateCommand() {
        options.add(INPUT_FILE_OPTION);
        options.add(PRINTER_OPTION);
        options.add(OUTPUT_FILE_OPTION);
        options.add(PASSWORD_OPTION);
        options.add(ALIAS_OPTION);

        options.add(ZebraCommandConstants.DRIVER_OPTION);
        options.add(ZebraCommandConstants.TCP_OPTION);

        groups.add(ZebraCommandConstants.TCP_USB_GROUP);
    }

    /**
     * Resolves the printer argument into a connection string through the base class. Any exception
     * thrown while doing so is passed up to run.
     */
    private String getConnectionString(ParsedArguments arguments) throws Exception {
        String printerString = arguments.getOptionArgument(PRINTER_OPTION);
        return this.getConnectionFromArgs(arguments, printerString);
    }

    /**
     * Sends the certificate, private key, and CA chain (if available) to the printer in the SGD
     * specified format.
     * 
     * @param connection
     *        The connection to send the certificates through
     * @param certInfo
     *        An instance of ZebraCertificateInfo which holds the certificate information from a file
     * @param privateKeyPassword
     *        (Optional) The password used to lock the private key
     * @throws IOException
     * @throws ConnectionException
     * @throws SettingsException 
     */
    private void sendCertificatesToPrinter(Connection connection, ZebraCertificateInfo certInfo,
            String privateKeyPassword) throws IOException, ConnectionException, SettingsException {
    	// The printer object is needed first because FileStorer takes its control language and
    	// Link-OS information. run opens the connection before calling this method.
    	ZebraPrinterLinkOs printer = ZebraPrinterFactory.getLinkOsPrinter(connection);
    	// The storer gets this list before the list is filled. The descriptors added in the try
    	// block below are the ones present when execute() runs.
    	List<PrinterFileDescriptor> files = new ArrayList<PrinterFileDescriptor>();
    	FileStorer fileStorer = new FileStorer(files, connection, printer.getPrinterControlLanguage(), printer.getLinkOsInformation());
    	
        try {
            verbosePrint("Wrapping the individual components into Zebra-printer friendly file formats.");
            String clientCertificate = certInfo.clientCertificate;
            String caChain = certInfo.getCaChain();
            String privateKey = certInfo.privateKey;
            // At least one of the three parts must exist. When all three are null, a
            // ZebraIllegalArgumentException is thrown, and the catch below rewraps it like any
            // other failure.
            if (clientCertificate != null || privateKey != null || caChain != null) {
            	if (clientCertificate != null) {
            		verbosePrint("Extracting client certificate");
            		// Two separate streams are built over the same bytes. The metadata can then
            		// read one stream without using up the content stream.
            		PrinterFileDescriptor clientDescriptor = new PrinterFileDescriptor(new ByteArrayInputStream(clientCertificate.getBytes()), 
                            "E:CERTCLN.NRD", new PrinterFileMetadata(new ByteArrayInputStream(clientCertificate.getBytes())));
            		
            		// Files are queued in this order: client certificate, private key, CA chain.
            		// The file output path writes the CA chain before the private key.
            		files.add(clientDescriptor);
                }
                if (privateKey != null) {
                    verbosePrint("Extracting private key");
                    PrinterFileDescriptor pkDescriptor = new PrinterFileDescriptor(new ByteArrayInputStream(privateKey.getBytes()), 
                            "E:PRIVKEY.NRD", new PrinterFileMetadata(new ByteArrayInputStream(privateKey.getBytes())));
            		
                    files.add(pkDescriptor);
                }
                if (caChain != null) {
                    verbosePrint("Extracting certificate authority chain");
                    PrinterFileDescriptor caDescriptor = new PrinterFileDescriptor(new ByteArrayInputStream(caChain.getBytes()), 
                            "E:CACERTSV.NRD", new PrinterFileMetadata(new ByteArrayInputStream(caChain.getBytes())));
            		
                    files.add(caDescriptor);
                }
            } else {
                throw new ZebraIllegalArgumentException("No certificate files found.");
            }
        } catch (Exception e) {
            // Report a general failure, including the cause if there is one
            Throwable cause = e.getCause();
            // Every exception from this block becomes an IllegalArgumentException with the same
            // advice text. The cause's message is appended only when the caught exception has a
            // cause, and the original exception is kept as the cause.
            throw new IllegalArgumentException("Failed to extract contents from the certificate file.  "
                    + "Make sure the provided certificate file, alias, and password are valid." + (cause != null ? "  Cause: "
                            + cause.getLocalizedMessage() : ""), e);
        }
    	
        verbosePrint("Sending certificate files to printer");
        // This call sits outside the try block, so connection and settings errors reach the caller
        // unchanged instead of getting the extraction message.
        fileStorer.execute();
        
        // The password is set only after the files are stored, and only when one was supplied. A
        // null password skips the SGD call entirely.
        if (privateKeyPassword != null) {
            verbosePrint("Setting private key password on printer");
            SGD.SET("wlan.private_key_password", privateKeyPassword, connection);
        }
    }

    /**
     * Writes the certificate, private key, and CA chain (if available) to a file. The private key
     * password, if given, is written to the file in plaintext.
     * 
     * @param certInfo
     *        An instance of ZebraCertificateInfo which holds the certificate information from a file
     * @param privateKeyPassword
     *        (Optional) The password associated with the private key
     * @param outputFile
     *        The file to write the certificates to
     * @throws IOException
     */
    private void writeCertificatesToFile(ZebraCertificateInfo certInfo, String privateKeyPassword, String outputFile)
            throws IOException {
        // The command refuses to overwrite an existing file. The check happens before the stream
        // is opened, so an existing file is never truncated.
        File destFile = new File(outputFile);
        if (destFile.exists()) {
            throw new IllegalArgumentException("The output file (" + outputFile + ") already exists.");
        }
        // From here on the file exists on disk, and the finally block closes the stream whether
        // extraction succeeds or fails.
        OutputStream fileOut = new FileOutputStream(destFile);
        try {
            verbosePrint("Wrapping the individual components into Zebra-printer friendly file formats.");
            String clientCertificate = certInfo.clientCertificate;
            String caChain = certInfo.getCaChain();
            String privateKey = certInfo.privateKey;
            // Each present part is written as three pieces: a CISDF header built from its
            // descriptor, the raw text, then CRLF. The order is client certificate, CA chain,
            // private key.
            if (clientCertificate != null || privateKey != null || caChain != null) {
            	if (clientCertificate != null) {
                    verbosePrint("Extracting client certificate to file");
                    PrinterFileDescriptor clientDescriptor = new PrinterFileDescriptor(new ByteArrayInputStream(clientCertificate.getBytes()), 
                            "E:CERTCLN.NRD", new PrinterFileMetadata(new ByteArrayInputStream(clientCertificate.getBytes())));
                    
                    // The header is derived from the descriptor, which carries the E: path and
                    // metadata of the part that follows.
                    fileOut.write(FileWrapper.createCisdfHeader(clientDescriptor).getBytes());
                    fileOut.write(clientCertificate.getBytes());
                    fileOut.write("\r\n".getBytes());
                }
                if (caChain != null) {
                    verbosePrint("Extracting certificate authority chain to file");
                    PrinterFileDescriptor caDescriptor = new PrinterFileDescriptor(new ByteArrayInputStream(caChain.getBytes()), 
                            "E:CACERTSV.NRD", new PrinterFileMetadata(new ByteArrayInputStream(caChain.getBytes())));
                    
                    fileOut.write(FileWrapper.createCisdfHeader(caDescriptor).getBytes());
                    fileOut.write(caChain.getBytes());
                    fileOut.write("\r\n".getBytes());
                }
                if (privateKey != null) {
                    verbosePrint("Extracting private key to file");
                    PrinterFileDescriptor pkDescriptor = new PrinterFileDescriptor(new ByteArrayInputStream(privateKey.getBytes()), 
                            "E:PRIVKEY.NRD", new PrinterFileMetadata(new ByteArrayInputStream(privateKey.getBytes())));
                    
                    fileOut.write(FileWrapper.createCisdfHeader(pkDescriptor).getBytes());
                    fileOut.write(privateKey.getBytes());
                    fileOut.write("\r\n".getBytes());
                    
                    // The password command is written only when a private key was also written.
                    // For example, password abc produces the line ! U1 setvar
                    // "wlan.private_key_password" "abc" followed by CRLF. The warning goes to
                    // standard output every time this happens.
                    if (privateKeyPassword != null) {
                        String commandString = "! U1 setvar \"wlan.private_key_password\" \"" + privateKeyPassword + "\"\r\n";
                        fileOut.write(commandString.getBytes());
                        System.out.println("WARNING: The output file (" + destFile.getAbsolutePath()
                                + ") will contain the plaintext password for the encrypted private key.");
                    }
                }
            } else {
                throw new ZebraIllegalArgumentException("No certificate files found.");
            }
            
        } catch (Exception e) {
            // Report a general failure, including the cause if there is one
            Throwable cause = e.getCause();
            // This matches the printer path: every failure, including the empty-certificate case,
            // is rewrapped with the same message and an optional cause text.
            throw new IllegalArgumentException("Failed to extract contents from the certificate file.  "
                    + "Make sure the provided certificate file, alias, and password are valid." + (cause != null ? "  Cause: "
                            + cause.getLocalizedMessage() : ""), e);
        } finally {
            // close stream
            fileOut.close();
        }
    }

    @Override
    public String getCommandName() {
        return "certificate";
    }

    @Override
    public String getDescription() {
        return "Sends a certificate file directly to a Zebra printer.  ";
    }

    @Override
    public String getExamples() {
        // Each example is built from the options' own short names, so renaming an option keeps the
        // help text consistent.
        String tcpExample = String.format("\t%s %s -%s /path/to/example.p12 -%s %s -%s mypassword%n",
                ZebraCommandConstants.CMD_PREFIX, this.getCommandName(), INPUT_FILE_OPTION.getName(), PRINTER_OPTION.getName(),
                "1.2.3.4", PASSWORD_OPTION.getName());

        String driverOption = ZebraCommandConstants.DRIVER_OPTION.getLongName();
        String driverExample = String.format("\t%s %s -%s /path/to/example.pfx -%s \"ZDesigner QLn420\" --%s -%s mypassword%n",
                ZebraCommandConstants.CMD_PREFIX, this.getCommandName(), INPUT_FILE_OPTION.getName(), PRINTER_OPTION.getName(),
                driverOption, PASSWORD_OPTION.getName());

        String convertToFileExample = String.format("\t%s %s -%s /path/to/example.p7b -%s %s%n",
                ZebraCommandConstants.CMD_PREFIX, this.getCommandName(), INPUT_FILE_OPTION.getName(),
                OUTPUT_FILE_OPTION.getName(), "/path/to/outputfile.zpl");

        // Builds six labeled examples in one concatenated string. Each label line is followed by
        // its tab-indented command line.
        return "Send p12 file to printer at IP address 1.2.3.4 with password \"mypassword\"\n" + tcpExample
                + "Send pfx file to a printer via ZDesigner Driver with password \"mypassword\"\n" + driverExample
                + "Convert a .p7b file to a printer downloadable file (/path/to/outputfile.zpl)\n"
                + convertToFileExample
                + "Send a .cer file to a printer at IP address 1.2.3.4, and save the output to /path/to/outputfile.zpl\n"
                + String.format("\t%s %s -%s /path/to/example.cer -%s %s --%s %s%n",
                ZebraCommandConstants.CMD_PREFIX, this.getCommandName(), INPUT_FILE_OPTION.getName(),
                PRINTER_OPTION.getName(), "1.2.3.4", OUTPUT_FILE_OPTION.getLongName(), "/path/to/outputfile.zpl")
                + "Convert a .key file to a printer downloadable file (/path/to/privateKey.zpl)\n"
                + String.format("\t%s %s -%s /path/to/example.key -%s %s%n",
                        ZebraCommandConstants.CMD_PREFIX, this.getCommandName(), INPUT_FILE_OPTION.getName(),
                        OUTPUT_FILE_OPTION.getName(), "/path/to/privateKey.zpl")
                + "Send pfx file to a printer via Driverless USB with password \"mypassword\"\n"
                + String.format("\t%s %s -%s /path/to/example.pfx -%s \"USB_DIRECT:\\\\?\\usb#vid_0a5f&pid_00f2#imz220#...\" -%s mypassword%n",
                        ZebraCommandConstants.CMD_PREFIX, this.getCommandName(), INPUT_FILE_OPTION.getName(), PRINTER_OPTION.getName(),
                        PASSWORD_OPTION.getName());
    }

    @Override
    protected Range getExpectedArgRange() {
        // The command takes no positional arguments; the certificate path comes from the -c
        // option.
        return ZebraCommandConstants.ZERO_ARG_RANGE;
    }

    @Override
    public String getHelpMessage() {
        // The usage line shows -c <filePath> as the one option that run always reads.
        return getDefaultHelpWithCustomUsage(String.format("usage: %s %s -%s <filePath> [<options>]%n", ZebraCommandConstants.CMD_PREFIX,
                this.getCommandName(), INPUT_FILE_OPTION.getName()));
    }

    /** 
     * Get the certificate password from the <code>ParsedArguments</code>.  If the <code>ParsedArguments</code> does
     * not contain the password the user will be prompted with a prompt of <code>promptString</code>.
     * 
     * @param promptString	The prompt that should be displayed to a user if the <code>ParsedArguments</code> does not
     * 						already contain the password
     * @param args		The arguments received by the command
     * @return			The password from the <code>ParsedArguments</code> or from the user.
     * @throws IOException	If the <code>ParsedArguments</code> does not contain a password and the user cannot be
     * 						prompted for a password, i.e. there is no console to prompt through.
     */
    protected String promptForPassword(String promptString, ParsedArguments args) throws IOException {
        // A password given on the command line wins. Otherwise the method reads the password from
        // the system console without echoing it.
        char[] password;
        if (args.containsOption(PASSWORD_OPTION)) {
            password = args.getOptionArgument(PASSWORD_OPTION).toCharArray();
        } else {
            Console con = System.console();
            // System.console() returns null when the JVM has no interactive console. In that case
            // the message is printed and also thrown as an IOException.
            if (con == null) {
                System.out.println("Couldn't prompt the user for password.  No console is associated with the JVM.");
                throw new IOException("Couldn't prompt the user for password.  No console is associated with the JVM.");
            } else {
                password = con.readPassword(promptString);
            }
        }

        return new String(password);
    }

    @Override
    public void run(ParsedArguments commandLine) throws Exception {
        // The path is made absolute for the verbose output and for opening the file. The error
        // message still shows the argument exactly as the user typed it.
        File infile = new File(commandLine.getOptionArgument(INPUT_FILE_OPTION)).getAbsoluteFile();
        if (!infile.exists()) { // the file isn't there
            throw new IllegalArgumentException("The provided certificate file ("
                    + commandLine.getOptionArgument(INPUT_FILE_OPTION) + ") cannot be found.");
        }

        if (commandLine.containsOption(ALIAS_OPTION)) {
            this.alias = commandLine.getOptionArgument(ALIAS_OPTION);
        }
        
        // The same value is used to unlock the file, as the printer's private key password, and as
        // the password written into the output file.
        String password = commandLine.getOptionArgument(PASSWORD_OPTION);
        
        verboseFormatPrint("Accessing certificate file %s%n", infile.getAbsolutePath());
        // Parsing happens once, before any output. A parse failure therefore stops the command
        // before the printer or the output file is touched.
        FileInputStream certificateInput = new FileInputStream(infile.getAbsoluteFile());
        ZebraCertificateInfo certInfo;
        try {
            certInfo = CertificateParser.parseCertificate(certificateInput, alias, password);
        } finally {
            certificateInput.close();
        }
        
        // The printer is handled before the output file, and both can run in one call, as in the
        // .cer example.
        if (commandLine.containsOption(PRINTER_OPTION)) {
            Connection connection = ConnectionBuilder.build(this.getConnectionString(commandLine));
            try {
                connection.open();
                this.sendCertificatesToPrinter(connection, certInfo, password);
            } finally {
                if (connection != null)
                    connection.close();
            }
        }
        
        if (commandLine.containsOption(OUTPUT_FILE_OPTION)) {
            this.writeCertificatesToFile(certInfo, password, commandLine.getOptionArgument(OUTPUT_FILE_OPTION));
        }
    }

}
