/*
 * Transfer temperatures of a card type, for single and double sided printing.
 */
package com.zebra.sdk.common.card.containers;

public class TransferTemps {
	public ParameterInfo topSingle = new ParameterInfo();
	public ParameterInfo bottomSingle = new ParameterInfo();
	public ParameterInfo topDouble = new ParameterInfo();
	public ParameterInfo bottomDouble = new ParameterInfo();
}
