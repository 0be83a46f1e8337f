/* Kinds of printer files the preview code tells apart. */
package com.zebra.sdk.util.fileConversion.internal;

public enum PrinterFileType {
	PRINTER_GRF, PRINTER_PNG
}
