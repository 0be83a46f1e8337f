/*
 * Graphics object whose paint flags the drawing helpers use.
 */
package com.zebra.sdk.common.card.graphics;

public interface ZebraGraphics {

	int getPaintFlags();
}
