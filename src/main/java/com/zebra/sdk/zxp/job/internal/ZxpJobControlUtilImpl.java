/*
 * Reads and writes a card printer's per-job settings by mapping typed values to string job setting
 * keys. Getters read the printer's job settings and convert the stored text to an enum, a boolean,
 * a bit set or a ParameterInfo. Setters turn the typed value back into text and store it one key
 * per call. The exception is setJobConfiguration, which sends four keys in one batch. Reads and
 * writes go through the printer passed at construction, except the coercivity getter, which reads
 * the job control settings object captured in the constructor.
 */
package com.zebra.sdk.zxp.job.internal;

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
import com.zebra.sdk.common.card.job.JobControlProvider;
import com.zebra.sdk.common.card.printer.ZebraCardPrinter;
import com.zebra.sdk.common.card.utilities.internal.Utilities;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.settings.Setting;
import com.zebra.sdk.settings.SettingsException;
import com.zebra.sdk.zxp.job.JobControlHelperUtilZxp;
import com.zebra.sdk.zxp.printer.internal.ZxpZebraPrinter;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZxpJobControlUtilImpl implements JobControlHelperUtilZxp
{
	/**
	 * Printer used for the job setting reads and writes.
	 */
	private ZebraCardPrinter printer;
	
	/**
	 * Job control settings taken from the printer once at construction; only the coercivity getter
	 * reads it.
	 */
	private JobControlProvider jobSettings = null;

	public ZxpJobControlUtilImpl(ZebraCardPrinter printer)
	{
		this.printer = printer;
		// The cast means the printer must be a ZxpZebraPrinter; any other implementation fails
		// here with ClassCastException.
		this.jobSettings = ((ZxpZebraPrinter)printer).getJobControlSettings();
	}
	
	@Override
	public CardDestination getCardDestination() throws SettingsException
	{
		// Enum valueOf needs the stored text to match a constant name exactly; any other text
		// throws IllegalArgumentException.
		return CardDestination.valueOf(printer.getJobSettingValue("card.destination"));
	}

	@Override
	public CardSource getCardSource() throws SettingsException
	{
		return CardSource.fromString(printer.getJobSettingValue("card.source"));
	}

	@Override
	public EnumSet<DataSource> getDataSource() throws SettingsException
	{
		// Decodes the stored integer as a bit mask: each DataSource whose value shares a bit with
		// it is added, e.g. a stored "5" selects sources valued 1 and 4.
		EnumSet<DataSource> dataSource = EnumSet.noneOf(DataSource.class);
		try
		{
			int value = Integer.parseInt(printer.getJobSettingValue("data_source"));
			
			for(DataSource source : DataSource.values())
			{
				if((source.getValue() & value) != 0)
				{
						dataSource.add(source);
				}
			}

			// When no bit matches, for example with a stored "0", the result is a set holding only
			// None rather than an empty set.
			if(dataSource.isEmpty())
			{
				dataSource = EnumSet.of(DataSource.None);
			}
		}
		catch(NumberFormatException nfe)
		{
			// Non-numeric stored text is rethrown as a SettingsException that wraps the parse
			// error.
			throw new SettingsException(nfe.getLocalizedMessage(), nfe);
		}
		
		return dataSource;

	}

	@Override
	public CoercivityType getMagCoercivity() throws SettingsException
	{
		// Unlike the other getters, this looks the setting up by id in the cached job control
		// object instead of asking the printer.
		return CoercivityType.valueOf(((ZxpJobControl)this.jobSettings).getSettingById("mag.coercivity").getValue());
	}

	@Override
	public MagEncodingType getMagEncodingType() throws SettingsException
	{
		return MagEncodingType.valueOf(printer.getJobSettingValue("mag.encoding_type"));
	}

	@Override
	public MonoConversionType getMonochromeConversion(CardSide face) throws SettingsException
	{
		// Front picks the front key; any other side picks the back key.
		return MonoConversionType.valueOf(printer.getJobSettingValue(face == CardSide.Front ? "image.front.monochrome_optimization" : "image.back.monochrome_optimization"));
	}

	@Override
	public PrintOptimizationMode getPrintOptimizationMode() throws SettingsException
	{
		return PrintOptimizationMode.fromString(printer.getJobSettingValue("image.print_optimization"));
	}

	@Override
	public ParameterInfo getRibbonPanelIntensity(CardSide face, RibbonPanelType panel) throws SettingsException
	{
		// Returned with default contents when the panel is not one of the four colour panels
		// handled below.
		ParameterInfo parameterInfo = new ParameterInfo();

		String settingKey = "";
		
		// Fetches the whole settings map and picks one entry from it; if the key is absent,
		// Map.get yields null and that null is what settingToParameterInfo receives.
		Map<String, Setting> tempSettings = printer.getAllJobSettings();
		
		switch(panel)
		{
			case Yellow:
				settingKey = (face == CardSide.Front) ? "imaging_parameters.user_power_adjustments.front.yellow" : "imaging_parameters.user_power_adjustments.back.yellow";
				break;
				
			case Magenta:
				settingKey = (face == CardSide.Front) ? "imaging_parameters.user_power_adjustments.front.magenta" : "imaging_parameters.user_power_adjustments.back.magenta";
				break;
				
			case Cyan:
				settingKey = (face == CardSide.Front) ? "imaging_parameters.user_power_adjustments.front.cyan" : "imaging_parameters.user_power_adjustments.back.cyan";
				break;
				
			case Black:
				// The Black panel maps to the k-resin key.
				settingKey = (face == CardSide.Front) ? "imaging_parameters.user_power_adjustments.front.k-resin" : "imaging_parameters.user_power_adjustments.back.k-resin";
				break;

			default:
				return parameterInfo;
		}
		
		return Utilities.settingToParameterInfo(tempSettings.get(settingKey));
	}

	@Override
	public boolean isDeleteAfter() throws SettingsException
	{
		// Only the exact lowercase text "yes" counts as true; anything else, including "YES",
		// gives false.
		return printer.getJobSettingValue("delete_after").equals("yes");
	}

	@Override
	public boolean isMagVerification() throws SettingsException
	{
		return printer.getJobSettingValue("mag.verify").equals("yes");
	}

	@Override
	public void setCardDestination(CardDestination destination) throws SettingsException
	{
		printer.setJobSetting("card.destination", destination.toString());
	}

	@Override
	public void setCardSource(CardSource source) throws SettingsException
	{
		printer.setJobSetting("card.source", source.toString());	
	}

	@Override
	public void setDataSource(EnumSet<DataSource> dataSource) throws SettingsException
	{
		// ORs the values of every chosen source into one mask, e.g. sources valued 1 and 4 are
		// stored as "5"; an empty set stores "0".
		int value = 0;
		for(DataSource source : dataSource)
		{
			value = value | source.getValue();
		}
		
		printer.setJobSetting("data_source", Integer.toString(value));
	}

	@Override
	public void setDeleteAfter(boolean delete) throws SettingsException
	{
		printer.setJobSetting("delete_after", delete ? "yes" : "no");
	}

	@Override
	public void setJobConfiguration(JobConfigInfo jobConfigInfo) throws SettingsException
	{
		// LinkedHashMap keeps insertion order, so the four settings are handed over in the order
		// source, destination, data source, delete flag.
		Map<String, String> settings = new LinkedHashMap<String, String>();
		
		settings.put("card.source", jobConfigInfo.cardSource.toString());
		settings.put("card.destination", jobConfigInfo.cardDestination.toString());

		
		// Same bit-mask encoding as setDataSource.
		int value = 0;
		for(DataSource source : jobConfigInfo.dataSource)
		{
			value = value | source.getValue();
		}
		
		settings.put("data_source", Integer.toString(value));
		settings.put("delete_after", jobConfigInfo.deleteJob ? "yes" : "no");
	
		// Sends all four keys in a single call instead of four separate setJobSetting calls.
		printer.setJobSettings(settings);
	}

	@Override
	public void setMagCoercivity(CoercivityType magCoercivityType) throws SettingsException
	{
		printer.setJobSetting("mag.coercivity", magCoercivityType.toString());	
	}

	@Override
	public void setMagEncodingType(MagEncodingType magEncodingType) throws SettingsException
	{
		printer.setJobSetting("mag.encoding_type", magEncodingType.toString());	
	}

	@Override
	public void setMagVerification(boolean verify) throws SettingsException
	{
		printer.setJobSetting("mag.verify", verify ? "yes" : "no");	
	}

	@Override
	public void setMonochromeConversion(CardSide face, MonoConversionType monoOpt) throws SettingsException
	{
		// As in the getter, any side other than Front writes the back key.
		printer.setJobSetting(face == CardSide.Front ? "image.front.monochrome_optimization" : "image.back.monochrome_optimization", monoOpt.toString());	
	}

	@Override
	public void setPrintOptimizationMode(PrintOptimizationMode mode) throws SettingsException
	{
		printer.setJobSetting("image.print_optimization", mode.toString());	
	}

	@Override
	public void setRibbonPanelIntensity(CardSide face, RibbonPanelType panelType, int adjustment) throws SettingsException
	{
		String settingKey = "";
	
		switch(panelType)
		{
			case Yellow:
				settingKey = (face == CardSide.Front) ? "imaging_parameters.user_power_adjustments.front.yellow" : "imaging_parameters.user_power_adjustments.back.yellow";
				break;
				
			case Magenta:
				settingKey = (face == CardSide.Front) ? "imaging_parameters.user_power_adjustments.front.magenta" : "imaging_parameters.user_power_adjustments.back.magenta";
				break;
				
			case Cyan:
				settingKey = (face == CardSide.Front) ? "imaging_parameters.user_power_adjustments.front.cyan" : "imaging_parameters.user_power_adjustments.back.cyan";
				break;
				
			case Black:
				settingKey = (face == CardSide.Front) ? "imaging_parameters.user_power_adjustments.front.k-resin" : "imaging_parameters.user_power_adjustments.back.k-resin";
				break;
		}
		
		// A panel type with no case above leaves the key empty, so the call does nothing; the
		// adjustment value itself is not range-checked here.
		if(!settingKey.isEmpty())
		{
			printer.setJobSetting(settingKey, Integer.toString(adjustment));
		}
	}

	@Override
	public void setSmartCardConfiguration(List<SmartCardType> scConfig) throws SettingsException, ZebraIllegalArgumentException
	{
		// A null or empty list is rejected before any setting is written.
		if (scConfig == null || scConfig.size() == 0)
		{
			throw new ZebraIllegalArgumentException("Invalid [scConfig] value, must contain at least one entry.");
		}
		
		// Entries are written one at a time, so if a later entry throws, settings from earlier
		// entries have already been applied; types absent from the list are not switched off.
		for(SmartCardType smartcard : scConfig)
		{
			String settingName = "";
			String setValue = "";
			switch(smartcard)
			{
				case Contact:
					settingName = "smart_card.contact";
					setValue = "yes";
					break;
				case Contactless:
					settingName = "smart_card.contactless";
					// Contactless is stored as the text "MIFARE" rather than a yes/no flag.
					setValue = "MIFARE";
					break;
				case None:
					// None writes nothing: continue moves on to the next entry and skips the write
					// below.
					continue;
				default:
					throw new ZebraIllegalArgumentException("Invalid smartcard type [" + smartcard.toString() + "]");
			}
			
			printer.setJobSetting(settingName, setValue);
		}
	}
}
