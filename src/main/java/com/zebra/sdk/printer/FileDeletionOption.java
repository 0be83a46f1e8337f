/*
 * Which of the printer's stored files are deleted before a profile is loaded onto it.
 */
package com.zebra.sdk.printer;

public enum FileDeletionOption {
	/** Delete every file stored on the printer. */
	ALL,
	/** Delete only the files a profile carries (the printer's own files stay). */
	CLONEABLE,
	/** Delete no files. */
	NONE
}
