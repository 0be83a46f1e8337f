/*
 * Get, set and do of a named printer setting over an open connection. A request is one line,
 * ! U1 getvar "name", ! U1 setvar "name" "value" or ! U1 do "name" "value"; getvar and do are
 * answered with the value in double quotes ("?" for a setting the printer does not know).
 */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

public class SGD {

	public static String GET(String setting, Connection connection) throws ConnectionException {
		return request("! U1 getvar \"" + setting + "\"\r\n", connection);
	}

	public static void SET(String setting, String value, Connection connection) throws ConnectionException {
		connection.write(("! U1 setvar \"" + setting + "\" \"" + value + "\"\r\n").getBytes());
	}

	public static String DO(String setting, String value, Connection connection) throws ConnectionException {
		return request("! U1 do \"" + setting + "\" \"" + value + "\"\r\n", connection);
	}

	private static String request(String command, Connection connection) throws ConnectionException {
		byte[] answer = connection.sendAndWaitForResponse(command.getBytes(), connection.getMaxTimeoutForRead(), connection.getTimeToWaitForMoreData(), null);
		String value = new String(answer).trim();
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}
}
