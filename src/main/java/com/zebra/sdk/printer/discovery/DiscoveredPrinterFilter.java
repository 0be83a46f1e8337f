/* Decides whether a discovered printer is kept. */
package com.zebra.sdk.printer.discovery;

public interface DiscoveredPrinterFilter {
    boolean shouldAddPrinter(DiscoveredPrinter printer);
}
