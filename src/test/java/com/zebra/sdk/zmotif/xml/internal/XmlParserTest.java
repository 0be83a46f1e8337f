/*
 * Tests XmlParser: settings completed from the lookup table, malformed XML, and the action id check.
 */
package com.zebra.sdk.zmotif.xml.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zebra.sdk.common.card.comm.internal.CardError;
import com.zebra.sdk.common.card.containers.JobStatus;
import com.zebra.sdk.common.card.enumerations.DataSource;
import com.zebra.sdk.common.card.exceptions.ZebraCardException;
import com.zebra.sdk.settings.Setting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

public class XmlParserTest {

	@Test
	public void settingsAreCompletedFromLookupTable() throws Exception {
		// The lookup table is built first. The buildSettingsMap call below takes range, access and
		// type for each setting from it.
		XmlParser.buildSettingsLutMap("<c><net><port min=\"1\" max=\"9\" access=\"RW\" type=\"int\"/></net></c>");
		// Nested elements become dotted names, so <net><port> is read as net.port. The min and max
		// attributes are joined as "1-9".
		Map<String, Setting> map = XmlParser.buildSettingsMap("<c><net><port>5</port></net><sn>X</sn></c>");

		Setting port = map.get("net.port");
		assertEquals("5", port.getValue());
		assertEquals("1-9", port.getRange());
		assertEquals("RW", port.getAccess());
		assertEquals("int", port.getType());
		// sn is not in the lookup table, and its access comes out as "R".
		assertEquals("R", map.get("sn").getAccess());
	}

	@Test
	public void malformedXmlGivesIOException() {
		try {
			// <get_job_list> is never closed. The parse error is expected as an IOException whose
			// message names that element.
			XmlParser.parseJobList("<a><get_job_list></a>", new ArrayList<JobStatus>());
			fail("expected IOException");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("get_job_list"));
		}
	}

	@Test
	public void actionIdMismatchThrowsCardException() throws IOException {
		try {
			// The reply carries action_id 7 while 5 is expected. The mismatch must fail with error
			// code 20002 before the barcode data is used.
			XmlParser.parseGetData("<r><data action_id=\"7\"><barcode type=\"0x0B\">12</barcode></data></r>", 5,
					DataSource.Barcode.getValue(), new CardError());
			fail("expected ZebraCardException");
		} catch (ZebraCardException e) {
			assertEquals("ActionID mismatch: expected 5, received 7.", e.getMessage());
			assertEquals(20002, e.getErrorCode());
		}
	}
}
