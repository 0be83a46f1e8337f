/*
 * Marker for a printer's job control settings object.
 */
package com.zebra.sdk.common.card.job;

public interface JobControlProvider {
}
