/*
 * Prints variable data from XML with a ZPL template, as CsvPrinter does with CSV: each child
 * element of the root element is one label (a record), and the text of its child elements fills
 * the template's fields in order, the first ^FN1, the second ^FN2 and so on. For example
 * <labels><label><name>hello</name><city>world</city></label></labels> is one label.
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlPrinter {

	/**
	 * Sends one label per record to the printer, recalling the format stored on the printer under
	 * the template name, and writes the label data sent to out as well.
	 */
	public static void print(String connectionString, InputStream in, String template, String numOfPrints, OutputStream out, boolean verbose) throws ConnectionException, IOException {
		CsvPrinter.sendLabels(connectionString, readXml(in), template, numOfPrints, out, verbose);
	}

	/** Fills the local template file with each record and writes the labels to out. */
	public static void print(InputStream in, String templatePath, String numOfPrints, OutputStream out) throws FileNotFoundException {
		try {
			out.write(CsvPrinter.fillTemplate(CsvPrinter.readTemplate(templatePath), readXml(in), numOfPrints).getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static List<List<String>> readXml(InputStream in) {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid XML data: " + e.getMessage(), e);
		}
		List<List<String>> records = new ArrayList<List<String>>();
		for (Node label = root.getFirstChild(); label != null; label = label.getNextSibling()) {
			if (label instanceof Element) {
				List<String> record = new ArrayList<String>();
				for (Node field = label.getFirstChild(); field != null; field = field.getNextSibling()) {
					if (field instanceof Element) {
						record.add(field.getTextContent());
					}
				}
				records.add(record);
			}
		}
		return records;
	}
}
