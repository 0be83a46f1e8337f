/*
 * Hands out a new Jackson ObjectMapper, so a caller's configuration does not leak into another's.
 */
package com.zebra.sdk.util.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonObjectMapperFactory {

	public static ObjectMapper getInstance() {
		return new ObjectMapper();
	}
}
