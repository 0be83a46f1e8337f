/*
 * Laminator adjustments of a card type: top and bottom temperature and speed.
 */
package com.zebra.sdk.common.card.containers;

public class LaminatorAdjustments {
	public ParameterInfo topTemp = new ParameterInfo();
	public ParameterInfo bottomTemp = new ParameterInfo();
	public ParameterInfo speed = new ParameterInfo();
}
