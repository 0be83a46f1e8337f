/*
 * Card printer whose job settings live in the user job settings map of a ZxpJobVariables; only
 * the job setting part of a printer is here, nothing is sent to a device.
 */
package com.zebra.sdk.zxp.printer.internal;

import com.zebra.sdk.common.card.job.JobControlProvider;
import com.zebra.sdk.common.card.printer.ZebraCardPrinter;
import com.zebra.sdk.settings.Setting;
import com.zebra.sdk.settings.SettingsException;
import com.zebra.sdk.zxp.job.internal.ZxpJobControl;
import com.zebra.sdk.zxp.job.internal.ZxpJobVariables;

import java.util.LinkedHashMap;
import java.util.Map;

public class ZxpZebraPrinter implements ZebraCardPrinter {

	private final ZxpJobVariables jobVariables;
	private final ZxpJobControl jobControl;

	public ZxpZebraPrinter(ZxpJobVariables jobVariables) {
		this.jobVariables = jobVariables;
		this.jobControl = new ZxpJobControl(jobVariables);
	}

	/**
	 * The stored text, or null when the job has no value for the setting.
	 */
	@Override
	public String getJobSettingValue(String setting) throws SettingsException {
		return jobVariables.jobSettings.get(setting);
	}

	@Override
	public void setJobSetting(String setting, String value) throws SettingsException {
		jobVariables.jobSettings.put(setting, value);
	}

	@Override
	public void setJobSettings(Map<String, String> settings) throws SettingsException {
		jobVariables.jobSettings.putAll(settings);
	}

	@Override
	public Map<String, Setting> getAllJobSettings() throws SettingsException {
		Map<String, Setting> settings = new LinkedHashMap<String, Setting>();
		for (String key : jobVariables.jobSettings.keySet()) {
			settings.put(key, jobControl.getSettingById(key));
		}
		return settings;
	}

	public JobControlProvider getJobControlSettings() {
		return jobControl;
	}
}
