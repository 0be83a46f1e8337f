/*
 * Holds the last error recorded during card job processing: a numeric code and its description.
 */
package com.zebra.sdk.common.card.comm.internal;

public class CardError {
	public int errorCode;
	public String description;

	/**
	 * Records the error code together with its description, replacing any earlier error.
	 */
	public void ERRSET_DESC(int errorCode, String description) {
		this.errorCode = errorCode;
		this.description = description;
	}
}
