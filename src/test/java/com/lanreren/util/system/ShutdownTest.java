/*
 * Checks Shutdown's closing at exit by running main in a separate JVM and reading its standard
 * output. main registers the closeables and returns. The test expects them closed after exiting,
 * newest first, each once despite the double registration, with the failing one stopping neither
 * the rest nor the zero exit code.
 */
package com.lanreren.util.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ShutdownTest {

	/**
	 * Run in a child JVM: registers three closeables, one of them twice, and one that fails.
	 */
	public static void main(String[] pArguments) {
		for (String name : new String[] { "first", "second", "third" }) {
			AutoCloseable closeable = () -> System.out.println("closed " + name);
			Shutdown.register(closeable);
			// The same instance registered twice must still be closed only once.
			Shutdown.register(closeable);
		}
		// Registered last, so its exception comes before the others close and must not stop them.
		Shutdown.register(() -> {
			throw new IllegalStateException("failing close");
		});
		System.out.println("exiting");
	}

	@Test
	void closesAtExitLastRegisteredFirstEachOnce() throws Exception {
		// The module path, when set, is put first so the child sees the same classes as this test.
		String classPath = System.getProperty("jdk.module.path", "") + File.pathSeparator + System.getProperty("java.class.path");
		Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath,
				ShutdownTest.class.getName()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, child.waitFor());
		assertEquals(List.of("exiting", "closed third", "closed second", "closed first"), output.lines().toList());
	}
}
