/*
 * Checks JarHerper's reading of a jar manifest's Build-Time, locating the folder that holds a
 * class's code, listing resources below a prefix, and choosing the binary path. Test jars are
 * written by TestJars into a per-test temporary folder. The binary-path test saves the system
 * property and restores it through AppPathHelperTest.restoreRoot.
 */
package com.lanreren.util.helpers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanreren.util.plugin.TestJars;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarHerperTest {

	@TempDir
	Path folder;

	/**
	 * Builds a manifest with a version and, unless the argument is null, a Build-Time attribute.
	 */
	static Manifest manifest(String pBuildTime) {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (pBuildTime != null) {
			manifest.getMainAttributes().putValue("Build-Time", pBuildTime);
		}
		return manifest;
	}

	@Test
	void buildDateFromManifest() throws Exception {
		Instant built = Instant.parse("2024-05-17T10:15:30Z");
		// A UTC instant, the same moment with a +02:00 offset, and a space-separated form without
		// zone must all parse to one instant. So the zoneless form is read as UTC.
		for (String buildTime : new String[] { "2024-05-17T10:15:30Z", "2024-05-17T12:15:30+02:00", "2024-05-17 10:15:30" }) {
			Path jar = TestJars.jar(folder.resolve("built.jar"), manifest(buildTime), Map.of());
			assertEquals(built, JarHerper.getJarBuildDate(jar.toFile()), buildTime);
		}
		// A missing attribute, an unparsable value and a missing file all give null instead of an
		// exception.
		assertNull(JarHerper.getJarBuildDate(TestJars.jar(folder.resolve("plain.jar"), manifest(null), Map.of()).toFile()));
		assertNull(JarHerper.getJarBuildDate(TestJars.jar(folder.resolve("odd.jar"), manifest("yesterday"), Map.of()).toFile()));
		assertNull(JarHerper.getJarBuildDate(folder.resolve("absent.jar").toFile()));
	}

	@Test
	void folderAndResourcesOfAClass() throws Exception {
		// One class plus resources in res/, in res/sub/ and under an unrelated prefix, to test
		// listing depth and prefix matching.
		Map<String, byte[]> entries = Map.of("r.Holder", TestJars.classBytes("r.Holder", null, null, null),
				"res/a.txt", new byte[1], "res/sub/b.txt", new byte[1], "other/c.txt", new byte[1]);
		Path jar = TestJars.jar(Files.createDirectories(folder.resolve("lib")).resolve("holder.jar"), null, entries);
		// The same class and a matching res tree laid out as a class folder, with an empty sub
		// folder.
		Path classes = Files.createDirectories(folder.resolve("classes/res/sub"));
		Files.write(folder.resolve("classes/res/a.txt"), new byte[1]);
		Files.createDirectories(folder.resolve("classes/r"));
		Files.write(folder.resolve("classes/r/Holder.class"), entries.get("r.Holder"));

		// For a class loaded from a folder the result is that folder itself, here the build's
		// target/classes.
		assertEquals(new File("target/classes").getAbsoluteFile(), JarHerper.getJarDir(JarHerper.class));
		try (URLClassLoader fromJar = new URLClassLoader(new URL[] { jar.toUri().toURL() });
				URLClassLoader fromFolder = new URLClassLoader(new URL[] { classes.getParent().getParent().toUri().toURL() })) {
			Class<?> inJar = fromJar.loadClass("r.Holder");
			// For a class loaded from a jar the result is the folder holding the jar.
			assertEquals(folder.resolve("lib").toFile(), JarHerper.getJarDir(inJar));
			String[] listed = JarHerper.getResourceListing(inJar, "res/");
			Arrays.sort(listed);
			// Only direct children are listed: a.txt and the sub folder, not b.txt or anything
			// under other/. Jar and folder give the same result.
			assertArrayEquals(new String[] { "a.txt", "sub" }, listed);

			listed = JarHerper.getResourceListing(fromFolder.loadClass("r.Holder"), "res/");
			Arrays.sort(listed);
			assertArrayEquals(new String[] { "a.txt", "sub" }, listed);
		}
	}

	@Test
	void binaryPathPrefersTheAppFolder() throws Exception {
		String previous = System.getProperty(AppPathHelper.PROPERTY_BINARY_PATH);
		System.setProperty(AppPathHelper.PROPERTY_BINARY_PATH, folder.toString());
		try {
			// With no app subfolder the binary path is the property folder as an absolute path.
			// Once app exists, it is chosen instead.
			assertEquals(folder.toFile().getAbsolutePath(), JarHerper.getBinaryPath());
			Files.createDirectories(folder.resolve("app"));
			assertEquals(folder.resolve("app").toFile().getAbsolutePath(), JarHerper.getBinaryPath());
		} finally {
			AppPathHelperTest.restoreRoot(previous);
		}
	}
}
