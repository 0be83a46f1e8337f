/*
 * The operator control panel display: its lines keyed by line number.
 */
package com.zebra.sdk.common.card.containers;

import java.util.LinkedHashMap;
import java.util.Map;

public class OCPDisplayInfo {
	public Map<Integer, OCPLine> line = new LinkedHashMap<Integer, OCPLine>();
}
