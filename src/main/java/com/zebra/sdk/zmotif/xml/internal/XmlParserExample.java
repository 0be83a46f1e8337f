/*
 * Example: feeds small made-up printer XML answers through the public XmlParser calls and prints
 * what they return; a settings answer file given as the first argument replaces the made-up settings.
 * Run: java -cp target/ZSDK_API.jar com.zebra.sdk.zmotif.xml.internal.XmlParserExample [settings.xml]
 */
package com.zebra.sdk.zmotif.xml.internal;

import com.zebra.sdk.common.card.containers.JobStatus;
import com.zebra.sdk.common.card.containers.MemoryInfo;
import com.zebra.sdk.common.card.containers.OCPDisplayInfo;
import com.zebra.sdk.common.card.containers.OCPLine;
import com.zebra.sdk.common.card.containers.WirelessAccessPointInfo;
import com.zebra.sdk.settings.Setting;
import com.zebra.sdk.zmotif.comm.internal.CommandHelperUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each XmlParser call runs in turn and its result is printed to standard output. Only IOException
 * is caught, so any other exception ends main at the call that threw it.
 */
public class XmlParserExample {

	public static void main(String[] args) {
		try {
			// The lookup table must be built before the settings it completes.
			XmlParser.buildSettingsLutMap("<config><net><dhcp access=\"RW\" type=\"bool\" range=\"on,off\"/>"
					+ "<port min=\"1\" max=\"65535\" access=\"RW\" type=\"int\"/></net></config>");
			// A file argument is read whole and decoded as UTF-8. If the file cannot be read, the
			// IOException jumps to the catch below and none of the later examples run.
			Map<String, Setting> settings = XmlParser.buildSettingsMap(args.length > 0
					? new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8")
					: "<config><net><dhcp>on</dhcp><port>9100</port></net><serial>C1234</serial></config>");
			System.out.println("Settings:");
			for (Map.Entry<String, Setting> e : settings.entrySet()) {
				Setting s = e.getValue();
				// Any Setting field that was never set prints as "null".
				System.out.printf("  %s = %s (range %s, access %s, type %s)%n", e.getKey(), s.getValue(),
						s.getRange(), s.getAccess(), s.getType());
			}

			// The status parse writes into the helper passed to it, and its results are read back
			// from helper.generalStatus once the call returns.
			CommandHelperUtil helper = new CommandHelperUtil();
			XmlParser.parseGeneralStatus("<status><get_general_status><printer_state>idle</printer_state>"
					+ "<alarms>0x0A</alarms><error>0</error><num_jobs_total>3</num_jobs_total>"
					+ "<action_id_next>4</action_id_next></get_general_status></status>", helper);
			CommandHelperUtil.GeneralStatus gs = helper.generalStatus;
			System.out.printf("Status: state %s, alarms %d, error %d, jobs total %d, next action id %d%n",
					gs.prnStatus, gs.alarmBits, gs.errorCode, gs.jobsTotal, gs.nextActionId);

			// Like the status parse, the memory and job-list parses fill an object the caller
			// creates; the OCP parse does the same.
			MemoryInfo memory = new MemoryInfo();
			XmlParser.parseMemory("<mem><get_free_flash><bytes_free>1048576</bytes_free></get_free_flash>"
					+ "<get_free_ram><bytes_free>65536</bytes_free></get_free_ram></mem>", memory);
			System.out.printf("Memory: flash %d bytes, ram %d bytes%n", memory.flash, memory.ram);

			List<JobStatus> jobs = new ArrayList<JobStatus>();
			XmlParser.parseJobList("<jobs><get_job_list><job><action_id>1</action_id><print_state>done_ok"
					+ "</print_state></job><job><action_id>2</action_id><print_state>in_progress</print_state>"
					+ "</job></get_job_list></jobs>", jobs);
			for (JobStatus job : jobs) {
				System.out.printf("Job %d: %s%n", job.jobId, job.printStatus);
			}

			OCPDisplayInfo ocp = new OCPDisplayInfo();
			XmlParser.parseOCPDisplay("<ocp><displayed_message><text line=\"0\" reverse=\"yes\">READY</text>"
					+ "<text line=\"1\" underline=\"yes\">2 jobs</text></displayed_message></ocp>", ocp);
			// Lines come out in the map's own iteration order, keyed by the line number in the
			// answer.
			for (Map.Entry<Integer, OCPLine> e : ocp.line.entrySet()) {
				OCPLine l = e.getValue();
				System.out.printf("OCP line %d: '%s' reverse %b underline %b%n", e.getKey(), l.message,
						l.reverse, l.underline);
			}

			// Unlike the calls above, the access-point parse returns a new list. The second sample
			// entry has no BSSID, signal strength or security element, so those fields print with
			// whatever values the parser leaves in them.
			List<WirelessAccessPointInfo> aps = XmlParser.parseAccessPoints("<AccessPoints><AccessPoint>"
					+ "<SSID>lab</SSID><BSSID>00:11:22:33:44:55</BSSID><Selected>yes</Selected><Channel>6</Channel>"
					+ "<SignalStrength>70</SignalStrength><Security>WPA2</Security></AccessPoint><AccessPoint>"
					+ "<SSID>guest</SSID><Selected>no</Selected><Channel>11</Channel></AccessPoint></AccessPoints>");
			for (WirelessAccessPointInfo ap : aps) {
				System.out.printf("Access point %s (%s): channel %d, signal %d, security %s, selected %b%n",
						ap.ssid, ap.bssid, ap.channel, ap.signalStrength, ap.security, ap.selected);
			}

			System.out.println("Malformed answer:");
			// The answer leaves <net> unclosed and the returned map is discarded. The output shows
			// only how the parser reacts, and an unchecked exception thrown here would escape
			// main.
			XmlParser.buildSettingsMap("<config><net></config>");
		} catch (IOException e) {
			// Only the message is printed, with no stack trace.
			System.out.println("IOException: " + e.getMessage());
		}
	}
}
