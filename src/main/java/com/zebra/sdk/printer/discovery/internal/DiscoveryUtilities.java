/*
 * Decides from a discovered printer's discovery data whether it is a card printer. The MODEL entry
 * must be present and non-empty. After that, either the lowercase model must start with a known
 * card model prefix, or the CMD entry must equal a known card command ID, ignoring case. Only
 * isCardPrinter is public; the two private checks each supply one of its tests.
 */
package com.zebra.sdk.printer.discovery.internal;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A static utility class allowing us to share code from all printer discoverers. 
 *
 */
public class DiscoveryUtilities {

    /** The card model prefixes. */
    private static final List<String> cardModelPrefixes = new ArrayList<>(
            Arrays.asList("zxp", "zc"));
    
    /** The command ID values associated with card printers. */
    private static final List<String> cardCmdIdValues = new ArrayList<>(Arrays.asList("zmotif", "epcl", "epcl1", "epcl3"));
    
    /**
     * Checks whether a provided model name begins with a model prefix associated with a card printer.
     *
     * @param model the model name to check
     * @return true, if the model is associated with a card printer
     */
    private static boolean hasCardPrinterModelPrefix(String model) {
        // Handle the case where no model name is provided
        if (model == null || model.isEmpty()) {
            return false;
        }

        // Iterate through the list of card printer model name prefixes, returning true if a match is found
        for (String prefix : cardModelPrefixes) {
            // The match is case-sensitive and anchored at the start: "zxp series 7" matches "zxp"
            // while "ZXP Series 7" would not, which is why isCardPrinter lowercases the model
            // first.
            if (model.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks whether a discovered printer object is of a model typically associated with a card printer.
     *
     * @param printer the printer to check
     * @return true, if the printer is a model associated with a card printer
     */
    public static boolean isCardPrinter(DiscoveredPrinter printer) {
        // Get the discovered printer model name
        String model = printer.getDiscoveryDataMap().get("MODEL");
        boolean isCardModel = false;

        // If the model isn't provided, then this method can't complete accurately
        if (model != null && !model.isEmpty()) {
            // Without a MODEL the CMD check is never reached, so a printer reporting only CMD
            // "ZMOTIF" yields false. MODEL "ZT410" with CMD "EPCL" yields true through the command
            // ID alone.
            isCardModel = (hasCardPrinterModelPrefix(model.toLowerCase(Locale.US))
                    || isCardPrinterCmdId(printer));
        }
        return isCardModel;
    }
    
    /**
     * Check whether the command ID associated with a discovered printer is a card printer command ID.
     *
     * @param printer the printer to check.
     * @return true, if the command ID is associated with a card printer.
     */
    private static boolean isCardPrinterCmdId(DiscoveredPrinter printer) {
        String cmdId = printer.getDiscoveryDataMap().get("CMD");
        
        if (cmdId == null || cmdId.isEmpty()) {
            return false;
        }
        // Lowercasing with Locale.US gives the same result under any default locale: "ZMotif"
        // becomes "zmotif" and matches, while "zpl" does not. The list entries are lowercase for
        // this comparison.
        return cardCmdIdValues.contains(cmdId.toLowerCase(Locale.US));
    }
    
}
