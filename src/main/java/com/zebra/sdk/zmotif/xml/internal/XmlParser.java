/*
 * Parses XML response text into settings maps, status objects and record lists, using dom4j with a
 * fresh SAX reader per call that does not load external entities or DTDs. The tree-walking
 * builders turn each element's path below the root into a dotted key, so a root named config with
 * a child path a/b yields the key a.b. They share two static fields: the root name of the last
 * parsed document, which each builder sets before walking, and a settings lookup table that
 * buildSettingsLutMap fills and buildSettingsMap later reads to complete partial settings, so the
 * lookup table must be built first. The other parse methods select elements by XPath and copy
 * known child elements or attributes into new or caller-supplied containers, ignoring names they
 * don't recognize. Parse failures surface as IOException, while malformed numeric text throws
 * NumberFormatException from the parse calls.
 */
package com.zebra.sdk.zmotif.xml.internal;

import com.zebra.sdk.common.card.comm.internal.CardError;
import com.zebra.sdk.common.card.containers.CardTypeInfo;
import com.zebra.sdk.common.card.containers.JobStatus;
import com.zebra.sdk.common.card.containers.LaminatorAdjustments;
import com.zebra.sdk.common.card.containers.MemoryInfo;
import com.zebra.sdk.common.card.containers.OCPDisplayInfo;
import com.zebra.sdk.common.card.containers.OCPLine;
import com.zebra.sdk.common.card.containers.TransferSpeeds;
import com.zebra.sdk.common.card.containers.TransferTemps;
import com.zebra.sdk.common.card.containers.WirelessAccessPointInfo;
import com.zebra.sdk.common.card.enumerations.DataSource;
import com.zebra.sdk.common.card.exceptions.ZebraCardException;
import com.zebra.sdk.settings.Setting;
import com.zebra.sdk.zmotif.comm.internal.CommandHelperUtil;
import com.zebra.sdk.zmotif.job.internal.ZmotifJobVariables;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 
 * Helper class for accessing the different sections of the XML documents
 * 
 *
 */
public class XmlParser {
	/**
	 * Lookup table from dotted element path to the attributes (range, access, type) read by
	 * buildSettingsLutMap; it is replaced, not cleared, on each build and is read by
	 * configurationTreeWalk to fill gaps in later settings.
	 */
	static Map<String, Setting>						settingsLut		= new LinkedHashMap<String, Setting>();
	/**
	 * Root element name of the most recently parsed document; every tree walk cuts its length plus
	 * two characters (the leading slash and the slash after the root name) off each unique path,
	 * so it must be set before any walk runs.
	 */
	static String									parentElement	= "";

	/**
	 * Recursively walk the xml document and retrieve the attributes of each
	 * node and builds a lookup table of the resulting settings.
	 * 
	 * Once the lut "Look Up Table" has been built it is used when building
	 * a settings map.
	 * 
	 * @param executeXmlCmd
	 *            String to parse as an XML structure
	 * @return a map containing the settings built from the XML nodes
	 * @throws IOException
	 */
	public static Map<String, Setting> buildSettingsLutMap(String executeXmlCmd)
			throws IOException {
		// A new map instance is created rather than clearing the old one, so a map returned by an
		// earlier call keeps its contents.
		settingsLut = new LinkedHashMap<String, Setting>();

		try {
			Document doc = parseXml(executeXmlCmd);

			Element root = doc.getRootElement();
			parentElement = root.getName();

			// Walks every descendant of the root; the root itself never gets an entry.
			settingsLutTreeWalk(root);

		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}

		// Returns the same instance held in the static field, so changes the caller makes to it
		// are seen by later configurationTreeWalk calls.
		return settingsLut;
	}

	/**
	 * Records an entry for every element below the root, containers included, holding only its
	 * attributes and no value; dom4j's unique path carries an index such as item[2] when siblings
	 * share a name, which keeps their keys apart.
	 */
	private static void settingsLutTreeWalk(Element element) {
		for (int i = 0, size = element.nodeCount(); i < size; i++) {
			Node node = element.node(i);
			if (node instanceof Element) {
				String path = node.getUniquePath();
				Setting setting = new Setting();

				parseConfigXmlNodeAttributes(node, setting);

				// Example: with root settings and unique path /settings/network/dhcp, cutting 8 +
				// 2 = 10 characters gives network/dhcp here and network.dhcp after the next line.
				path = path.substring(parentElement.length() + 2, path.length());
				path = path.replace("/", ".");

				// A repeated path replaces the earlier entry, and the LinkedHashMap keeps the key
				// at its first insertion position.
				settingsLut.put(path, setting);

				// recurse to next level.
				settingsLutTreeWalk((Element) node);
			}
		}
	}

	/**
	 * Recursively walk the xml document and retrieve the various string values
	 * of each node and builds a map of the resulting values.
	 * 
	 * Each setting is completed from the settings lookup table; settings not
	 * found in the lookup table are marked read only.
	 * 
	 * @param executeXmlCmd
	 *            String to parse as an XML structure
	 * @return a map containing the string values of the XML nodes
	 * @throws IOException
	 */
	public static Map<String, Setting> buildSettingsMap(String executeXmlCmd)
			throws IOException {
		Map<String, Setting> settingsMap = new LinkedHashMap<String, Setting>();
		try {
			Document doc = parseXml(executeXmlCmd);

			Element root = doc.getRootElement();
			// Resets the shared root name but leaves settingsLut as it is, so buildSettingsLutMap
			// must already have run on matching XML for settings to be completed.
			parentElement = root.getName();

			configurationTreeWalk(root, settingsMap);

		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}
		return settingsMap;
	}

	/**
	 * Public walk that depends on the static parentElement and settingsLut already being set for
	 * the document this element belongs to; it adds one Setting per leaf or text-bearing element
	 * and recurses into every child element either way.
	 */
	public static void configurationTreeWalk(Element element,
			Map<String, Setting> settingsMap) {
		for (int i = 0, size = element.nodeCount(); i < size; i++) {
			Node node = element.node(i);
			if (node instanceof Element) {
				String path = node.getUniquePath();
				path = path.substring(parentElement.length() + 2, path.length());
				path = path.replace("/", ".");

				// getText returns only this element's own text, not its children's, so a container
				// whose direct text is just indentation trims to empty.
				String value = node.getText().trim();
				// Keeps elements with text and elements with no content at all: in
				// <a><b>5</b><c/></a>, a is skipped (empty text, has content), b is kept with
				// value 5 and c is kept with an empty value.
				if (!value.isEmpty() || !node.hasContent()) {
					Setting setting = new Setting();
					setting.setValue(value);

					// Attributes from the response are applied first, so the lookup table only
					// fills fields they leave null.
					parseConfigXmlNodeAttributes(node, setting);

					if (settingsLut.containsKey(path)) {
						Setting settingsLutEntry = settingsLut.get(path);
						insertSettingsLutIntoSettingsMap(settingsLutEntry,
								setting);
					} else {
						// Paths absent from the lookup table become read-only, overriding any
						// access attribute parsed just above.
						setting.setAccess("R");
					}
					settingsMap.put(path, setting);
				}
				// recurse to next level.
				configurationTreeWalk((Element) node, settingsMap);
			}
		}
	}

	/**
	 * Copies known attributes, with names compared case-insensitively, onto the setting; min and
	 * max are held back and only combined after the loop, e.g. min="1" max="10" becomes range
	 * "1-10", replacing any range attribute read earlier.
	 */
	private static void parseConfigXmlNodeAttributes(Node node, Setting setting) {
		Element element = (Element) node;
		int attCount = element.attributeCount();
		if (attCount > 0) {
			String min = null;
			String max = null;
			for (int j = 0; j < attCount; j++) {
				Attribute attribute = element.attribute(j);
				String attName = attribute.getName();
				if (attName.equalsIgnoreCase("min")) {
					min = attribute.getText();
				} else if (attName.equalsIgnoreCase("max")) {
					max = attribute.getText();
				} else if (attName.equalsIgnoreCase("access")) {
					setting.setAccess(attribute.getText());
				} else if (attName.equalsIgnoreCase("type")) {
					setting.setType(attribute.getText());
				} else if (attName.equalsIgnoreCase("range")) {
					setting.setRange(attribute.getText());
				} else if (attName.equalsIgnoreCase("archive")) {
					setting.setArchive("true".equals(attribute.getText()));
				}
			}
			// Both bounds must be present; a lone min or max is dropped.
			if (min != null && max != null) {
				setting.setRange(String.format("%s-%s", min, max));
			}
		}
	}

	/**
	 * Fills only the range, access and type that the parsed setting left null, so values from the
	 * response always win over the lookup table; value and archive are never copied from it.
	 */
	private static void insertSettingsLutIntoSettingsMap(
			Setting settingsLutEntry, Setting setting) {
		if (setting.getRange() == null && settingsLutEntry.getRange() != null) {
			setting.setRange(settingsLutEntry.getRange());
		}

		if (setting.getAccess() == null && settingsLutEntry.getAccess() != null) {
			setting.setAccess(settingsLutEntry.getAccess());
		}

		if (setting.getType() == null && settingsLutEntry.getType() != null) {
			setting.setType(settingsLutEntry.getType());
		}
	}

	/**
	 * Recursively walk the xml document and retrieve the information from the
	 * job settings xml nodes & build a settings map
	 * 
	 * @param executeXmlCmd
	 *            String to parse as an XML structure
	 * @return Map of settings including their type, access level and range
	 *         values
	 * @throws IOException
	 */
	public static Map<String, Setting> buildJobControlSettingsMap(
			String executeXmlCmd) throws IOException {
		Map<String, Setting> settingsMap = new LinkedHashMap<String, Setting>();

		try {
			Document doc = parseXml(executeXmlCmd);

			Element root = doc.getRootElement();
			// Sets the shared root name; unlike buildSettingsMap, this builder does not consult
			// settingsLut.
			parentElement = root.getName();

			jobSettingsTreeWalk(root, settingsMap);

		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}
		return settingsMap;
	}

	/**
	 * Same filtering and key scheme as configurationTreeWalk, but settings are kept as the
	 * response gives them, with no lookup table merge and no read-only default for access.
	 */
	private static void jobSettingsTreeWalk(Element element,
			Map<String, Setting> settingsMap) {
		for (int i = 0, size = element.nodeCount(); i < size; i++) {
			Node node = element.node(i);
			if (node instanceof Element) {
				String path = node.getUniquePath();
				path = path.substring(parentElement.length() + 2, path.length());
				path = path.replace("/", ".");

				String value = node.getText().trim();
				if (!value.isEmpty() || !node.hasContent()) {
					Setting job_setting = new Setting();
					job_setting.setValue(value);

					parseJobSettingsNodeAttributes(node, job_setting);
					settingsMap.put(path, job_setting);
				}

				// recurse to next level.
				jobSettingsTreeWalk((Element) node, settingsMap);
			}
		}
	}

	/**
	 * Reads access, type, range and archive; archive is true only for the exact lowercase text
	 * "true", and there is no min/max handling here.
	 */
	private static void parseJobSettingsNodeAttributes(Node node,
			Setting job_setting) {
		Element element = (Element) node;
		int attCount = element.attributeCount();
		if (attCount > 0) {
			for (int j = 0; j < attCount; j++) {
				Attribute attribute = element.attribute(j);
				String attName = attribute.getName();
				if (attName.equalsIgnoreCase("access")) {
					job_setting.setAccess(attribute.getText());
				} else if (attName.equalsIgnoreCase("type")) {
					job_setting.setType(attribute.getText());
				} else if (attName.equalsIgnoreCase("range")) {
					job_setting.setRange(attribute.getText());
				} else if (attName.equalsIgnoreCase("archive")) {
					job_setting.setArchive("true".equals(attribute.getText()));
				}
			}
		}
	}

	/**
	 * Method checks if a value has the given Element.
	 * 
	 * @param userSendData
	 *            String to parse as an XML structure
	 * @param element
	 *            String to check for in the xml
	 * @return boolean indicating if the element is contained within the given
	 *         input string.
	 * @throws IOException
	 *             if the input cannot be parsed
	 */
	public boolean containsElement(String userSendData, String element)
			throws IOException {
		Node nodeElement;
		try {
			Document doc = parseXml(userSendData);
			// The name is used as an XPath step under //, so it matches the element at any depth;
			// a name that forms an invalid expression also ends up as IOException, since every
			// exception is caught below.
			nodeElement = doc.selectSingleNode("//" + element);
		} catch (Exception e) {
			throw new IOException(e.getLocalizedMessage(), e);
		}
		// Only the first match is looked up; null means no element of that name exists anywhere in
		// the document.
		return nodeElement != null;
	}

	/**
	 * Recursively walk the XML document and retrieve the various string values
	 * of each node and builds a map of the resulting values.
	 * 
	 * @param executeXmlCmd
	 *            String to parse as an XML structure
	 * @return a map containing the string values of the XML nodes
	 * @throws IOException
	 */
	public static Map<String, String> buildMapFromXmlDocument(
			String executeXmlCmd) throws IOException {

		Map<String, String> xmlDataMap = new LinkedHashMap<String, String>();

		try {
			Document doc = parseXml(executeXmlCmd);

			Element root = doc.getRootElement();
			// Sets the shared root name that xmlTreeWalk uses to strip the root from each path.
			parentElement = root.getName();

			xmlTreeWalk(root, xmlDataMap);

		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}

		return xmlDataMap;
	}

	/**
	 * Recursively walk the XML document and retrieve the various string values
	 * of each node and build a map. The XML nodes retrieved from the document
	 * are potentially nested within the document so the full path name is used
	 * in the key value for building the data map. The full path name
	 * representing the value is recreated using a dot separating each path
	 * element. Additionally, the path name is trimmed to remove the root
	 * element name since the xml returned is wrapped in a set of master tags.
	 * Finally we only process the elements, skipping anything else that is not
	 * an instance of Element. The other XML nodes represent other XML
	 * characteristics, which we are not concerning ourselves with for the
	 * purpose of building the list.
	 * 
	 * @param element
	 *            the element whose children are walked
	 * @param map
	 *            the map receiving the string values of the XML nodes
	 */
	public static void xmlTreeWalk(Element element, Map<String, String> map) {
		for (int i = 0, size = element.nodeCount(); i < size; i++) {
			Node node = element.node(i);
			if (node instanceof Element) {
				String path = node.getUniquePath();

				// The xml is wrapped in a set of master tags, remove those tags
				// from the path name
				path = path.substring(parentElement.length() + 2, path.length());

				// separate each path element with a dot to recreate a unique
				// value.
				path = path.replace("/", ".");

				String value = node.getText().trim();

				// keep elements holding text as well as empty elements
				if (!value.isEmpty() || !node.hasContent()) {
					// A repeated dotted path replaces the earlier value in the map.
					map.put(path, value);
				}
				// recurse to next level.
				xmlTreeWalk((Element) node, map);
			}
		}
	}

	/**
	 * Recursively walk the XML document and build a map of the OCP display
	 * lines, keyed by the line attribute plus one.
	 * 
	 * @param executeXmlCmd
	 *            String to parse as an XML structure
	 * @return a map containing the OCP display lines
	 * @throws IOException
	 */
	public static Map<Integer, OCPLine> buildOcpDisplayMap(String executeXmlCmd)
			throws IOException {
		// Keys start at 1: the line attribute plus one, so line="0" maps to 1, and an element
		// without a line attribute also maps to 1.
		Map<Integer, OCPLine> ocpMap = new LinkedHashMap<Integer, OCPLine>();

		try {
			Document doc = parseXml(executeXmlCmd);

			Element root = doc.getRootElement();
			parentElement = root.getName();

			ocpDisplayTreeWalk(root, ocpMap);

		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}

		return ocpMap;
	}

	private static void ocpDisplayTreeWalk(Element element,
			Map<Integer, OCPLine> map) {
		for (int i = 0, size = element.nodeCount(); i < size; i++) {
			Node node = element.node(i);
			if (node instanceof Element) {
				String path = node.getUniquePath();

				// The xml is wrapped in a set of master tags, remove those tags
				// from the path name
				path = path.substring(parentElement.length() + 2, path.length());

				// separate each path element with a dot to recreate a unique
				// value.
				path = path.replace("/", ".");

				// Text is not trimmed here, so any element whose direct text is non-empty,
				// whitespace included, becomes a line.
				String textValue = node.getText();

				// only elements holding text become display lines
				if (!textValue.isEmpty()) {
					OCPLine attValue = new OCPLine();
					attValue.message = textValue;
					int key = parseOcpXmlNodeAttributes(node, attValue);
					// An element with the same line number replaces the earlier one.
					map.put(key + 1, attValue);
				}
				// recurse to next level.
				ocpDisplayTreeWalk((Element) node, map);
			}
		}
	}

	/**
	 * Returns the line attribute as an int, or 0 when it is absent; a non-numeric line throws
	 * NumberFormatException. Each flag is set only when its attribute is present and is true only
	 * for "yes" in any case.
	 */
	private static int parseOcpXmlNodeAttributes(Node node, OCPLine attValue) {
		int key = 0;
		Element element = (Element) node;
		int attCount = element.attributeCount();
		if (attCount > 0) {
			for (int j = 0; j < attCount; j++) {
				Attribute att = element.attribute(j);
				String attName = att.getName();
				if (attName.equalsIgnoreCase("line")) {
					key = Integer.parseInt(att.getText());
				} else if (attName.equalsIgnoreCase("reverse")) {
					attValue.reverse = att.getText()
							.equalsIgnoreCase("yes");
				} else if (attName.equalsIgnoreCase("underline")) {
					attValue.underline = att.getText().equalsIgnoreCase("yes");
				} else if (attName.equalsIgnoreCase("double")) {
					attValue.doubleSize = att.getText().equalsIgnoreCase("yes");
				} else if (attName.equalsIgnoreCase("toggle")) {
					attValue.toggle = att.getText().equalsIgnoreCase("yes");
				}
			}
		}
		return key;
	}

	/**
	 * Helper method to retrieve the nonce value from the first "nonce" element
	 * 
	 * @param nonceResponse
	 *            String to parse as an XML structure
	 * @return a string containing the nonce value
	 * @throws IOException
	 */
	public static String parseNonce(String nonceResponse) throws IOException {
		try {
			Document doc = parseXml(nonceResponse);
			String path = "//nonce";
			List<Node> nodes = doc.selectNodes(path);
			// Empty string is returned when there is no nonce element.
			String nonce = "";

			if (!nodes.isEmpty()) {
				Element nodeElement = (Element) nodes.get(0);
				// Only the first nonce element is used, and every "0x" in its text is removed, not
				// just a leading one, e.g. "0x1A2B" becomes "1A2B".
				nonce = nodeElement.getText().replace("0x", "");
			}
			return nonce;
		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}
	}

	/**
	 * Helper method to parse out common general status elements
	 * 
	 * @param generalStatusResponse
	 *            String to parse as an XML structure
	 * @param theHelper
	 *            the object whose general status will be populated with values
	 *            from the general status output
	 * @throws IOException
	 */
	public static void parseGeneralStatus(String generalStatusResponse,
			CommandHelperUtil theHelper) throws IOException {
		try {
			Document doc = parseXml(generalStatusResponse);
			String path = "//get_general_status";
			// Each get_general_status element found is processed; if several exist, later values
			// overwrite earlier ones in the shared generalStatus object.
			List<Node> nodes = doc.selectNodes(path);

			if (!nodes.isEmpty()) {
				for (Node node : nodes) {
					Element nodeElement = (Element) node;
					for (Iterator<Element> i = nodeElement.elementIterator(); i
							.hasNext();) {
						Element childNode = i.next();
						String childNodeName = childNode.getName();
						// A child that repeats the parent's name is parsed as decimal into
						// paramChgCounter.
						if (childNodeName
								.equalsIgnoreCase("get_general_status")) {
							theHelper.generalStatus.paramChgCounter = Integer
									.parseInt(childNode.getText());
						} else if (childNodeName
								.equalsIgnoreCase("printer_state")) {
							theHelper.generalStatus.prnStatus = childNode
									.getText();
						} else if (childNodeName.equalsIgnoreCase("alarms")) {
							String alarmStr = childNode.getText();
							// Alarms are always read as hex, with or without a 0x prefix: "0x0A"
							// and "0A" both give 10, stored as a long.
							String hexStr = (alarmStr.startsWith("0x")) ? alarmStr
									.substring(2, childNode.getText().length())
									: alarmStr;
							theHelper.generalStatus.alarmBits = Long.parseLong(
									hexStr, 16);
						} else if (childNodeName.equalsIgnoreCase("error")) {
							theHelper.generalStatus.errorCode = Integer
									.parseInt(childNode.getText());
						} else if (childNodeName
								.equalsIgnoreCase("printer_lock")) {
							theHelper.generalStatus.printerLockState = childNode
									.getText();
						} else if (childNodeName
								.equalsIgnoreCase("failed_fw_loads")) {
							// Example: "0x10" gives 16 while "10" gives 10.
							String fflStr = childNode.getText();
							// decimal unless prefixed with 0x
							theHelper.generalStatus.failedFwLoads = (!fflStr
									.startsWith("0x")) ? Integer
									.parseInt(fflStr) : Integer.parseInt(
									fflStr.substring(2, childNode.getText()
											.length()), 16);
						} else if (childNodeName
								.equalsIgnoreCase("mempool_block_avail")) {
							// Every numeric field here uses Integer.parseInt, so empty or
							// non-numeric text throws NumberFormatException, which is not wrapped
							// as IOException.
							theHelper.generalStatus.availMempool = Integer
									.parseInt(childNode.getText());
						} else if (childNodeName
								.equalsIgnoreCase("num_jobs_receiving_or_pending")) {
							theHelper.generalStatus.jobsPending = Integer
									.parseInt(childNode.getText());
						} else if (childNodeName
								.equalsIgnoreCase("num_jobs_inprogress")) {
							theHelper.generalStatus.jobsActive = Integer
									.parseInt(childNode.getText());
						} else if (childNodeName
								.equalsIgnoreCase("num_jobs_done_ok")) {
							theHelper.generalStatus.jobsComplete = Integer
									.parseInt(childNode.getText());
						} else if (childNodeName
								.equalsIgnoreCase("num_jobs_done_error")) {
							theHelper.generalStatus.jobErrors = Integer
									.parseInt(childNode.getText());
						} else if (childNodeName
								.equalsIgnoreCase("num_jobs_cancelled")) {
							theHelper.generalStatus.jobsCancelled = Integer
									.parseInt(childNode.getText());
						} else if (childNodeName
								.equalsIgnoreCase("num_jobs_total")) {
							theHelper.generalStatus.jobsTotal = Integer
									.parseInt(childNode.getText());
						} else if (childNodeName
								.equalsIgnoreCase("action_id_next")) {
							theHelper.generalStatus.nextActionId = Integer
									.parseInt(childNode.getText());
						} else if (childNodeName
								.equalsIgnoreCase(("laminator_state"))) {
							theHelper.generalStatus.lamStatus = childNode
									.getText();
						}
					}
				}
			}
		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}
	}

	/**
	 * Helper method to parse out access point elements
	 * 
	 * @param getAccessPointsResponse
	 *            String to parse as an XML structure
	 * @return a List object that will be populated with values from the access
	 *         point output
	 * @throws IOException
	 *             if there is an error parsing the provided XML
	 */

	public static List<WirelessAccessPointInfo> parseAccessPoints(
			String getAccessPointsResponse) throws IOException {
		List<WirelessAccessPointInfo> resultVector = new ArrayList<WirelessAccessPointInfo>();
		try {
			Document doc = parseXml(getAccessPointsResponse);
			Element rootElement = doc.getRootElement();
			// Only direct AccessPoint children of the root are read, in document order; deeper
			// ones are not visited here.
			Iterator<Element> accessPointElementIterator = rootElement
					.elementIterator("AccessPoint");
			while (accessPointElementIterator.hasNext()) {
				Element accessPointElement = accessPointElementIterator.next();
				// Each access point is serialized back to text and parsed again on its own, so
				// //AccessPoint in parseAccessPoint sees only this entry and any AccessPoint
				// nested inside it.
				WirelessAccessPointInfo current = parseAccessPoint(accessPointElement
						.asXML());
				resultVector.add(current);
			}
		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}

		return resultVector;
	}

	/**
	 * Parses a string assumed to be an access point. Stores the resulting
	 * information in an WirelessAccessPointInfo structure
	 * 
	 * @param accessPointXml
	 *            xml structure to parse
	 * @return parsed access point information
	 * @throws IOException
	 *             if there is an error parsing the provided XML
	 */
	@SuppressWarnings("unchecked")
	private static WirelessAccessPointInfo parseAccessPoint(
			String accessPointXml) throws IOException {
		WirelessAccessPointInfo accessPointInfo;

		// A fresh info object per call; fields without a matching child element keep their
		// defaults.
		accessPointInfo = new WirelessAccessPointInfo();

		try {
			Document doc = parseXml(accessPointXml);
			String path = "//AccessPoint";
			List<Node> nodes = doc.selectNodes(path);

			if (!nodes.isEmpty()) {
				// If more than one AccessPoint matched, later values overwrite earlier ones in the
				// same object.
				for (Element nodeElement : (List<Element>) (List<?>) nodes) {
					for (Iterator<Element> i = nodeElement.elementIterator(); i
							.hasNext();) {
						Element childNode = i.next();
						String name = childNode.getName();
						if (name.equalsIgnoreCase("SSID")) {
							accessPointInfo.ssid = childNode.getText();
						} else if (name.equalsIgnoreCase("BSSID")) {
							accessPointInfo.bssid = childNode.getText();
						} else if (name.equalsIgnoreCase("Selected")) {
							// Any text other than "no" (case-insensitive), including empty text,
							// counts as selected.
							if (childNode.getText().equalsIgnoreCase(
									"no"))
								accessPointInfo.selected = false;
							else
								accessPointInfo.selected = true;
						} else if (name.equalsIgnoreCase("Channel")) {
							// Byte.parseByte accepts only -128 to 127, so a value such as "200"
							// throws NumberFormatException.
							accessPointInfo.channel = Byte.parseByte(childNode
									.getText());
						} else if (name.equalsIgnoreCase("Privacy")) {
							accessPointInfo.privacy = Byte.parseByte(childNode
									.getText());
						} else if (name
								.equalsIgnoreCase("SignalStrength")) {
							accessPointInfo.signalStrength = Byte
									.parseByte(childNode.getText());
						} else if (name
								.equalsIgnoreCase("Infrastructure")) {
							// Any text other than "false" (case-insensitive) counts as
							// infrastructure.
							if (childNode.getText().equalsIgnoreCase(
									"false"))
								accessPointInfo.infrastructure = false;
							else
								accessPointInfo.infrastructure = true;
						} else if (name.equalsIgnoreCase("Security")) {
							accessPointInfo.security = childNode.getText();
						} else if (name.equalsIgnoreCase("Encryption")) {
							accessPointInfo.encryption = childNode.getText();
						} else if (name
								.equalsIgnoreCase("MaxDataRate")) {
							accessPointInfo.maxDataRate = Byte
									.parseByte(childNode.getText());
						}
					}
				}
			}
		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}

		return accessPointInfo;
	}

	/**
	 * Fills flash and ram from the bytes_free children of get_free_flash and get_free_ram at any
	 * depth; a missing element leaves that field unchanged, and with several matches the last one
	 * wins.
	 */
	public static void parseMemory(String getMemoryResponse,
			MemoryInfo memoryData) throws IOException {
		try {
			Document doc = parseXml(getMemoryResponse);
			String path = "//get_free_flash" + "/bytes_free";
			List<Node> nodes = doc.selectNodes(path);

			if (!nodes.isEmpty()) {
				for (Node node : nodes) {
					Element nodeElement = (Element) node;
					// Parsed as int, so a size above Integer.MAX_VALUE or non-numeric text throws
					// NumberFormatException.
					memoryData.flash = Integer.parseInt(nodeElement.getText());
				}
			}

			path = "//get_free_ram" + "/bytes_free";
			nodes = doc.selectNodes(path);

			if (!nodes.isEmpty()) {
				for (Node node : nodes) {
					Element nodeElement = (Element) node;
					memoryData.ram = Integer.parseInt(nodeElement.getText());
				}
			}

		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}
	}

	/**
	 * Helper method to parse out the card information elements of the
	 * supported media
	 * 
	 * @param supportedMediaResponse
	 *            - String to parse as an XML structure
	 * @param mediaInfo
	 *            - List of strings to contain the card descriptions
	 * @param cards
	 *            - AvailableCards array to store the parsed card information
	 * @throws IOException
	 */
	public static void parseCards(String supportedMediaResponse,
			List<String> mediaInfo, ZmotifJobVariables.AvailableCards[] cards)
			throws IOException {
		try {
			Document doc = parseXml(supportedMediaResponse);

			Element nodeElement;
			Iterator<Element> i;

			// Get the index information for the block of cards
			int cardIndex = 0;
			// First pass: one AvailableCards per card element under each cards child of the root,
			// stored in document order; the caller's array must have a slot for every card, since
			// it is indexed directly and never grown.
			for (i = doc.getRootElement().elementIterator("cards"); i
					.hasNext();) {
				nodeElement = i.next();
				for (Iterator<Element> j = nodeElement
						.elementIterator("card"); j.hasNext();) {
					Element card = j.next();
					cards[cardIndex] = new ZmotifJobVariables.AvailableCards();
					cardIndex++;
					// cardIndex was already advanced, so cardIndex - 1 is the slot just created;
					// its cardInfo comes from reparsing that card's serialized XML.
					cards[cardIndex - 1].cardInfo = parseCardInformation(card
							.asXML());
				}
			}

			// Get the description information for the block of cards
			List<Node> nodes = doc.selectNodes("//media/cards");
			// The second pass restarts at zero, so the n-th card here updates the slot made for
			// the n-th card above; this pairing relies on both queries reaching the same cards in
			// the same order.
			cardIndex = 0;
			if (!nodes.isEmpty()) {
				for (Node node : nodes) {
					nodeElement = (Element) node;
					for (i = nodeElement.elementIterator(); i.hasNext();) {
						Element childNode = i.next();
						// Scanning a cards element stops at the first child not named card, so
						// card siblings after it are not read in this pass.
						if (!childNode.getName().equalsIgnoreCase("card")) {
							break;
						}
						for (Iterator<Element> j = childNode
								.elementIterator(); j.hasNext();) {
							Element chnode = j.next();
							String name = chnode.getName();
							if (name.equalsIgnoreCase("information")) {
								boolean foundType = false;
								boolean foundDesc = false;
								for (Iterator<Element> k = chnode
										.elementIterator(); k.hasNext();) {
									Element infoNode = k.next();
									name = infoNode.getName();
									if (name.equalsIgnoreCase("type")) {
										// type is parsed as a decimal int; description is both
										// appended to mediaInfo and stored on the card, so
										// mediaInfo grows by one entry per card that has a
										// description.
										cards[cardIndex].type = Integer
												.parseInt(infoNode.getText());
										foundType = true;
									} else if (name
											.equalsIgnoreCase("description")) {
										mediaInfo.add(infoNode.getText());
										cards[cardIndex].description = infoNode
												.getText();
										foundDesc = true;
									}
									// Stops reading information children once both fields are
									// found.
									if (foundType && foundDesc) {
										break;
									}
								}
								// only the first information element is read
								break;
							}
						}
						// Advances for every card element, even one without an information child,
						// keeping indexes aligned with the first pass.
						cardIndex++;
					}
				}
			}
		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}
	}

	/**
	 * Parses a string assumed to be card information. Returns the resulting
	 * information in a CardTypeInfo structure
	 * 
	 * @param supportedMediaResponse
	 *            xml structure to parse
	 * @return the parsed card information
	 * @exception IOException
	 */
	@SuppressWarnings("unchecked")
	private static CardTypeInfo parseCardInformation(
			String supportedMediaResponse) throws IOException {
		String path;
		List<Element> nodes;
		Element nodeElement;
		Iterator<Element> i;

		// Reparses the single serialized card; //card matches that root card element, and each
		// known section is read into this new CardTypeInfo.
		CardTypeInfo cardInfo = new CardTypeInfo();

		try {
			Document doc = parseXml(supportedMediaResponse);
			path = "//card";
			nodes = (List<Element>) (List<?>) doc.selectNodes(path);

			if (!nodes.isEmpty()) {
				for (Element node : nodes) {
					nodeElement = node;
					for (i = nodeElement.elementIterator(); i.hasNext();) {
						Element childNode = i.next();
						String name = childNode.getName();
						if (name.equalsIgnoreCase("information")) {
							for (Iterator<Element> j = childNode
									.elementIterator(); j.hasNext();) {
								Element infoNode = j.next();
								name = infoNode.getName();
								// type and thickness go through Byte.parseByte, so values outside
								// -128 to 127 throw NumberFormatException.
								if (name.equalsIgnoreCase("type")) {
									cardInfo.type = Byte.parseByte(infoNode
											.getText());
								} else if (name
										.equalsIgnoreCase("zebra_part_number")) {
									cardInfo.partNumber = infoNode.getText();
								} else if (name
										.equalsIgnoreCase("description")) {
									cardInfo.description = infoNode.getText();
								} else if (name
										.equalsIgnoreCase("thickness")) {
									cardInfo.thickness = Byte
											.parseByte(infoNode.getText());
								} else if (name
										.equalsIgnoreCase("mag_stripe")) {
									// The encode and mag stripe flags are true only for "yes" in
									// any case; other text, including empty, gives false.
									cardInfo.magStripe = infoNode.getText()
											.equalsIgnoreCase("yes");
								} else if (name
										.equalsIgnoreCase("coercivity")) {
									// getTextTrim drops surrounding whitespace from coercivity,
									// unlike the other string fields, which keep their text as is.
									if (infoNode.getText() != null) {
										cardInfo.coercivity = infoNode
												.getTextTrim();
									}
								} else if (name
										.equalsIgnoreCase("contact_encode")) {
									cardInfo.contactEncode = infoNode.getText()
											.equalsIgnoreCase("yes");
								} else if (name
										.equalsIgnoreCase("non_contact_encode")) {
									cardInfo.contactlessEncode = infoNode
											.getText().equalsIgnoreCase(
													"yes");
								}
							}
						} else if (name
								.equalsIgnoreCase("transfer_temps")) {
							// Each section that is present replaces its container with a new one
							// before filling it, so a repeated section keeps only the last
							// occurrence's values.
							cardInfo.transferTemps = new TransferTemps();
							for (Iterator<Element> j = childNode
									.elementIterator(); j.hasNext();) {
								Element infoNode = j.next();
								name = infoNode.getName();
								if (name.equalsIgnoreCase("top_single")) {
									cardInfo.transferTemps.topSingle.value = Integer
											.parseInt(infoNode.getText());
								} else if (name
										.equalsIgnoreCase("bot_single")) {
									cardInfo.transferTemps.bottomSingle.value = Integer
											.parseInt(infoNode.getText());
								} else if (name
										.equalsIgnoreCase("top_double")) {
									cardInfo.transferTemps.topDouble.value = Integer
											.parseInt(infoNode.getText());
								} else if (name
										.equalsIgnoreCase("bot_double")) {
									cardInfo.transferTemps.bottomDouble.value = Integer
											.parseInt(infoNode.getText());
								}
							}
						} else if (name
								.equalsIgnoreCase("transfer_speeds")) {
							// Speeds are parsed as double, so decimal text such as "1.5" is
							// accepted here, unlike the integer temperatures and laminator
							// adjustments.
							cardInfo.transferSpeeds = new TransferSpeeds();
							for (Iterator<Element> j = childNode
									.elementIterator(); j.hasNext();) {
								Element infoNode = j.next();
								name = infoNode.getName();
								if (name.equalsIgnoreCase("input_single")) {
									cardInfo.transferSpeeds.inputSingle.value = Double
											.parseDouble(infoNode.getText());
								} else if (name
										.equalsIgnoreCase("output_single")) {
									cardInfo.transferSpeeds.outputSingle.value = Double
											.parseDouble(infoNode.getText());
								} else if (name
										.equalsIgnoreCase("input_double")) {
									cardInfo.transferSpeeds.inputDouble.value = Double
											.parseDouble(infoNode.getText());
								} else if (name
										.equalsIgnoreCase("output_double")) {
									cardInfo.transferSpeeds.outputDouble.value = Double
											.parseDouble(infoNode.getText());
								} else if (name
										.equalsIgnoreCase("input_single_uv")) {
									cardInfo.transferSpeeds.inputSingleUV.value = Double
											.parseDouble(infoNode.getText());
								} else if (name
										.equalsIgnoreCase("output_single_uv")) {
									cardInfo.transferSpeeds.outputSingleUV.value = Double
											.parseDouble(infoNode.getText());
								} else if (name
										.equalsIgnoreCase("input_double_uv")) {
									cardInfo.transferSpeeds.inputDoubleUV.value = Double
											.parseDouble(infoNode.getText());
								} else if (name
										.equalsIgnoreCase("output_double_uv")) {
									cardInfo.transferSpeeds.outputDoubleUV.value = Double
											.parseDouble(infoNode.getText());
								}
							}
						} else if (name
								.equalsIgnoreCase("laminator_adjustments")) {
							cardInfo.laminatorAdjustments = new LaminatorAdjustments();
							for (Iterator<Element> j = childNode
									.elementIterator(); j.hasNext();) {
								Element infoNode = j.next();
								name = infoNode.getName();
								if (name.equalsIgnoreCase("top_temp_adjust")) {
									cardInfo.laminatorAdjustments.topTemp.value = Integer
											.parseInt(infoNode.getText());
								} else if (name
										.equalsIgnoreCase("bot_temp_adjust")) {
									cardInfo.laminatorAdjustments.bottomTemp.value = Integer
											.parseInt(infoNode.getText());
								} else if (name
										.equalsIgnoreCase("speed_adjust")) {
									cardInfo.laminatorAdjustments.speed.value = Integer
											.parseInt(infoNode.getText());
								}
							}
						}
					}
				}
			}
		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}

		return cardInfo;
	}

	/**
	 * Reads card data for one action: checks action_id on each data element, then returns either
	 * barcode data (key 0 for the barcode type name, key 1 for its text) or magnetic track text
	 * keyed by track number 1 to 3.
	 */
	@SuppressWarnings("unchecked")
	public static Map<Integer, String> parseGetData(String getDataResponse,
			int actionId, int dataSources, CardError cardError)
			throws IOException, ZebraCardException {
		String path;
		String barcodeType;
		int errorCode;
		List<Node> nodes;

		Map<Integer, String> dataMap = new LinkedHashMap<Integer, String>();
		try {
			boolean barcode = false;

			// Barcode mode applies only when dataSources equals the barcode value exactly; a mask
			// that mixes barcode with track bits is treated as magnetic. The error code attached
			// to any card exception thrown below depends on this choice.
			if (dataSources == DataSource.Barcode.getValue()) {
				errorCode = 20002;
				barcode = true;
			} else {
				errorCode = 9001;
				barcode = false;
			}

			Document doc = parseXml(getDataResponse);
			path = "//data";
			nodes = doc.selectNodes(path);

			if (!nodes.isEmpty()) {
				for (Element dataNode : (List<Element>) (List<?>) nodes) {
					// Only data elements carrying action_id are checked; if none do, no check
					// happens and the data is still returned.
					for (Iterator<Attribute> j = dataNode.attributeIterator(); j
							.hasNext();) {
						Attribute attribute = j.next();
						if (attribute.getName().equalsIgnoreCase(
								"action_id")) {
							int repliesActionId = Integer.parseInt(attribute
									.getText());
							// A non-positive expected id is rejected only when the reply carries
							// an action_id at all. Example: expected 5 with reply action_id="7"
							// throws "ActionID mismatch: expected 5, received 7."
							if (actionId <= 0) {
								throw new ZebraCardException(
										errorCode, "Invalid ActionID");
							} else if (actionId != repliesActionId) {
								throw new ZebraCardException(
										errorCode,
										String.format(
												"ActionID mismatch: expected %d, received %d.",
												actionId, repliesActionId));
							}
							actionId = repliesActionId;
						}
					}
				}
			}

			// Get the mag stripe track data or the barcode data
			for (int track = 1; track < 4; track++) {
				if (barcode) {
					path = "//data/barcode";
				} else {
					path = "//data/mag/track";
				}

				// Each track is read only if its bit is set in dataSources: with the Track1 and
				// Track3 bits set, the paths become //data/mag/track1 and //data/mag/track3, and
				// track 2 is skipped by blanking the path.
				if (path.indexOf("mag") != -1) {
					if (track == 1
							&& (dataSources & DataSource.Track1.getValue()) == DataSource.Track1
									.getValue()) {
						path = path.concat("1");
					} else if (track == 2
							&& (dataSources & DataSource.Track2.getValue()) == DataSource.Track2
									.getValue()) {
						path = path.concat("2");
					} else if (track == 3
							&& (dataSources & DataSource.Track3.getValue()) == DataSource.Track3
									.getValue()) {
						path = path.concat("3");
					} else {
						path = "";
					}

					if (!path.isEmpty()) {
						nodes = doc.selectNodes(path);
						// Track text is stored only when exactly one element matches; zero or
						// several matches leave that track out of the map.
						if (!nodes.isEmpty() && nodes.size() == 1) {
							dataMap.put(track, nodes.get(0).getText());
						}
					}
				} else if (path.indexOf("barcode") != -1) {
					nodes = doc.selectNodes(path);
					if (!nodes.isEmpty()) {
						// Key 1 holds the first barcode element's text.
						dataMap.put(1, nodes.get(0).getText());
						barcodeType = null;
						for (Element node : (List<Element>) (List<?>) nodes) {
							for (Iterator<Attribute> j = node.attributeIterator(); j
									.hasNext();) {
								Attribute attribute = j.next();
								if (attribute.getName().equalsIgnoreCase(
										"type")) {
									String attValue = attribute.getText();
									// The type attribute is hex when prefixed with 0x and decimal
									// otherwise, e.g. "0x0B" and "11" both give 11, which
									// CommandHelperUtil.getBarcodeType turns into the name stored
									// at key 0; with several typed barcode elements, the last
									// one's name stays.
									int tp = (attribute.getText()
											.startsWith("0x")) ? Integer
											.parseInt(
													attValue.substring(2,
															attribute.getText()
																	.length()),
													16) : Integer.parseInt(
													attValue, 10);
									barcodeType = CommandHelperUtil
											.getBarcodeType(tp);
									dataMap.put(0, barcodeType);
								}
							}
						}
						// Stops after the first pass that finds barcode nodes; when none are
						// found, the loop repeats the same query for the remaining passes and the
						// map stays empty.
						break;
					}
				}
			}
		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}
		return dataMap;
	}

	/**
	 * Helper method to parse out the jobs information
	 * 
	 * @param jobsListResponse
	 *            - String to parse as an XML structure
	 * @param jobList
	 *            - List to store JobStatus structure information
	 * @exception IOException
	 */
	public static void parseJobList(String jobsListResponse,
			List<JobStatus> jobList) throws IOException {
		String path;
		Element nodeElement;
		List<Node> nodes;

		try {
			Document doc = parseXml(jobsListResponse);
			path = "//get_job_list";
			// Every get_job_list element is read, and jobs are appended to the caller's list
			// without clearing it first.
			nodes = doc.selectNodes(path);

			if (!nodes.isEmpty()) {
				for (Node node : nodes) {
					nodeElement = (Element) node;
					for (Iterator<Element> i = nodeElement.elementIterator(); i
							.hasNext();) {
						Element childNode = i.next();
						String jobNode = childNode.getName();
						// Only children named job become entries; each gets a new JobStatus that
						// is added even if it has no action_id or print_state.
						if (jobNode.equalsIgnoreCase("job")) {
							JobStatus job = new JobStatus();
							for (Iterator<Element> j = childNode
									.elementIterator(); j.hasNext();) {
								Element infoNode = j.next();
								String name = infoNode.getName();
								if (name.equalsIgnoreCase("action_id")) {
									// action_id is parsed as decimal; non-numeric text throws
									// NumberFormatException.
									job.jobId = Integer.parseInt(infoNode
											.getText());
								} else if (name.equalsIgnoreCase("uuid")) {
									// the uuid is not stored
								} else if (name
										.equalsIgnoreCase("print_state")) {
									job.printStatus = infoNode.getText();
								}
							}
							jobList.add(job);
						}
					}
				}
			}
		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}
	}

	/**
	 * Helper method to check whether the given XML holds an access point entry
	 * 
	 * @param accessPointsResponse
	 *            - string to parse as an xml structure
	 * @return true if an AccessPoints/AccessPoint element is present
	 * @exception IOException
	 */
	public static boolean hasAccessPointEntry(String accessPointsResponse)
			throws IOException {
		boolean hasEntry = false;
		try {
			Document doc = parseXml(accessPointsResponse);
			// Matches an AccessPoint directly under any AccessPoints element at any depth; the
			// entry's content is not checked.
			String path = "//AccessPoints/AccessPoint";

			List<Node> apNode = doc.selectNodes(path);

			if (!apNode.isEmpty()) {
				hasEntry = true;
			}
		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}
		return hasEntry;
	}

	/**
	 * Helper method to parse out common ocp display elements
	 * 
	 * @param ocpDisplayResponse
	 *            - String to parse as an XML structure
	 * @param ocpInfo
	 *            - Object to store ocp display information
	 * @exception IOException
	 */
	public static void parseOCPDisplay(String ocpDisplayResponse,
			OCPDisplayInfo ocpInfo) throws IOException {
		String path;
		Element nodeElement;
		List<Node> nodes;

		try {
			// U+0010 is a control character that XML 1.0 does not allow in documents, so each one
			// is turned into an asterisk before parsing; replaceAll takes a regex, which here
			// matches that single character.
			String displayResponse = ocpDisplayResponse.replaceAll("\u0010", "*");
			Document doc = parseXml(displayResponse);
			path = "//displayed_message";
			nodes = doc.selectNodes(path);

			if (!nodes.isEmpty()) {
				for (Node node : nodes) {
					nodeElement = (Element) node;
					for (Iterator<Element> i = nodeElement.elementIterator(); i
							.hasNext();) {
						Element childNode = i.next();
						String name = childNode.getName();
						if (name.equalsIgnoreCase("text")) {
							OCPLine text = new OCPLine();
							// The message keeps its untrimmed text.
							text.message = childNode.getText();
							// -1 marks a missing line attribute, and such text is dropped below;
							// unlike buildOcpDisplayMap, the line number is used as given, with no
							// plus one.
							int key = -1;
							Iterator<Attribute> j = childNode
									.attributeIterator();
							while (j.hasNext()) {
								Attribute attribute = j.next();
								name = attribute.getName();
								if (name
										.equalsIgnoreCase("line")) {
									key = Integer.parseInt(attribute.getText());
								} else if (name
										.equalsIgnoreCase("reverse")) {
									// Each flag is set explicitly: true for "yes" in any case,
									// false for anything else.
									if (attribute.getText().equalsIgnoreCase(
											"yes")) {
										text.reverse = true;
									} else {
										text.reverse = false;
									}
								} else if (name
										.equalsIgnoreCase("underline")) {
									if (attribute.getText().equalsIgnoreCase(
											"yes")) {
										text.underline = true;
									} else {
										text.underline = false;
									}
								} else if (name
										.equalsIgnoreCase("toggle")) {
									if (attribute.getText().equalsIgnoreCase(
											"yes")) {
										text.toggle = true;
									} else {
										text.toggle = false;
									}
								} else if (name
										.equalsIgnoreCase("double")) {
									if (attribute.getText().equalsIgnoreCase(
											"yes")) {
										text.doubleSize = true;
									} else {
										text.doubleSize = false;
									}
								}
							}
							// A later text with the same line replaces the earlier one in
							// ocpInfo.line; existing entries for other lines are kept, since the
							// map is not cleared.
							if (key != -1)
								ocpInfo.line.put(key, text);
						}
					}
				}
			}
		} catch (DocumentException de) {
			throw new IOException(de.getLocalizedMessage(), de);
		}
	}

	/**
	 * Creates a new SAXReader per call; the three features stop the parser from fetching external
	 * general entities, external parameter entities and external DTDs, so only the given text is
	 * read.
	 */
	private static Document parseXml(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		// Malformed XML makes read throw DocumentException.
		return reader.read(new StringReader(text));
	}
}
