/* Rules of the CSV and XML merging: CSV quoting, stored-format recall labels, template filling. */
package com.zebra.sdk.printer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CsvXmlPrinterTest {

	@Test
	public void csvQuotesHoldCommasQuotesAndLineBreaksAndBlankLinesAreSkipped() throws Exception {
		// Traced through the parser: the first record is "a" and "b,c". The empty \r\n line is
		// dropped. The doubled quotes inside "say ""hi""" turn into single ones. The quoted line
		// break stays in "two\nlines". The trailing comma adds an empty third field.
		String csv = "a,\"b,c\"\r\n\r\n\"say \"\"hi\"\"\",\"two\nlines\",\n";
		assertEquals(Arrays.asList(Arrays.asList("a", "b,c"), Arrays.asList("say \"hi\"", "two\nlines", "")),
				CsvPrinter.readCsv(new ByteArrayInputStream(csv.getBytes())));
	}

	@Test
	public void recallLabelSetsOnlyTheFieldsTheRecordHasAndTheQuantity() {
		// A one-field record writes only ^FN1, and a null quantity adds no ^PQ.
		assertEquals("^XA^XFE:F.ZPL^FS^FN1^FDx^FS^XZ", CsvPrinter.recallLabel("E:F.ZPL", Arrays.asList("x"), null));
		// An empty field is still written as an empty ^FD, and a quantity of "3" puts ^PQ3 just
		// before ^XZ.
		assertEquals("^XA^XFE:F.ZPL^FS^FN1^FDx^FS^FN2^FD^FS^PQ3^XZ", CsvPrinter.recallLabel("E:F.ZPL", Arrays.asList("x", ""), "3"));
	}

	@Test
	public void xmlRecordsFillFieldsByNumberAndMissingFieldsStayEmpty() {
		// The second <l/> has no children, so every field of its label comes out empty.
		String xml = "<r><l><a>1$</a><b>B</b></l><l/></r>";
		List<List<String>> records = XmlPrinter.readXml(new ByteArrayInputStream(xml.getBytes()));
		// The output drops the ^DF store command. ^FN2"b" becomes ^FDB: the number picks the
		// record's second value, and the quoted name is not used. The "$" in "1$" is copied as it
		// is.
		String template = "^XA^DFE:F.ZPL^FS^FO1,1^FN2\"b\"^FS^FO2,2^FN1^FS^XZ";
		assertEquals("^XA^FO1,1^FDB^FS^FO2,2^FD1$^FS^XZ\n^XA^FO1,1^FD^FS^FO2,2^FD^FS^XZ\n", CsvPrinter.fillTemplate(template, records, null));
	}

	@Test
	public void quantityGoesBeforeTheLastLabelEndInEitherCase() {
		// The template holds two labels, and the last one ends with a lower-case ^xz. ^PQ2 is
		// still placed just before that last end. ^FN2 has no value in a one-field record, so it
		// becomes an empty ^FD.
		assertEquals("^XA^FDx^FS^XZ^XA^FD^FS^PQ2^xz\n", CsvPrinter.fillTemplate("^XA^FN1^FS^XZ^XA^FN2^FS^xz", Arrays.asList(Arrays.asList("x")), "2"));
	}
}
