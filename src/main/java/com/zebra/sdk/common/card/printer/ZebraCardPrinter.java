/*
 * Job setting access of a card printer.
 */
package com.zebra.sdk.common.card.printer;

import com.zebra.sdk.settings.Setting;
import com.zebra.sdk.settings.SettingsException;

import java.util.Map;

public interface ZebraCardPrinter {

	String getJobSettingValue(String setting) throws SettingsException;

	/**
	 * Sets one job setting, named by setting, to value.
	 */
	void setJobSetting(String setting, String value) throws SettingsException;

	/**
	 * Sets several job settings in one call; each map entry pairs a setting name with its new
	 * value.
	 */
	void setJobSettings(Map<String, String> settings) throws SettingsException;

	Map<String, Setting> getAllJobSettings() throws SettingsException;
}
