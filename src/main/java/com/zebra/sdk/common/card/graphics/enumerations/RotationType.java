/*
 * Rotation and flip applied when an image is drawn on a card canvas.
 */
package com.zebra.sdk.common.card.graphics.enumerations;

public enum RotationType {
	RotateNoneFlipNone
}
