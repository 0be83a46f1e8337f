/*
 * File helpers for card printer code.
 */
package com.zebra.sdk.common.card.utilities.internal;

import java.io.File;
import java.net.URISyntaxException;

public class FileUtils {

	/**
	 * Folder holding the jar (or class folder) that the class was loaded from.
	 */
	public static String getJarFilePath(Class<?> cls) throws URISyntaxException {
		return new File(cls.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
	}
}
