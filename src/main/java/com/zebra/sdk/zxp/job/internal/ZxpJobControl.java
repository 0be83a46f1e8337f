/*
 * Job control settings of a card printer, read from the user job settings map of a
 * ZxpJobVariables; each lookup gives a Setting holding the stored text.
 */
package com.zebra.sdk.zxp.job.internal;

import com.zebra.sdk.common.card.job.JobControlProvider;
import com.zebra.sdk.settings.Setting;

public class ZxpJobControl implements JobControlProvider {

	private final ZxpJobVariables jobVariables;

	public ZxpJobControl(ZxpJobVariables jobVariables) {
		this.jobVariables = jobVariables;
	}

	/**
	 * Returns the setting stored under id, or null when the job has no value for it.
	 */
	public Setting getSettingById(String id) {
		String value = jobVariables.jobSettings.get(id);
		if (value == null) {
			return null;
		}
		Setting setting = new Setting();
		setting.setValue(value);
		return setting;
	}
}
