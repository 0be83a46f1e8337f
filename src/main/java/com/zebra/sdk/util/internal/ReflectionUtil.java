/*
 * Finds the classes of a package that extend a given type, whether the package lies in a folder
 * of class files or inside a jar on the class path.
 */
package com.zebra.sdk.util.internal;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ReflectionUtil {

	/**
	 * Only classes directly in the package are returned, because subpackages are skipped in both
	 * jars and folders. Classes are loaded with initialize set to false, so their static blocks do
	 * not run here. The superclass itself and abstract types, which include interfaces, are
	 * dropped.
	 */
	@SuppressWarnings("rawtypes")
	public static List<Class> getClassesInPackageExtending(String packageName, Class superClass) throws ClassNotFoundException, IOException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// For example, "com.zebra.sdk" becomes the resource path "com/zebra/sdk".
		String path = packageName.replace('.', '/');
		List<String> classNames = new ArrayList<String>();
		Enumeration<URL> resources = loader.getResources(path);
		while (resources.hasMoreElements()) {
			URL url = resources.nextElement();
			if ("jar".equals(url.getProtocol())) {
				JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
				for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
					String name = entries.nextElement().getName();
					// An entry is kept only if it lies directly under path/. For example,
					// "com/zebra/sdk/A.class" is kept, while "com/zebra/sdk/sub/B.class" has a
					// further slash and is skipped. The last 6 characters removed below are
					// ".class".
					if (name.startsWith(path + "/") && name.endsWith(".class") && name.indexOf('/', path.length() + 1) < 0) {
						classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
					}
				}
			} else {
				// Folder URLs are percent-encoded, so a path containing spaces is decoded before
				// use. listFiles returns null when the path is not a readable directory, and that
				// case is treated as an empty folder.
				File[] files = new File(URLDecoder.decode(url.getFile(), "UTF-8")).listFiles();
				for (File f : files == null ? new File[0] : files) {
					if (f.getName().endsWith(".class")) {
						// Nested classes such as Outer$Inner.class also pass this filter, so they
						// are loaded and tested like any other class.
						classNames.add(packageName + "." + f.getName().substring(0, f.getName().length() - 6));
					}
				}
			}
		}
		List<Class> classes = new ArrayList<Class>();
		for (String name : classNames) {
			// A class that cannot be loaded throws ClassNotFoundException, which aborts the whole
			// search rather than skipping that class.
			Class c = Class.forName(name, false, loader);
			if (superClass.isAssignableFrom(c) && !c.equals(superClass) && !Modifier.isAbstract(c.getModifiers())) {
				classes.add(c);
			}
		}
		return classes;
	}
}
