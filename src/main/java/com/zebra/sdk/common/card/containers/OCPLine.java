/*
 * One line of the operator control panel display: its text and how it is drawn.
 */
package com.zebra.sdk.common.card.containers;

public class OCPLine {
	public String message;
	public boolean reverse;
	public boolean underline;
	public boolean toggle;
	public boolean doubleSize;
}
