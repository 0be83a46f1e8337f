/*
 * Base of connections to a printer's settings (status) channel. It shares the timeouts, the
 * connected flag, the log hook and the default read/response handling of ConnectionA.
 */
package com.zebra.sdk.comm;

public abstract class ConnectionStatusA extends ConnectionA {
}
