/*
 * Where a card goes when its job ends; stored in the job settings by constant name.
 */
package com.zebra.sdk.common.card.enumerations;

public enum CardDestination {
	Eject,
	Reject,
	Hold
}
