/*
 * Declares static native entry points into a printer-driver library and loads that library once,
 * when the class is initialized. The static block picks the library by OS name and JVM data model,
 * and records a loading failure in isDriverLoaded. Callers can read that flag before using the
 * native methods, since Java throws UnsatisfiedLinkError when a native method has no loaded
 * implementation. The methods take printer names, strings, byte arrays and file paths, and report
 * results as booleans, int codes, strings or arrays.
 */
package com.zebra.sdk.comm.internal;

public class ZDriverAdapter {
    /**
     * Starts false, and only a successful load on Windows sets it true, so on macOS, Linux or any
     * other OS, where nothing is loaded, it stays false.
     */
    public static boolean isDriverLoaded = false;

    static {
        // sun.arch.data.model gives the JVM's bitness: "32" loads zDriverAdapter, and any other
        // value, such as "64", loads zDriverAdapter64.
        String osName = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("sun.arch.data.model");
        try {
            if (osName.contains("windows")) {
                System.loadLibrary(arch.equals("32") ? "zDriverAdapter" : "zDriverAdapter64");
                isDriverLoaded = true;
            } else if (osName.contains("mac")) {
                // No native library is loaded on this platform
            } else if (osName.contains("nix") || osName.contains("nux")) {
                // No native library is loaded on this platform
            }
        } catch (Throwable t) {
            // Catching Throwable covers the UnsatisfiedLinkError that loadLibrary throws when the
            // library cannot be found on java.library.path.
            isDriverLoaded = false;
        }
    }

    /*
     * Print data to the provided printer.
     *
     * @param printerName   The name of the printer to send the data to
     * @param data      Data to be printed
     * @return the native result code
     */
    public static native int SendToPrinter(String printerName, String data);

    /**
     * Sends binary data to the provided printer.
     *
     * @param printerName
     * @param data
     * @return the native result code
     */
    public static native int SendBinaryDataToPrinter(String printerName, byte[] data);

    /*
     * Open the provided printer if not already opened.
     *
     * @param printerName The name of the printer to be opened.
     * @return TRUE indicates success, FALSE otherwise.
     */
    public static native boolean OpenPrinter(String printerName);

    /*
     * Close the provided printer if opened.
     *
     * @param printerName The name of the printer to be closed.
     * @return TRUE indicates success, FALSE otherwise.
     */
    public static native boolean ClosePrinter(String printerName);

    /*
     * Gets a status response from the printer.
     *
     * @param printerName The name of the printer to have the data returned from.
     * @return A string of data returned from the printer.
     */
    public static native String GetFromPrinter(String printerName);

    /*
     * Gets a status response binary data from the printer.
     *
     * @param printerName The name of the printer to have the data returned from.
     * @return the byte array returned from the printer
     */
    public static native byte[] GetBinaryDataFromPrinter(String printerName);

    /*
     * Return an array of Zebra printers installed on the host system.
     *
     * @return An array of string objects containing the installed Zebra printers.
     */
    public static native Object[] GetZebraPrinters();

    /*
     * Return an array of Zebra printer driver and port names used on the host system.
     *
     * @return An array of string objects containing the installed Zebra printers driver and port names.
     */
    public static native Object[] GetZebraPrintersWithDriverAndPortNames();

    /*
     * Checks if the underlying host operating is 64-bit architecture or not.
     *
     * @return TRUE if host os is 64-bit, FALSE otherwise.
     */
    public static native boolean Is64BitOs();

    /*
     * Sends a file to the Zebra printer driver to be printed.
     * @param filePath absolute path of the file to be printed
     * @param printerName Name of the printer driver to send the file to
     * @return TRUE if file send succeeded, FALSE otherwise
     */
    public static native boolean SendFileToPrinter(String filePath, String printerName);
}
