/*
 * Magnetic stripe coercivity; stored in the job settings by constant name.
 */
package com.zebra.sdk.common.card.enumerations;

public enum CoercivityType {
	High,
	Low
}
