/*
 * Ribbon panels whose print intensity a job can adjust.
 */
package com.zebra.sdk.common.card.enumerations;

public enum RibbonPanelType {
	Yellow,
	Magenta,
	Cyan,
	Black,
	Overlay
}
