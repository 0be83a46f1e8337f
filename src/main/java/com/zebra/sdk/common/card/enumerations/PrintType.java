/*
 * Kind of image printed on a side; the value text of the monochrome kinds contains "mono".
 */
package com.zebra.sdk.common.card.enumerations;

public enum PrintType {
	Color("color"),
	MonoK("mono_k"),
	GrayDye("gray_dye"),
	Overlay("overlay"),
	WhiteResin("white_resin"),
	MonoWhite("mono_white"),
	MonoWhiteHigh("mono_white_high");

	private final String value;

	PrintType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
