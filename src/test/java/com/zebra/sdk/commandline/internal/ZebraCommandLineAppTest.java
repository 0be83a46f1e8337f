/*
 * Holds the helpers that the other command-line tests use to run ZebraCommandLineApp in a child
 * JVM, plus a test of the top-level help. runWith builds the command line: java binary, JVM
 * options, classpath, main class, then program arguments. It returns the exit code and the merged
 * output as a two-element array. The help test instead calls main inside this JVM, capturing
 * System.out, and uses reflection to check that every command class appears in the output.
 */
package com.zebra.sdk.commandline.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zebra.sdk.commandline.commands.internal.Command;
import com.zebra.sdk.util.internal.ReflectionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ZebraCommandLineAppTest {

	/** Runs the program in its own JVM, as a user does, and returns its exit code and output. */
	static Object[] run(String... args) throws Exception {
		return runWith(new ArrayList<String>(), args);
	}

	/** The same, with JVM options (such as -Dname=value) before the class name. */
	static Object[] runWith(List<String> jvmOptions, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		// Uses the running JVM's own java binary and classpath, so the child sees the same
		// compiled classes as the test.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.addAll(jvmOptions);
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), ZebraCommandLineApp.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so a child that writes a lot cannot block on a
		// full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Index 0 holds the exit code as an Integer and index 1 the output as a String. Callers
		// rely on this order.
		return new Object[] { p.waitFor(), out };
	}

	@Test
	public void topLevelHelpListsEveryCommand() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The capture stream is opened with autoflush in UTF-8, matching the decoding below.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ZebraCommandLineApp.main(new String[0]);
		} finally {
			// Restoring in finally keeps later tests printing to the real console even if main
			// throws.
			System.setOut(old);
		}
		String out = buf.toString("UTF-8");
		// Finds every class in the commands package that extends Command and builds each one
		// through its no-argument constructor.
		for (Class<?> c : ReflectionUtil.getClassesInPackageExtending("com.zebra.sdk.commandline.commands.internal", Command.class)) {
			Command command = (Command) c.getDeclaredConstructor().newInstance();
			// The name must appear with a space on each side, so a command whose name is only the
			// start of a longer one does not pass by accident.
			assertTrue(command.getCommandName(), out.contains(" " + command.getCommandName() + " "));
		}
	}
}
