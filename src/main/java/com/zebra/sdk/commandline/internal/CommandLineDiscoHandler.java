/*
 * Collects printers reported by one or more discovery runs and prints them once the expected
 * number of runs has finished. foundPrinter stores each printer. discoveryFinished counts
 * completions against the total set by setNumberOfDiscoveriesOccuring. At the final completion it
 * prints the list as XML, as indented JSON, or as one address per line, and XML wins when both
 * flags are set.
 */
package com.zebra.sdk.commandline.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;
import com.zebra.sdk.util.internal.JacksonObjectMapperFactory;
import com.zebra.sdk.util.internal.XmlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CommandLineDiscoHandler implements DiscoveryHandler {

	private List<DiscoveredPrinter> printers;
	private boolean isXML;
	private boolean isJson;
	/**
	 * Defaults to one, so a single discovery prints its results on its first finish call.
	 */
	private int numberOfDiscoveriesOccuring = 1;
	private int numberOfDiscoveriesFinished = 0;

	public CommandLineDiscoHandler(boolean asXML, boolean asJson) {
		isXML = asXML;
		isJson = asJson;
		printers = new ArrayList<DiscoveredPrinter>();
	}

	/**
	 * Builds a DISCOVERED_PRINTERS element with one PRINTER child per stored printer, each holding
	 * one child per discovery data entry, named by the trimmed key with the value as text. The
	 * root is created by the new document but not appended to it. It is returned on its own for
	 * XmlUtil to serialize, or null if no DocumentBuilder can be configured.
	 */
	private Element createXMLDocument() {
		Document xmlDoc = null;
		DocumentBuilder builder;
		try {
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			xmlDoc = builder.newDocument();

			Element rootElement = xmlDoc.createElement("DISCOVERED_PRINTERS");

			Map<String, String> data;

			for(DiscoveredPrinter printer : printers) {
				Element printerNode = xmlDoc.createElement("PRINTER");
				data = printer.getDiscoveryDataMap();

				for (String key : data.keySet()) {
					// Use key as tag to define data
					Element tempNode = xmlDoc.createElement(key.trim());
					tempNode.appendChild(xmlDoc.createTextNode(data.get(key)));
					printerNode.appendChild(tempNode);
				}
				rootElement.appendChild(printerNode);
			}

			return rootElement;

		} catch (ParserConfigurationException pce) { 
			return null;
		}

	}

	private String getPrinterAddresses() {
		StringBuilder builder = new StringBuilder();
		for(DiscoveredPrinter printer : printers) {
			// Addresses are joined with a newline after each one, so an empty list prints just the
			// blank line from println.
			builder.append(printer.address);
			builder.append("\n");
		}
		return builder.toString();
	}

	@Override
	public void discoveryError(String message) {
		System.out.println("Discovery Error: " + message);
	}

	@Override
	public void discoveryFinished() {

		numberOfDiscoveriesFinished++;

		// Output happens only when the count equals the total exactly: with the total set to 2,
		// the first call returns here and the second prints, and later calls no longer match and
		// print nothing.
		if(numberOfDiscoveriesFinished != numberOfDiscoveriesOccuring) {
			return;
		}

		if(isXML) {
			System.out.println(XmlUtil.xmlToString(createXMLDocument()));
		}
		else if(isJson) {
			System.out.println(getJsonDiscoData());
		}
		else {
			System.out.println(getPrinterAddresses());
		}

	}

	@Override
	public void foundPrinter(DiscoveredPrinter printer) {
		printers.add(printer);
	}

	protected String getJsonDiscoData() {
		// Each printer contributes its whole discovery data map, so the JSON is an array of
		// objects keyed the same way as the XML element names.
		List<Map<String, String>> jsonMap = new ArrayList<Map<String,String>>();
		for(DiscoveredPrinter printer: printers) {
			jsonMap.add(printer.getDiscoveryDataMap());
		}

		try {
			return JacksonObjectMapperFactory.getInstance().enable(SerializationFeature.INDENT_OUTPUT).writeValueAsString(jsonMap);
		} catch (JsonProcessingException e) {
			// A serialization failure yields the exception's message as the printed text instead
			// of propagating.
			return e.getLocalizedMessage();
		}
	}

	/**
	 * Set the number of discoveries that will be run. The results are printed only once
	 * this many discovery finished calls have been received.
	 * 
	 * @param numberOfDiscoveriesOccuring the number of discoveries that will occur
	 */
	public void setNumberOfDiscoveriesOccuring(int numberOfDiscoveriesOccuring) {
		this.numberOfDiscoveriesOccuring = numberOfDiscoveriesOccuring;
	}
}
