package com.zebra.sdk.commandline.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zebra.sdk.commandline.commands.internal.Command;
import com.zebra.sdk.util.internal.ReflectionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ZebraCommandLineAppTest {

	/** Runs the program in its own JVM, as a user does, and returns its exit code and output. */
	static Object[] run(String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = ZebraCommandLineApp.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Object[] { p.waitFor(), out };
	}

	@Test
	public void topLevelHelpListsEveryCommand() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ZebraCommandLineApp.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String out = buf.toString("UTF-8");
		for (Class<?> c : ReflectionUtil.getClassesInPackageExtending("com.zebra.sdk.commandline.commands.internal", Command.class)) {
			Command command = (Command) c.getDeclaredConstructor().newInstance();
			assertTrue(command.getCommandName(), out.contains(" " + command.getCommandName() + " "));
		}
	}
}
