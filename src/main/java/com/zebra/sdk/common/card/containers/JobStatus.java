/*
 * One entry of a printer's job list: the job's action id and its print state text.
 */
package com.zebra.sdk.common.card.containers;

public class JobStatus {
	public int jobId;
	public String printStatus;
}
