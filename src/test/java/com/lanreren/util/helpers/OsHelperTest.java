/*
 * Checks the operating-system helpers on a machine that is not Windows. Failures come back as null
 * or false rather than as exceptions, and registry and graphics-adapter reads answer empty. A
 * second test checks that the hardware figures agree with the JVM and with each other.
 */
package com.lanreren.util.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanreren.util.helpers.WindowsRegistryHelper.RootKey;
import com.lanreren.util.helpers.impl.WindowsGraphicsAdapterReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.OptionalLong;

import org.junit.jupiter.api.Test;

/**
 * The operating system and hardware helpers, as they answer off Windows.
 */
class OsHelperTest {

	@Test
	void runsProcessesAndAnswersOffWindows() {
		// printf writes a, newline, b, newline; the expected text shows the lines joined with the
		// platform separator and the final newline dropped.
		assertEquals("a" + System.lineSeparator() + "b", OsHelper.run(new ProcessBuilder("printf", "a\\nb\\n")));
		assertNull(OsHelper.run(new ProcessBuilder("no-such-command-anywhere")));
		assertEquals(StandardCharsets.UTF_8, OsHelper.OsCharset.getCharset());
		assertFalse(OsHelper.isWindowsX64());
		assertFalse(OsHelper.openPage((String) null));
		assertFalse(OsHelper.openPage("not a uri^"));
		// Unlike openPage, a missing file is reported by throwing, not by a false result.
		assertThrows(NoSuchFileException.class, () -> OsHelper.openDefaultEditor(new File("no-such-file.txt")));

		assertNull(WindowsRegistryHelper.getStringValue(RootKey.CURRENT_USER, "Software\\Lanreren", "Path"));
		assertFalse(WindowsRegistryHelper.setStringValues(RootKey.CURRENT_USER, "Software\\Lanreren", Map.of("Path", "x")));
		assertTrue(WindowsGraphicsAdapterReader.read().isEmpty());
	}

	@Test
	void hardwareThroughOshi() {
		assertTrue(HardwareHelper.unifiedRam() > 0);
		assertEquals(Runtime.getRuntime().availableProcessors(), HardwareHelper.processorCount());
		OptionalLong vram = HardwareHelper.maxVram();
		// Both are empty together, so vram holds a value whenever an adapter is listed, and
		// getAsLong below is never called on an empty optional.
		assertEquals(HardwareHelper.graphicsAdapters().isEmpty(), vram.isEmpty());
		HardwareHelper.graphicsAdapters().forEach(adapter -> assertTrue(adapter.dedicatedVramBytes() <= vram.getAsLong()));
	}
}
