/*
 * Sends a JSON settings request to a printer over an open connection and returns its answer as
 * text. {}{"name":null} reads a setting, {}{"name":"value"} sets it, and one request may name
 * several settings; the printer answers with a JSON object of the names and their values.
 */
package com.zebra.sdk.printer.operations.internal;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.PrinterLanguage;

import java.nio.charset.StandardCharsets;

public class SendJsonOperation {

	private final Connection connection;

	private final String json;

	/** The request has the same form in every control language, so the language is not used to send it. */
	public SendJsonOperation(Connection connection, PrinterLanguage language, String json) {
		this.connection = connection;
		this.json = json;
	}

	public String execute() throws ConnectionException {
		byte[] answer = connection.sendAndWaitForResponse(json.getBytes(StandardCharsets.UTF_8), connection.getMaxTimeoutForRead(), connection.getTimeToWaitForMoreData(), null);
		return new String(answer, StandardCharsets.UTF_8);
	}
}
