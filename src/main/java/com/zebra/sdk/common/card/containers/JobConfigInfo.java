/*
 * The four job settings that setJobConfiguration sends in one batch.
 */
package com.zebra.sdk.common.card.containers;

import com.zebra.sdk.common.card.enumerations.CardDestination;
import com.zebra.sdk.common.card.enumerations.CardSource;
import com.zebra.sdk.common.card.enumerations.DataSource;

import java.util.EnumSet;

public class JobConfigInfo {
	public CardSource cardSource;
	public CardDestination cardDestination;
	public EnumSet<DataSource> dataSource;
	public boolean deleteJob;
}
