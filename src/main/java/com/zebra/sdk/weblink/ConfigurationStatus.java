/*
 * Overall status of a weblink configuration run, read through WeblinkConfigurator.getStatus().
 */
package com.zebra.sdk.weblink;

public enum ConfigurationStatus {
	IN_PROCESS,
	SUCCESSFULLY_COMPLETED,
	FAILED
}
