/*
 * Thrown when a printer setting cannot be read or changed.
 */
package com.zebra.sdk.settings;

public class SettingsException extends Exception {

	private static final long serialVersionUID = 1L;

	public SettingsException(String message) {
		super(message);
	}

	public SettingsException(String message, Throwable cause) {
		super(message, cause);
	}
}
