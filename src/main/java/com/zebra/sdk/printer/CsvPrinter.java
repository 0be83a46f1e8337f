/*
 * Prints variable data from CSV text with a ZPL template: each record (line) is one label, and its
 * values fill the template's fields in order, the first value ^FN1, the second ^FN2 and so on.
 * Values follow the usual CSV quoting: a value in double quotes may hold commas, line breaks and
 * doubled quotes (""). With a connection the template is a format stored on the printer (with
 * ^DF), recalled with ^XF for each label; without one it is a local template file whose ^FN fields
 * are replaced by the values (a field with no value is left empty).
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionBuilder;
import com.zebra.sdk.comm.ConnectionException;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CsvPrinter {
	private static final Pattern FIELD = Pattern.compile("\\^FN(\\d+)(\"[^\"]*\")?");
	private static final Pattern LAST_LABEL_END = Pattern.compile("(?is).*(\\^XZ)");
	private static final Pattern FORMAT_NAME = Pattern.compile("\\^DF[^\\^~]*(\\^FS)?");

	/**
	 * Sends one label per CSV record to the printer, recalling the format stored on the printer
	 * under the template name, and writes the label data sent to out as well.
	 */
	public static void print(String connectionString, InputStream in, String template, String numOfPrints, OutputStream out, boolean verbose) throws ConnectionException, IOException {
		sendLabels(connectionString, readCsv(in), template, numOfPrints, out, verbose);
	}

	/** Fills the local template file with each CSV record and writes the labels to out. */
	public static void print(InputStream in, String templatePath, String numOfPrints, OutputStream out) throws IOException {
		out.write(fillTemplate(readTemplate(templatePath), readCsv(in), numOfPrints).getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	static List<List<String>> readCsv(InputStream in) throws IOException {
		String text = IOUtils.toString(in, StandardCharsets.UTF_8);
		List<List<String>> records = new ArrayList<List<String>>();
		List<String> record = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (quoted) {
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					value.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					value.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				record.add(value.toString());
				value.setLength(0);
			} else if (c == '\n') {
				record.add(value.toString());
				value.setLength(0);
				if (record.size() > 1 || record.get(0).length() > 0) {
					records.add(record);
				}
				record = new ArrayList<String>();
			} else if (c != '\r') {
				value.append(c);
			}
		}
		return records;
	}

	static String readTemplate(String templatePath) throws IOException {
		return new String(Files.readAllBytes(new File(templatePath).toPath()), StandardCharsets.UTF_8);
	}

	/** The label that recalls the stored format and sets its fields: ^XA^XF<format>^FS^FN1^FD...^FS...^XZ. */
	static String recallLabel(String template, List<String> record, String numOfPrints) {
		StringBuilder label = new StringBuilder("^XA^XF").append(template).append("^FS");
		for (int i = 0; i < record.size(); i++) {
			label.append("^FN").append(i + 1).append("^FD").append(record.get(i)).append("^FS");
		}
		if (numOfPrints != null) {
			label.append("^PQ").append(Integer.parseInt(numOfPrints));
		}
		return label.append("^XZ").toString();
	}

	/**
	 * The template filled once per record: its ^DF (store format) command is dropped so the labels
	 * print, each ^FNn field becomes ^FD with the record's n-th value, and ^PQ sets the quantity.
	 */
	static String fillTemplate(String template, List<List<String>> records, String numOfPrints) {
		String labelTemplate = FORMAT_NAME.matcher(template).replaceAll("");
		if (numOfPrints != null) {
			Matcher last = LAST_LABEL_END.matcher(labelTemplate);
			int end = last.find() ? last.start(1) : -1;
			labelTemplate = labelTemplate.substring(0, end) + "^PQ" + Integer.parseInt(numOfPrints) + labelTemplate.substring(end);
		}
		StringBuilder labels = new StringBuilder();
		for (List<String> record : records) {
			Matcher field = FIELD.matcher(labelTemplate);
			StringBuffer label = new StringBuffer();
			while (field.find()) {
				int n = Integer.parseInt(field.group(1));
				String value = n >= 1 && n <= record.size() ? record.get(n - 1) : "";
				field.appendReplacement(label, Matcher.quoteReplacement("^FD" + value));
			}
			field.appendTail(label);
			labels.append(label.toString().trim()).append("\n");
		}
		return labels.toString();
	}

	static void sendLabels(String connectionString, List<List<String>> records, String template, String numOfPrints, OutputStream out, boolean verbose) throws ConnectionException, IOException {
		if (template == null) {
			throw new IllegalArgumentException("No template given: name the format stored on the printer");
		}
		Connection connection = ConnectionBuilder.build(connectionString);
		connection.open();
		try {
			for (List<String> record : records) {
				String label = recallLabel(template, record, numOfPrints);
				connection.write(label.getBytes(StandardCharsets.UTF_8));
				out.write((label + "\n").getBytes(StandardCharsets.UTF_8));
			}
			out.flush();
			if (verbose) {
				System.out.println("Sent " + records.size() + " label(s) to " + connectionString);
			}
		} finally {
			connection.close();
		}
	}
}
