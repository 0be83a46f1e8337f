/*
 * How a side's monochrome image is turned into black panel data; stored by constant name.
 */
package com.zebra.sdk.common.card.enumerations;

public enum MonoConversionType {
	Diffusion,
	Halftone,
	Barcode,
	Text
}
