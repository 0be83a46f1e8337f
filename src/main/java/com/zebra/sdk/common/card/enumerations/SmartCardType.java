/*
 * Smart card encoders a job can use.
 */
package com.zebra.sdk.common.card.enumerations;

public enum SmartCardType {
	None,
	Contact,
	Contactless
}
