/*
 * The steps of a weblink configuration run, in the order WeblinkConfigurator goes through them.
 */
package com.zebra.sdk.weblink;

public enum WeblinkConfigurationState {
	ConnectToPrinter,
	GetSettings,
	ConfigureWeblink,
	RestartPrinter,
	ReconnectToPrinter,
	VerifyWeblinkConnection
}
