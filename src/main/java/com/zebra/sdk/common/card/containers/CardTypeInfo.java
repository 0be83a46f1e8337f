/*
 * Description of one supported card type, with its transfer and laminator settings when given.
 */
package com.zebra.sdk.common.card.containers;

public class CardTypeInfo {
	public byte type;
	public String partNumber;
	public String description;
	public byte thickness;
	public boolean magStripe;
	public String coercivity;
	public boolean contactEncode;
	public boolean contactlessEncode;
	public TransferTemps transferTemps;
	public TransferSpeeds transferSpeeds;
	public LaminatorAdjustments laminatorAdjustments;
}
