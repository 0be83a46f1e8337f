/*
 * Side of a card that an image or setting applies to.
 */
package com.zebra.sdk.common.card.enumerations;

public enum CardSide {
	Front,
	Back
}
