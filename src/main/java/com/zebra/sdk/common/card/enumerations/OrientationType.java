/*
 * Card orientation of a graphics canvas.
 */
package com.zebra.sdk.common.card.enumerations;

public enum OrientationType {
	Landscape,
	Portrait
}
