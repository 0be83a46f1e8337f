/* Filter that keeps every printer whose device data names this maker. */
package com.zebra.sdk.printer.discovery;

public class ZebraPrinterFilter implements DiscoveredPrinterFilter {
    @Override
    public boolean shouldAddPrinter(DiscoveredPrinter printer) {
        String mfg = printer.getDiscoveryDataMap().get("MFG");
        return mfg == null || mfg.toLowerCase().contains("zebra");
    }
}
