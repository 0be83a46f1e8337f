/*
 * A printer condition a caller can ask to be alerted about on a remote connection; passed over RMI
 * in alert registrations and alert callbacks.
 */
package com.zebra.sdk.settings;

public enum AlertCondition {
	/** The printer's link to the portal was lost. */
	DISCONNECTED
}
