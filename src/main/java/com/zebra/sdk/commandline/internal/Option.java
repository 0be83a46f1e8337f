/*
 * Describes one command-line option: a short name, an optional long name, a description, and an
 * optional named value that can be marked required. The setters return the same instance, so
 * constants can be built in a single expression.
 */
package com.zebra.sdk.commandline.internal;

@SuppressWarnings("javadoc")
public class Option {
	private String title;
	private String longTitle;
	private String description;
	/**
	 * Name of the option's value; null means the option takes no value, which is what hasArg
	 * checks.
	 */
	private String arg;
	private boolean argRequired;
	private boolean hidden;

	public Option(String name, String description) {
		this(name, null, description);
	}

	public Option(String name, String longName, String description) {
		this.title = name;
		this.description = description;
		this.longTitle = longName;
		argRequired = false;
		hidden = false;
	}

	public Option addArg(String arg, boolean required) {
		this.arg = arg;
		this.argRequired = required;
		return this;
	}

	public boolean argRequired() {
		return argRequired;
	}

	public String getArgName() {
		return arg;
	}

	/**
	 * The option as the help and messages show it: "-s/--save", or "-s" or "--save" when only one
	 * name is given.
	 */
	public String getDisplayName() {
		if (longTitle == null) {
			return String.format("-%s", title);
		} else if (title == null) {
			return String.format("--%s", longTitle);
		}
		return String.format("-%s/--%s", title, longTitle);
	}

	public String getDescription() {
		return description;
	}

	public String getLongName() {
		return longTitle;
	}

	public String getName() {
		return title;
	}

	public boolean hasArg() {
		return arg != null;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Matching here ignores case, but ParsedArguments looks options up by exact key, so the two
	 * can disagree on a differently cased name.
	 */
	public boolean matches(String name) {
		// Either title may be absent
		return (this.title != null && this.title.equalsIgnoreCase(name))
				|| (this.longTitle != null && this.longTitle.equalsIgnoreCase(name));
	}

	public Option setDescription(String description) {
		this.description = description;
		return this;
	}

	public Option setHidden(boolean hidden) {
		this.hidden = hidden;
		return this;
	}

	public Option setLongTitle(String title) {
		this.longTitle = title;
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Renders help text such as "-s/--save <filePath> - Save output to file"; without a long
		// name only "-s " starts the line, and without a short name only "--save ".
		sb.append(getDisplayName()).append(' ');
		if(this.arg != null) {
			sb.append(String.format("<%s>", this.arg));
		}
		sb.append(String.format(" - %s", this.description));
		return sb.toString();
	}
}
