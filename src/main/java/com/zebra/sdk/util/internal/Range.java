/*
 * An inclusive range of integers, used for the number of positional arguments a command takes.
 */
package com.zebra.sdk.util.internal;

public class Range {

	private int low;
	private int high;

	public Range(int low, int high) {
		this.low = low;
		this.high = high;
	}

	public boolean containsInt(int value) {
		return value >= low && value <= high;
	}
}
