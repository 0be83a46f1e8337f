/*
 * Receives the progress of a weblink configuration run: each step as it is entered (steps that
 * wait are reported again on every try) and free-text progress messages.
 */
package com.zebra.sdk.weblink;

public interface WeblinkConfigurationStateUpdater {

	void updateState(WeblinkConfigurationState state);

	void progressUpdate(String message);
}
