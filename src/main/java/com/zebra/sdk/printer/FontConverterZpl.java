/* Wraps a TrueType font in a ZPL ~DY download command (binary data) for a .TTF or .TTE file. */
package com.zebra.sdk.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Both public methods differ only in the extension letter they pass to save: T for a .TTF font, E
 * for a .TTE font.
 */
public class FontConverterZpl {
	public static void saveAsTtfPrinterFont(InputStream sourceInputStream, OutputStream destinationOutputStream, String pathOnPrinter) throws IOException {
		save(sourceInputStream, destinationOutputStream, pathOnPrinter, "T");
	}

	public static void saveAsTtePrinterFont(InputStream sourceInputStream, OutputStream destinationOutputStream, String pathOnPrinter) throws IOException {
		save(sourceInputStream, destinationOutputStream, pathOnPrinter, "E");
	}

	private static void save(InputStream in, OutputStream out, String path, String ext) throws IOException {
		byte[] font = IOUtils.toByteArray(in);
		// The drive keeps its colon, so "R:myfont.ttf" gives "R:". A path with no colon falls back
		// to "E:", and because indexOf then returns -1, the name below is taken from the whole
		// path.
		String drive = path.contains(":") ? path.substring(0, path.indexOf(':') + 1) : "E:";
		String name = FilenameUtils.getBaseName(path.substring(path.indexOf(':') + 1)).toUpperCase();
		// For "R:myfont.ttf" holding 1000 bytes, the header is "~DYR:MYFONT,B,T,1000,," and the
		// raw font bytes follow it.
		out.write(String.format("~DY%s%s,B,%s,%d,,", drive, name, ext, font.length).getBytes("US-ASCII"));
		out.write(font);
		out.flush();
	}
}
