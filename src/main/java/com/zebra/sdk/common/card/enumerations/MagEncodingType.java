/*
 * Magnetic stripe encoding format; stored in the job settings by constant name.
 */
package com.zebra.sdk.common.card.enumerations;

public enum MagEncodingType {
	ISO,
	AAMVA
}
