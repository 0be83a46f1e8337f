/*
 * Turns the raw argument array into ParsedArguments: the first token is the command, tokens made
 * of one or two dashes and then word characters are options, and the rest are positional
 * arguments.
 */
package com.zebra.sdk.commandline.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parser {
	
	private static final Pattern optPattern = Pattern.compile("-{1,2}?([\\w]+)");
	
	public ParsedArguments parse(String[] args) {
		ParsedArguments parsed = new ParsedArguments();
		Matcher m;
		int size = args.length;
		int i = 0;
		// Nothing is parsed unless the first argument is a command
		if(size > 0 && !optPattern.matcher(args[0]).matches()) {
			parsed.setCommand(args[0]);
			i++;
			
			while(i < size) {
				m = optPattern.matcher(args[i]);
				if(m.matches()) {
					// An option takes the next token as its value unless that token is itself
					// option-shaped; "-5" counts as an option, while "/a/b" and "x.zpl" do not.
					if(++i < size && !optPattern.matcher(args[i]).matches()) {
						parsed.addOption(m.group(1), args[i++]);
					} else {
						parsed.addOption(m.group(1), null);
					}
				} else {
					parsed.addArg(args[i++]);
				}
				
			}
		}
		return parsed;
	}
	
}
