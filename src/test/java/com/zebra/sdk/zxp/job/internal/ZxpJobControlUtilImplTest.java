/*
 * Job settings through ZxpJobControlUtilImpl on a ZxpZebraPrinter: a round trip and a rejected
 * smart card configuration.
 */
package com.zebra.sdk.zxp.job.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zebra.sdk.common.card.enumerations.CardDestination;
import com.zebra.sdk.common.card.enumerations.CardSide;
import com.zebra.sdk.common.card.enumerations.CardSource;
import com.zebra.sdk.common.card.enumerations.DataSource;
import com.zebra.sdk.common.card.enumerations.MonoConversionType;
import com.zebra.sdk.common.card.enumerations.RibbonPanelType;
import com.zebra.sdk.common.card.enumerations.SmartCardType;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.zxp.printer.internal.ZxpZebraPrinter;
import java.util.EnumSet;
import java.util.List;
import org.junit.Test;

/**
 * JUnit 4 builds a new instance for each test method, so every test starts with its own fresh job
 * variables, printer and job control.
 */
public class ZxpJobControlUtilImplTest {

	/**
	 * The test keeps this object so it can read the stored job settings directly, beside what the
	 * getters report.
	 */
	private final ZxpJobVariables jobVariables = new ZxpJobVariables();
	private final ZxpZebraPrinter printer = new ZxpZebraPrinter(jobVariables);
	private final ZxpJobControlUtilImpl jobControl = new ZxpJobControlUtilImpl(printer);

	@Test
	public void settingsReadBackAsSet() throws Exception {
		jobControl.setCardSource(CardSource.ATMSlot);
		jobControl.setCardDestination(CardDestination.Hold);
		jobControl.setDataSource(EnumSet.of(DataSource.Track1, DataSource.Track3));
		jobControl.setMonochromeConversion(CardSide.Back, MonoConversionType.Text);
		// A negative intensity is set and must come back unchanged, so the setter is expected to
		// keep it rather than clamp it.
		jobControl.setRibbonPanelIntensity(CardSide.Front, RibbonPanelType.Cyan, -7);
		jobControl.setSmartCardConfiguration(List.of(SmartCardType.Contactless));

		assertEquals(CardSource.ATMSlot, jobControl.getCardSource());
		assertEquals(CardDestination.Hold, jobControl.getCardDestination());
		// This pins the stored string for the Track1 and Track3 set, and the next assertion checks
		// that the getter turns that string back into the same set.
		assertEquals("5", jobVariables.jobSettings.get("data_source"));
		assertEquals(EnumSet.of(DataSource.Track1, DataSource.Track3), jobControl.getDataSource());
		assertEquals(MonoConversionType.Text, jobControl.getMonochromeConversion(CardSide.Back));
		assertEquals(-7, jobControl.getRibbonPanelIntensity(CardSide.Front, RibbonPanelType.Cyan).value);
		// Choosing Contactless is checked through the printer's job setting
		// smart_card.contactless, not through a getter of the job control.
		assertEquals("MIFARE", printer.getJobSettingValue("smart_card.contactless"));
	}

	@Test
	public void emptySmartCardConfigurationIsRejected() {
		ZebraIllegalArgumentException e = assertThrows(ZebraIllegalArgumentException.class,
				() -> jobControl.setSmartCardConfiguration(List.of()));
		// The exact message text is asserted, so rewording it in the setter makes this test fail.
		assertEquals("Invalid [scConfig] value, must contain at least one entry.", e.getMessage());
	}
}
