/*
 * Free flash and RAM reported by the printer, in bytes.
 */
package com.zebra.sdk.common.card.containers;

public class MemoryInfo {
	public int flash;
	public int ram;
}
