/*
 * Builds plugin jars in a temporary folder and checks how PluginLoader finds, orders and
 * instantiates the classes implementing PluginInterface. It also checks how a plugin's declared
 * dependency jar is put on its class path, and how an undeclared dependency is reported. The jars
 * are written by TestJars, so each test decides exactly which classes and interfaces a jar holds.
 */
package com.lanreren.util.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLoaderTest {

	/**
	 * Binary name of the plugin interface, handed to TestJars so the generated classes implement
	 * it.
	 */
	static final String PLUGIN = PluginInterface.class.getName();

	@TempDir
	Path folder;

	/**
	 * Reduces the loaded plugin instances to their class names, so the order the loader yields
	 * them in can be compared with a list.
	 */
	static List<String> classNames(Iterable<?> pPlugins) {
		List<String> names = new ArrayList<>();
		pPlugins.forEach(plugin -> names.add(plugin.getClass().getName()));
		return names;
	}

	@Test
	void loadsPluginClassesOfTheFolderJarsInNameOrder() throws Exception {
		TestJars.jar(folder.resolve("b-plugin.jar"), "b.Second", PLUGIN, null);
		// The capital A sorts before b, so a.First comes first; a.Helper implements nothing and
		// the versioned entry is no class, so neither is loaded as a plugin.
		Path first = TestJars.jar(folder.resolve("A-plugin.jar"), null, Map.of(
				"a.First", TestJars.classBytes("a.First", PLUGIN, null, null),
				"a.Helper", TestJars.classBytes("a.Helper", null, null, null),
				"META-INF/versions/Ignored.class", new byte[1]));
		// The expected list leaves c.Source out, so a jar named with a -sources suffix is skipped
		// even with no filter.
		TestJars.jar(folder.resolve("c-plugin-sources.jar"), "c.Source", PLUGIN, null);
		Files.writeString(folder.resolve("notes.txt"), "not a jar");

		PluginLoader<PluginInterface> loader = new PluginLoader<>(folder.toString(), null);
		assertEquals(List.of("a.First", "b.Second"), classNames(loader));
		// The second argument is a regex on jar file names; here only b-plugin.jar passes it.
		assertEquals(List.of("b.Second"), classNames(new PluginLoader<PluginInterface>(folder.toString(), "b-.*\\.jar")));

		// of() looks in the folder of the caller's jar.
		try (URLClassLoader jarLoader = new URLClassLoader(new URL[] { first.toUri().toURL() })) {
			// of() is handed a class loaded from A-plugin.jar and scans that jar's folder, so it
			// finds the same two plugins.
			PluginLoader<PluginInterface> found = PluginLoader.of(jarLoader.loadClass("a.Helper"), null, PluginInterface.class);
			assertEquals(List.of("a.First", "b.Second"), classNames(found));
		}
		// A ./ in the path does not produce a second cache entry; both spellings give the same
		// JarInfo.
		assertSame(JarInfo.Cache.of(first.toFile()), JarInfo.Cache.of(new File(folder.toFile(), "./A-plugin.jar")));
		List<String> scanned = new ArrayList<>();
		JarInfo.Cache.of(first.toFile()).classNames().forEach(scanned::add);
		scanned.sort(null);
		assertEquals(List.of("a.First", "a.Helper"), scanned, "metadata entries are not classes");
	}

	@Test
	void declaredDependencyJarIsLoaded() throws Exception {
		// The library sits in a sibling folder, so scanning the plugin folder cannot find
		// d.Library; only the path that d.Dependencies returns from getUrlArray brings it in.
		Path lib = TestJars.jar(Files.createDirectories(folder.resolve("lib")).resolve("lib.jar"), "d.Library", null, null);
		Path plugins = Files.createDirectories(folder.resolve("plugins"));
		TestJars.jar(plugins.resolve("plugin.jar"), null, Map.of(
				"d.Plugin", TestJars.classBytes("d.Plugin", PLUGIN, "d.Library", null),
				"d.Dependencies", TestJars.classBytes("d.Dependencies", PluginDependencyInterface.class.getName(), null, lib.toString())));
		// d.Dependencies implements the dependency interface rather than PluginInterface, so it is
		// not listed, and d.Plugin can be built only when lib.jar is on its class path.
		assertEquals(List.of("d.Plugin"), classNames(new PluginLoader<PluginInterface>(plugins.toString(), null)));

		// Jars are matched by file-name prefix and returned as absolute paths: li matches lib.jar,
		// and x matches nothing, giving an empty array.
		assertEquals(List.of(lib.toAbsolutePath().toString()), List.of(PluginDependencyInterface.getJarsInFolder(lib.getParent().toString(), "li")));
		assertEquals(0, PluginDependencyInterface.getJarsInFolder(lib.getParent().toString(), "x").length);
	}

	@Test
	void undeclaredDependencyNamesTheCandidateJar() throws Exception {
		TestJars.jar(folder.resolve("library.jar"), "e.Library", null, null);
		TestJars.jar(folder.resolve("plugin.jar"), "e.Plugin", PLUGIN, "e.Library");
		// The filter keeps only plugin.jar, so e.Library cannot be reached and construction fails
		// with a message naming the missing class and the folder's jar that holds it.
		IOException failure = assertThrows(IOException.class, () -> new PluginLoader<PluginInterface>(folder.toString(), "plugin\\.jar"));
		assertTrue(failure.getMessage().contains("Missing class: e.Library"), failure.getMessage());
		assertTrue(failure.getMessage().contains("Candidate dependency found: library.jar"), failure.getMessage());
		// A folder that does not exist is reported as an IOException as well.
		assertThrows(IOException.class, () -> new PluginLoader<PluginInterface>(folder.resolve("absent").toString(), null));
	}
}
