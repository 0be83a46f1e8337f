/* A printer found by discovery: its address and the settings it reported. */
package com.zebra.sdk.printer.discovery;

import com.zebra.sdk.comm.Connection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class DiscoveredPrinter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The printer address. */
    public final String address;

    /** Settings reported during discovery. */
    protected Map<String, String> discoSettings = new HashMap<String, String>();

    public DiscoveredPrinter(String address) {
        this.address = address;
    }

    public abstract Connection getConnection();

    public Map<String, String> getDiscoveryDataMap() {
        return discoSettings;
    }

    @Override
    public String toString() {
        return address;
    }
}
