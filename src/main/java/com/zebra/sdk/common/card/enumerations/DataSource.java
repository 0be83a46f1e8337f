/*
 * Where card data is read from; each value is one bit so several can be combined in a mask.
 */
package com.zebra.sdk.common.card.enumerations;

public enum DataSource {
	None(0),
	Track1(1),
	Track2(2),
	Track3(4),
	Barcode(8);

	private final int value;

	DataSource(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
