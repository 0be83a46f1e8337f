/*
 * Conversions between settings and card containers.
 */
package com.zebra.sdk.common.card.utilities.internal;

import com.zebra.sdk.common.card.containers.ParameterInfo;
import com.zebra.sdk.settings.Setting;
import com.zebra.sdk.settings.SettingsException;

public class Utilities {

	/**
	 * Copies a numeric setting into a ParameterInfo; a missing setting gives default contents.
	 */
	public static ParameterInfo settingToParameterInfo(Setting setting) throws SettingsException {
		ParameterInfo parameterInfo = new ParameterInfo();
		if (setting != null) {
			try {
				parameterInfo.value = Integer.parseInt(setting.getValue());
			} catch (NumberFormatException e) {
				throw new SettingsException(e.getLocalizedMessage(), e);
			}
			parameterInfo.range = setting.getRange();
		}
		return parameterInfo;
	}
}
