/*
 * The Link-OS version a printer reports in its appl.link_os_version setting ("major.minor").
 */
package com.zebra.sdk.printer;

public class LinkOsInformation {
	private final int major;
	private final int minor;

	public LinkOsInformation(String version) {
		String[] parts = version.trim().split("\\.");
		major = Integer.parseInt(parts[0]);
		minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
	}

	public String toString() {
		return major + "." + minor;
	}
}
