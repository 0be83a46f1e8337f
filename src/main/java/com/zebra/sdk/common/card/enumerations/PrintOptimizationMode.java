/*
 * Print optimization of a job; stored in the job settings as its lower-case text.
 */
package com.zebra.sdk.common.card.enumerations;

public enum PrintOptimizationMode {
	Speed("speed"),
	Quality("quality");

	private final String text;

	PrintOptimizationMode(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * Maps stored text (or a constant name) back to the constant; unknown text throws
	 * IllegalArgumentException.
	 */
	public static PrintOptimizationMode fromString(String text) {
		for (PrintOptimizationMode mode : values()) {
			if (mode.text.equalsIgnoreCase(text) || mode.name().equalsIgnoreCase(text)) {
				return mode;
			}
		}
		throw new IllegalArgumentException("Unknown print optimization mode [" + text + "]");
	}
}
