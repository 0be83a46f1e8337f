/* Sleeps the current thread, ignoring interrupts. */
package com.zebra.sdk.util.internal;

public class Sleeper {
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
