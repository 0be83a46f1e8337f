/*
 * A numeric job parameter as read back from a setting: its value and the setting's range text.
 */
package com.zebra.sdk.common.card.containers;

public class ParameterInfo {
	public int value;
	public String range;
}
