/*
 * A printer reached through a connection.
 */
package com.zebra.sdk.printer;

public interface ZebraPrinter {
}
