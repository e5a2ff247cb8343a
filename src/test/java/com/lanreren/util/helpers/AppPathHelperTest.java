/*
 * Checks how the path helpers find the installation root, the per-user folders, the development
 * repository layout and the download cache markers. The installation and user folders sit under
 * LOCALAPPDATA, and the temporary folder stands in for other roots. The binary-path system
 * property is JVM-wide and is also read by the certificate and jar tests. So each test that sets
 * it saves the prior value first and puts it back through restoreRoot in a finally block. Setup
 * empties LOCALAPPDATA once, so the class starts with no installation.
 */
package com.lanreren.util.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanreren.util.devops.DevOpsCacheHelper;
import com.lanreren.util.devops.DevOpsPathHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The build points LOCALAPPDATA into target/ for the test run.
 */
class AppPathHelperTest {

	/**
	 * A fresh folder for each test method, because the field is an instance field.
	 */
	@TempDir
	Path folder;

	/**
	 * Puts the binary-path property back to a value saved before a test changed it. A saved null
	 * means the property was unset, so it is cleared, because System.setProperty rejects a null
	 * value. CertificateHelperTest and JarHerperTest call it too.
	 */
	static void restoreRoot(String pPrevious) {
		if (pPrevious == null) {
			System.clearProperty(AppPathHelper.PROPERTY_BINARY_PATH);
		} else {
			System.setProperty(AppPathHelper.PROPERTY_BINARY_PATH, pPrevious);
		}
	}

	@BeforeAll
	static void createLocalAppData() throws IOException {
		// Starting from an empty LOCALAPPDATA matters because rootFromPropertyOrLocalAppData
		// expects no lanreren.exe at first. FileHelperTest shows that cleanDirectory also creates
		// a missing folder.
		FileHelper.cleanDirectory(Path.of(System.getenv("LOCALAPPDATA")));
	}

	@Test
	void rootFromPropertyOrLocalAppData() throws IOException {
		Path localAppData = Path.of(System.getenv("LOCALAPPDATA"));
		assertEquals(localAppData.toString(), OsHelper.getLocalAppData());
		Path installation = Files.createDirectories(localAppData.resolve("LANREREN-Application"));
		// An executable in an unrelated sibling folder must not count as an installation, so only
		// LANREREN-Application holding lanreren.exe is accepted later.
		Files.createDirectories(localAppData.resolve("Other"));
		Files.writeString(localAppData.resolve("Other/lanreren.exe"), "");
		String previous = System.getProperty(AppPathHelper.PROPERTY_BINARY_PATH);
		try {
			// A property that names a missing folder is ignored, so the lookup falls back to
			// LOCALAPPDATA. There the executable is not yet written, so the nullable root is null
			// and getRoot throws.
			System.setProperty(AppPathHelper.PROPERTY_BINARY_PATH, folder.resolve("missing").toString());
			assertEquals(null, AppPathHelper.getNullableRoot(), "no installation yet");
			assertThrows(IOException.class, AppPathHelper::getRoot);
			// Once lanreren.exe exists, getRoot returns the installation folder as an absolute
			// path string.
			Files.writeString(installation.resolve("lanreren.exe"), "");
			assertEquals(installation.toAbsolutePath().toString(), AppPathHelper.getRoot());

			// An existing folder in the property is taken even though it holds no lanreren.exe.
			System.setProperty(AppPathHelper.PROPERTY_BINARY_PATH, folder.toString());
			assertEquals(folder.toAbsolutePath(), AppPathHelper.getNullableRootPath(), "the property wins");
		} finally {
			restoreRoot(previous);
		}
	}

	@Test
	void userFolders() throws IOException {
		Path user = Path.of(System.getenv("LOCALAPPDATA"), "LANREREN");
		assertEquals(user, AppPathHelper.userFolder());
		// userModels must hand back a folder that already exists, and llmCacheFolder creates
		// requests.cache as well as naming it.
		assertTrue(Files.isDirectory(AppPathHelper.userModels()));
		assertEquals(user.resolve("requests.cache"), AppPathHelper.llmCacheFolder());
		assertTrue(Files.isDirectory(user.resolve("requests.cache")));
		// A regular file where the cache folder belongs makes llmCacheFolder fail instead of
		// returning a path it cannot use.
		Files.writeString(folder.resolve("requests.cache"), "a file");
		assertThrows(IOException.class, () -> AppPathHelper.llmCacheFolder(folder));
		Path runtime = Path.of(System.getenv("LOCALAPPDATA"), "LANREREN-Application", "runtime", "bin");
		// Unlike the cache folder, runtime/bin under the installation is not created on demand:
		// appJreBin throws until the test makes it.
		assertThrows(IOException.class, AppPathHelper::appJreBin);
		Files.createDirectories(runtime);
		assertEquals(runtime, AppPathHelper.appJreBin());
	}

	@Test
	void devOpsRepositoryLayout() throws IOException {
		// A minimal repository: the numbered top-level folders and one Java module named tool.
		for (String name : new String[] { "0-devops", "2-source/java/tool", "3-setup" }) {
			Files.createDirectories(folder.resolve(name));
		}
		Path module = folder.resolve("2-source/java/tool");
		// module2root walks up from anywhere inside a module to the repository root. From the temp
		// folder's parent, which lacks the layout, it throws.
		assertEquals(folder, DevOpsPathHelper.module2root(module.resolve("src")));
		assertThrows(IOException.class, () -> DevOpsPathHelper.module2root(folder.getParent()));
		// root2module requires a pom.xml in 2-source/java/<name>. A name that climbs out with
		// ../.. is refused even though the target folder exists.
		assertThrows(IOException.class, () -> DevOpsPathHelper.root2module(folder, "tool"), "no pom.xml yet");
		Files.writeString(module.resolve("pom.xml"), "<project/>");
		assertEquals(module, DevOpsPathHelper.root2module(folder, "tool"));
		assertThrows(IOException.class, () -> DevOpsPathHelper.root2module(folder, "../../3-setup"));
		assertEquals(folder.resolve(".cache"), DevOpsPathHelper.root2cache(folder));

		String previous = System.getProperty(AppPathHelper.PROPERTY_BINARY_PATH);
		try {
			System.setProperty(AppPathHelper.PROPERTY_BINARY_PATH, folder.resolve("missing").toString());
			// isCompilePhase is true while the binary path is missing. It becomes false once that
			// path holds the app, resources and native_x86_64 folders of a built distribution.
			assertTrue(DevOpsPathHelper.isCompilePhase());
			for (String name : new String[] { "app", "resources", "native_x86_64" }) {
				Files.createDirectories(folder.resolve("dist").resolve(name));
			}
			System.setProperty(AppPathHelper.PROPERTY_BINARY_PATH, folder.resolve("dist").toString());
			assertFalse(DevOpsPathHelper.isCompilePhase());
		} finally {
			restoreRoot(previous);
		}

		Path cache = folder.resolve(".cache/model");
		// The signature depends on both arguments: changing abc to abd yields a signature that no
		// longer matches the marker.
		String signature = DevOpsCacheHelper.signature("https://example.invalid/m.bin", "abc");
		assertFalse(DevOpsCacheHelper.isComplete(cache, "m.bin", signature));
		// A completion marker alone is not enough: isComplete also needs the named payload file in
		// the cache folder.
		DevOpsCacheHelper.markComplete(cache, signature);
		assertFalse(DevOpsCacheHelper.isComplete(cache, "m.bin", signature), "the payload is missing");
		Files.writeString(cache.resolve("m.bin"), "model");
		assertTrue(DevOpsCacheHelper.isComplete(cache, "m.bin", signature));
		assertFalse(DevOpsCacheHelper.isComplete(cache, "m.bin", DevOpsCacheHelper.signature("https://example.invalid/m.bin", "abd")));
	}
}
