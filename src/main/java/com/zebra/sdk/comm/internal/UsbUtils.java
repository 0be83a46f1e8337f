/*
 * Shared helpers for USB connections: attribute maps built from a symbolic name
 * ("usb#vid_0a5f&pid_0100#<serial>#bus_001#addr_007#model_<model>") and from an IEEE 1284 device ID
 * string ("MFG:...;CMD:...;MDL:...;SN:...;"), and printer kind checks on such a map.
 */
package com.zebra.sdk.comm.internal;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UsbUtils {

	private static final List<String> CARD_MODEL_PREFIXES = Arrays.asList("zxp", "zc");
	private static final List<String> CARD_CMD_IDS = Arrays.asList("zmotif", "epcl", "epcl1", "epcl3");

	private UsbUtils() {
	}

	/** Adds SYMBOLIC_NAME, VENDOR_ID, PRODUCT_ID, SERIAL_NUMBER and MODEL (when present) from the name. */
	public static void addSymbolicNameAttributesToMap(String symbolicName, Map<String, String> attributes) {
		attributes.put("SYMBOLIC_NAME", symbolicName);
		for (String part : symbolicName.split("#")) {
			String lower = part.toLowerCase(Locale.US);
			if (lower.startsWith("vid_")) {
				for (String id : part.split("&")) {
					String idLower = id.toLowerCase(Locale.US);
					if (idLower.startsWith("vid_")) {
						attributes.put("VENDOR_ID", id.substring(4));
					} else if (idLower.startsWith("pid_")) {
						attributes.put("PRODUCT_ID", id.substring(4));
					}
				}
			} else if (lower.startsWith("model_")) {
				attributes.put("MODEL", part.substring(6));
			}
		}
		String[] parts = symbolicName.split("#");
		// The serial number follows the vendor/product part.
		for (int i = 0; i < parts.length - 1; i++) {
			if (parts[i].toLowerCase(Locale.US).startsWith("vid_")) {
				attributes.put("SERIAL_NUMBER", parts[i + 1]);
				break;
			}
		}
	}

	/** Adds the device ID entries under short keys (MFG, CMD, MODEL, CLASS, DESCRIPTION, SERIAL_NUMBER). */
	public static void addDeviceIdArtributesToMap(Map<String, String> attributes, String deviceId) {
		if (deviceId == null) {
			return;
		}
		for (String entry : deviceId.split(";")) {
			int colon = entry.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			String value = entry.substring(colon + 1).trim();
			if (value.isEmpty()) {
				continue;
			}
			attributes.put(keyFor(entry.substring(0, colon).trim()), value);
		}
	}

	private static String keyFor(String key) {
		String k = key.toUpperCase(Locale.US);
		if (k.equals("MANUFACTURER")) {
			return "MFG";
		} else if (k.equals("COMMAND SET")) {
			return "CMD";
		} else if (k.equals("MDL")) {
			return "MODEL";
		} else if (k.equals("CLS")) {
			return "CLASS";
		} else if (k.equals("DES")) {
			return "DESCRIPTION";
		} else if (k.equals("SN") || k.equals("SERIAL NUMBER")) {
			return "SERIAL_NUMBER";
		}
		return k.replaceAll("[^A-Z0-9_]", "_");
	}

	public static boolean isZMotifPrinter(Map<String, String> attributes) {
		String cmd = attributes == null ? null : attributes.get("CMD");
		return cmd != null && cmd.toLowerCase(Locale.US).contains("zmotif");
	}

	/** A card printer has a card model prefix (ZXP, ZC) or a card command set. */
	public static boolean isCardPrinter(Map<String, String> attributes) {
		if (attributes == null) {
			return false;
		}
		String model = attributes.get("MODEL");
		if (model != null) {
			for (String prefix : CARD_MODEL_PREFIXES) {
				if (model.toLowerCase(Locale.US).startsWith(prefix)) {
					return true;
				}
			}
		}
		String cmd = attributes.get("CMD");
		return cmd != null && CARD_CMD_IDS.contains(cmd.toLowerCase(Locale.US));
	}

	/** ZMotif printers report the serial number as hex-coded ASCII; anything else is returned as is. */
	public static String decodeZmotifSerialNumber(String serial) {
		if (serial == null || serial.isEmpty() || serial.length() % 2 != 0 || !serial.matches("[0-9A-Fa-f]+")) {
			return serial;
		}
		byte[] bytes = new byte[serial.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(serial.substring(2 * i, 2 * i + 2), 16);
		}
		for (byte b : bytes) {
			if (b < 0x20 || b > 0x7e) {
				return serial;
			}
		}
		return new String(bytes, StandardCharsets.US_ASCII);
	}
}
