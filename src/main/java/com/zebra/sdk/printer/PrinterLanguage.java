/*
 * The control language a printer answers in, read from its device.languages setting.
 */
package com.zebra.sdk.printer;

public enum PrinterLanguage {
	ZPL, CPCL, LINE_PRINT;

	/** Maps a device.languages value ("zpl", "hybrid_xml_zpl", "line_print", "cpcl", ...) to a language, or null. */
	public static PrinterLanguage getLanguage(String deviceLanguages) {
		String l = deviceLanguages == null ? "" : deviceLanguages.toLowerCase();
		if (l.contains("zpl")) {
			return ZPL;
		} else if (l.contains("line_print")) {
			return LINE_PRINT;
		} else if (l.contains("cpcl") || l.contains("epl")) {
			return CPCL;
		}
		return null;
	}
}
