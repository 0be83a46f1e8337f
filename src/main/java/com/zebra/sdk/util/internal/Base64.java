/* Base64 encoding; option 8 breaks lines at 76 characters. */
package com.zebra.sdk.util.internal;

public class Base64 {
	public static final int DO_BREAK_LINES = 8;

	public static String encodeBytes(byte[] source, int options) {
		// Option bits other than DO_BREAK_LINES are ignored; with that bit, lines end in a bare
		// "\n", and without it the output is one unbroken line.
		java.util.Base64.Encoder enc = (options & DO_BREAK_LINES) != 0
				? java.util.Base64.getMimeEncoder(76, new byte[] { '\n' })
				: java.util.Base64.getEncoder();
		return enc.encodeToString(source);
	}
}
