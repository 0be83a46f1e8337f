/*
 * Command helper state: the printer's general status as last parsed, and barcode type names.
 */
package com.zebra.sdk.zmotif.comm.internal;

public class CommandHelperUtil {
	/** Fields of the general status answer. */
	public static class GeneralStatus {
		public int paramChgCounter;
		public String prnStatus;
		public long alarmBits;
		public int errorCode;
		public String printerLockState;
		public int failedFwLoads;
		public int availMempool;
		public int jobsPending;
		public int jobsActive;
		public int jobsComplete;
		public int jobErrors;
		public int jobsCancelled;
		public int jobsTotal;
		public int nextActionId;
		public String lamStatus;
	}

	public GeneralStatus generalStatus = new GeneralStatus();

	private static final String[] BARCODE_TYPES = { "Code39", "Code128", "Interleaved2of5", "EAN13",
			"EAN8", "UPCA", "UPCE", "Codabar", "Code93", "PDF417", "DataMatrix", "QRCode", "Aztec" };

	/**
	 * Name of a barcode type number as reported with read barcode data, or "Unknown" for a number
	 * outside the table.
	 */
	public static String getBarcodeType(int type) {
		return (type >= 0 && type < BARCODE_TYPES.length) ? BARCODE_TYPES[type] : "Unknown";
	}
}
