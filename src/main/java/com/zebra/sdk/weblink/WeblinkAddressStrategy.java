/*
 * Which of the printer's two weblink locations receives the server address: the first free one
 * (or the one that already holds the address), or location 1 or 2 regardless of its content.
 */
package com.zebra.sdk.weblink;

public enum WeblinkAddressStrategy {
	AUTO_SELECT,
	FORCE_CONNECTION_1,
	FORCE_CONNECTION_2
}
