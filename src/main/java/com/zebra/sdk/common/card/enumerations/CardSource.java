/*
 * Where a card is taken from; stored in the job settings as its lower-case text.
 */
package com.zebra.sdk.common.card.enumerations;

public enum CardSource {
	Feeder("feeder"),
	ATMSlot("atm_slot"),
	Internal("internal");

	private final String text;

	CardSource(String text) {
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
	public static CardSource fromString(String text) {
		for (CardSource source : values()) {
			if (source.text.equalsIgnoreCase(text) || source.name().equalsIgnoreCase(text)) {
				return source;
			}
		}
		throw new IllegalArgumentException("Unknown card source [" + text + "]");
	}
}
