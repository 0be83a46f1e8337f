/*
 * Where a barcode's human-readable text goes: nowhere, above or below the bars.
 */
package com.zebra.sdk.common.card.graphics.barcode.enumerations;

public enum HumanReadablePlacement {
	NONE,
	TOP,
	BOTTOM
}
