/*
 * Holds a set of mutually exclusive options and checks parsed arguments against it.
 */
package com.zebra.sdk.commandline.internal;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("javadoc")
public class OptionGroup {
	
	private List<Option> options;
	
	public OptionGroup() {
		options = new ArrayList<Option>();
	}
	
	private void addOption(Option o) {
		this.options.add(o);
	}
	
	/**
	 * Builds and returns a new group holding the given options; the receiver gets none of them, so
	 * callers keep the returned group.
	 */
	public OptionGroup createGroup(Option ...os) {
		OptionGroup group = new OptionGroup();
		for(Option o : os) {
			group.addOption(o);
		}
		return group;
	}
	
	public String getErrorMessage() {
		StringBuilder builder = new StringBuilder();
		builder.append("Only one of the following may be provided: ");
		
		for(Option o : options) {
			builder.append(o.getDisplayName()).append(' ');
		}
		
		return builder.toString();
	}
	
	/**
	 * Counts the group's options present in the arguments and returns false as soon as a second
	 * one is found; zero or one is valid.
	 */
	public boolean isValid(ParsedArguments parsedArgs) {
		int hits = 0;
		for(Option o : options) {
			if(parsedArgs.containsOption(o)) {
				hits++;
			}
			if(hits > 1) {
				return false;
			}
		}
		return true;
	}
}
