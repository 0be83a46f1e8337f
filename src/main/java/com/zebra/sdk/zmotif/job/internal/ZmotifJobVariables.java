/*
 * Variables kept for a card job; holds the supported card entries read from the media answer.
 */
package com.zebra.sdk.zmotif.job.internal;

import com.zebra.sdk.common.card.containers.CardTypeInfo;

public class ZmotifJobVariables {
	/** One supported card: its type number, description and full card information. */
	public static class AvailableCards {
		public int type;
		public String description;
		public CardTypeInfo cardInfo;
	}
}
