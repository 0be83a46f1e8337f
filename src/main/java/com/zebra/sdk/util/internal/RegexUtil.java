/* Regular expression helper: the groups of a whole-string match. */
package com.zebra.sdk.util.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {

	/**
	 * Matches the whole text against the regex. Returns group 0 (the whole match) followed by every
	 * group in order, with null for groups that took no part; returns an empty list if the text
	 * does not match.
	 */
	public static List<String> getMatches(String regex, String text) {
		List<String> matches = new ArrayList<String>();
		Matcher m = Pattern.compile(regex).matcher(text);
		if (m.matches()) {
			for (int i = 0; i <= m.groupCount(); i++) {
				matches.add(m.group(i));
			}
		}
		return matches;
	}
}
