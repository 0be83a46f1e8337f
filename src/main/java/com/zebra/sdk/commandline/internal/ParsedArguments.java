/*
 * Holds what Parser produced: the command name, positional arguments in order, and options keyed
 * by the name as typed without dashes, each with a value or null.
 */
package com.zebra.sdk.commandline.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("javadoc")
public class ParsedArguments {

    private String command;
    private List<String> args;
    private Map<String, String> options;

    ParsedArguments() {
        args = new ArrayList<String>();
        options = new HashMap<String, String>();
    }

    /**
     * True when one option was given under both its short and long names, such as -s together with
     * --save.
     */
    private boolean isArgumentDuplicated(Option o) {
        return options.containsKey(o.getName()) && options.containsKey(o.getLongName());
    }

    public void addArg(String arg) {
        args.add(arg);
    }

    public void addOption(String opt, String val) {
        // A repeated key overwrites the earlier value, so "-s a -s b" keeps b without error.
        options.put(opt, val);
    }

    public boolean containsOption(Option o) {
        String name = o.getName();
        String longName = o.getLongName();
        // An option with no short name, such as tcp, is looked up by its long name alone and is
        // never checked for duplication.
        if (name == null) {
            return options.containsKey(longName);
        }
        if (longName == null) {
            return options.containsKey(name);
        }
        if (isArgumentDuplicated(o)) {
            throw new IllegalArgumentException("Argument given twice.");
        }
        return options.containsKey(name) || options.containsKey(longName);
    }
    
    public String getArg(int index) {
        // Out-of-range indexes, negatives included, return null instead of throwing.
        return ((index < args.size() && index >= 0) ? args.get(index) : null);
    }

    public int getArgSize() {
        return args.size();
    }

    public String getCommand() {
        return command;
    }

    public int getOptSize() {
        return options.size();
    }

    public String getOptionArgument(Option o) throws IllegalArgumentException {
        String result = null;
        if (containsOption(o)) {
            String shortNameValue = options.get(o.getName());
            String longNameValue = options.get(o.getLongName());
            // Both names present would already have thrown in containsOption, so at most one
            // lookup is non-null; a present option with no value gives null, just like an absent
            // one.
            result = shortNameValue != null ? shortNameValue : longNameValue;
        }
        return result;
    }

    public void setCommand(String command) {
        this.command = command;
    }

}
