/*
 * One printer setting: its value text plus the range, access ("R", "RW"...) and type text that
 * describe it, and whether it is archived.
 */
package com.zebra.sdk.settings;

public class Setting {
	private String value;
	private String range;
	private String access;
	private String type;
	private boolean archive;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setArchive(boolean archive) {
		this.archive = archive;
	}
}
