/*
 * Small string helpers shared by the command line and the connections.
 */
package com.zebra.sdk.util.internal;

public class StringUtilities {

	/** Returns the string repeated count times; a count below 1 gives an empty string. */
	public static String repeat(String s, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

	/** Removes one pair of surrounding double quotes, if present. */
	public static String stripQuotes(String s) {
		if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}
}
