/*
 * Transfer speeds of a card type, in and out, single and double sided, with and without UV.
 */
package com.zebra.sdk.common.card.containers;

public class TransferSpeeds {
	/** One speed; speeds may be fractional. */
	public static class Speed {
		public double value;
	}

	public Speed inputSingle = new Speed();
	public Speed outputSingle = new Speed();
	public Speed inputDouble = new Speed();
	public Speed outputDouble = new Speed();
	public Speed inputSingleUV = new Speed();
	public Speed outputSingleUV = new Speed();
	public Speed inputDoubleUV = new Speed();
	public Speed outputDoubleUV = new Speed();
}
