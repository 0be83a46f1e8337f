/*
 * Typed access to the per-job settings of a card printer.
 */
package com.zebra.sdk.zxp.job;

import com.zebra.sdk.common.card.containers.JobConfigInfo;
import com.zebra.sdk.common.card.containers.ParameterInfo;
import com.zebra.sdk.common.card.enumerations.CardDestination;
import com.zebra.sdk.common.card.enumerations.CardSide;
import com.zebra.sdk.common.card.enumerations.CardSource;
import com.zebra.sdk.common.card.enumerations.CoercivityType;
import com.zebra.sdk.common.card.enumerations.DataSource;
import com.zebra.sdk.common.card.enumerations.MagEncodingType;
import com.zebra.sdk.common.card.enumerations.MonoConversionType;
import com.zebra.sdk.common.card.enumerations.PrintOptimizationMode;
import com.zebra.sdk.common.card.enumerations.RibbonPanelType;
import com.zebra.sdk.common.card.enumerations.SmartCardType;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.settings.SettingsException;

import java.util.EnumSet;
import java.util.List;

/**
 * Typed per-job settings, mostly as getter and setter pairs, and every method can fail with
 * SettingsException.
 */
public interface JobControlHelperUtilZxp {

	CardDestination getCardDestination() throws SettingsException;

	CardSource getCardSource() throws SettingsException;

	/**
	 * The data source is an EnumSet, so several sources can be set or reported together.
	 */
	EnumSet<DataSource> getDataSource() throws SettingsException;

	CoercivityType getMagCoercivity() throws SettingsException;

	MagEncodingType getMagEncodingType() throws SettingsException;

	/**
	 * Monochrome conversion is held separately for each card side.
	 */
	MonoConversionType getMonochromeConversion(CardSide face) throws SettingsException;

	PrintOptimizationMode getPrintOptimizationMode() throws SettingsException;

	/**
	 * Panel intensity is keyed by card side and ribbon panel. The getter returns a ParameterInfo,
	 * while the setter takes a plain int adjustment.
	 */
	ParameterInfo getRibbonPanelIntensity(CardSide face, RibbonPanelType panel) throws SettingsException;

	boolean isDeleteAfter() throws SettingsException;

	boolean isMagVerification() throws SettingsException;

	void setCardDestination(CardDestination destination) throws SettingsException;

	void setCardSource(CardSource source) throws SettingsException;

	void setDataSource(EnumSet<DataSource> dataSource) throws SettingsException;

	void setDeleteAfter(boolean delete) throws SettingsException;

	/**
	 * The whole job configuration is set in one call from a JobConfigInfo, and the interface has
	 * no matching getter.
	 */
	void setJobConfiguration(JobConfigInfo jobConfigInfo) throws SettingsException;

	void setMagCoercivity(CoercivityType magCoercivityType) throws SettingsException;

	void setMagEncodingType(MagEncodingType magEncodingType) throws SettingsException;

	void setMagVerification(boolean verify) throws SettingsException;

	void setMonochromeConversion(CardSide face, MonoConversionType monoOpt) throws SettingsException;

	void setPrintOptimizationMode(PrintOptimizationMode mode) throws SettingsException;

	void setRibbonPanelIntensity(CardSide face, RibbonPanelType panelType, int adjustment) throws SettingsException;

	/**
	 * This is the only method that also declares ZebraIllegalArgumentException. It takes a list of
	 * smart card types and has no matching getter.
	 */
	void setSmartCardConfiguration(List<SmartCardType> scConfig) throws SettingsException, ZebraIllegalArgumentException;
}
