/*
 * Checks FileHelper's SHA-256 hashing and verification, zip extraction, directory copying and
 * cleaning, and opening and waiting on files, all in a per-test temporary folder. names lists
 * every path below a folder relative to it, with forward slashes, sorted. This lets results
 * compare the same on Windows and Unix. Its empty string is the folder itself, which Files.walk
 * yields first.
 */
package com.lanreren.util.helpers;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileHelperTest {

	/**
	 * The lower-case hex SHA-256 of the three bytes abc, which checksums writes to its file.
	 */
	static final String ABC_SHA256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

	@TempDir
	Path folder;

	static List<String> names(Path pFolder) throws IOException {
		try (var files = Files.walk(pFolder)) {
			return files.map(path -> pFolder.relativize(path).toString().replace('\\', '/')).sorted().toList();
		}
	}

	@Test
	void checksums() throws IOException {
		Path file = Files.writeString(folder.resolve("abc.txt"), "abc");
		assertEquals(ABC_SHA256, FileHelper.sha256(file));
		// Verification ignores hex case and skips a blank expected hash. A mismatch message
		// includes the actual hash.
		assertDoesNotThrow(() -> FileHelper.verifySha256(file, ABC_SHA256.toUpperCase()));
		assertDoesNotThrow(() -> FileHelper.verifySha256(file, " "));
		IOException mismatch = assertThrows(IOException.class, () -> FileHelper.verifySha256(file, "0" + ABC_SHA256.substring(1)));
		assertTrue(mismatch.getMessage().contains(ABC_SHA256));
	}

	@Test
	void extractZipFlattensAndFilters() throws IOException {
		Path zip = folder.resolve("archive.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			// A directory entry, two a.txt files in different folders, a name that climbs with ..,
			// and a file the filter rejects.
			for (String name : new String[] { "dir/", "dir/a.txt", "other/a.txt", "../evil.txt", "b.bin" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		Path target = folder.resolve("target");
		// The filter sees entry names and the output is flat: only the last name segment is kept.
		// So ../evil.txt lands inside target, dir/ and b.bin are skipped, and the later a.txt
		// overwrites the earlier one.
		FileHelper.extractZip(zip, target, name -> name.endsWith(".txt"));
		assertEquals(List.of("", "a.txt", "evil.txt"), names(target));
		assertEquals("other/a.txt", Files.readString(target.resolve("a.txt")), "the last entry of a name wins");
		assertFalse(Files.exists(folder.resolve("evil.txt")));
	}

	@Test
	void copyAndCleanDirectories() throws IOException {
		Path source = Files.createDirectories(folder.resolve("source/sub/empty"));
		Files.writeString(folder.resolve("source/sub/x.txt"), "x");
		Files.writeString(folder.resolve("source/skip.txt"), "skip");
		Path target = folder.resolve("copy");
		// The predicate excludes skip.txt, while the empty folder is still copied.
		FileHelper.copyDirectory(source.getParent().getParent(), target, path -> path.endsWith("skip.txt"));
		assertEquals(List.of("", "sub", "sub/empty", "sub/x.txt"), names(target));
		// An excluded folder that holds files is still created for them.
		Files.writeString(Files.createDirectories(folder.resolve("notes/day")).resolve("n.txt"), "n");
		FileHelper.copyDirectory(folder.resolve("notes"), folder.resolve("notes copy"), path -> path.endsWith("day"));
		assertEquals(List.of("", "day", "day/n.txt"), names(folder.resolve("notes copy")));

		// Cleaning empties a folder but keeps it. On a missing path it creates the folder.
		FileHelper.cleanDirectory(target);
		assertEquals(List.of(""), names(target));
		FileHelper.cleanDirectory(folder.resolve("new"));
		assertTrue(Files.isDirectory(folder.resolve("new")));
	}

	@Test
	void openingAndWaiting() throws IOException {
		Path file = Files.writeString(folder.resolve("open.txt"), "content");
		// The caller owns and closes the stream; a missing file raises FileNotFoundException.
		try (FileInputStream in = FileHelper.safeOpenInputStream(file.toFile())) {
			assertEquals("content", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertThrows(FileNotFoundException.class, () -> FileHelper.safeOpenInputStream(folder.resolve("missing").toFile()));
		// A readable file passes within 1000 but never with 0. A missing file gives false after
		// the wait instead of throwing.
		assertTrue(FileHelper.waitUntilFileReadable(file, 1_000));
		assertFalse(FileHelper.waitUntilFileReadable(file, 0));
		assertFalse(FileHelper.waitUntilFileReadable(folder.resolve("missing"), 300));
	}
}
