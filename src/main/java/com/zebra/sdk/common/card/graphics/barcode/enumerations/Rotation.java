/*
 * Clockwise rotation of a drawn barcode, in degrees.
 */
package com.zebra.sdk.common.card.graphics.barcode.enumerations;

public enum Rotation {
	ROTATE_0(0),
	ROTATE_90(90),
	ROTATE_180(180),
	ROTATE_270(270);

	private final int value;

	Rotation(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
