/* An image the SDK can convert to printer graphics: its size in pixels. */
package com.zebra.sdk.graphics;

public interface ZebraImageI {
	int getWidth();

	int getHeight();
}
