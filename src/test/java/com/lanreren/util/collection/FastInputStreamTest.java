/*
 * Checks FastInputStream against known bytes: a random mix of single-byte reads, offset array
 * reads and skips with a 64-byte buffer, so most calls cross buffer edges. It then checks reads at
 * the end and after close, and a skip of more than 2 GiB in a sparse file.
 */
package com.lanreren.util.collection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FastInputStreamTest {

	@TempDir
	Path folder;

	@Test
	void givesBackTheFileBytesForReadsAndSkipsOfEverySize() throws IOException {
		byte[] content = new byte[20_000];
		// The fixed seed makes the mix of calls repeatable.
		Random random = new Random(42);
		random.nextBytes(content);
		Path file = Files.write(folder.resolve("data.bin"), content);

		try (FastInputStream in = new FastInputStream(new FileInputStream(file.toFile()), 64)) {
			int position = 0;
			// Stops 300 bytes short of the end, so a request below 200 bytes is always filled
			// completely.
			while (position < content.length - 300) {
				// available must count the buffered bytes together with those still in the file.
				assertEquals(content.length - position, in.available());
				int length = random.nextInt(200);
				switch (random.nextInt(3)) {
					// Masked with 0xff because read returns values from 0 to 255.
					case 0 -> assertEquals(content[position++] & 0xff, in.read());
					case 1 -> {
						byte[] buffer = new byte[length + 3];
						// An offset of 3 checks that the bytes land at the offset and nowhere
						// else.
						int read = in.read(buffer, 3, length);
						assertArrayEquals(Arrays.copyOfRange(content, position, position + read), Arrays.copyOfRange(buffer, 3, 3 + read));
						assertEquals(length, read);
						position += read;
					}
					default -> {
						assertEquals(length, in.skip(length));
						position += length;
					}
				}
			}
			// 1,000 exceeds the at most 300 bytes left, so the read returns only the remainder.
			byte[] rest = new byte[1_000];
			int read = in.read(rest, 0, rest.length);
			assertEquals(content.length - position, read);
			assertArrayEquals(Arrays.copyOfRange(content, position, content.length), Arrays.copyOf(rest, read));
			assertEquals(-1, in.read(rest, 0, 10));
			assertEquals(-1, in.read());
			assertEquals(0, in.available());
		}

		FastInputStream small = new FastInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		assertEquals(2, small.read(new byte[2]));
		small.close();
		// After close, available gives 0 and read gives -1, not an exception.
		assertEquals(0, small.available());
		assertEquals(-1, small.read(new byte[2]));
	}

	@Test
	void skipsBeyondTwoGibibytesAndAtTheEnd() throws IOException {
		// 3L << 30 is 3 GiB, beyond int range, so skip must handle long counts.
		long length = 3L << 30;
		Path file = folder.resolve("sparse.bin");
		try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw")) {
			// setLength leaves the file sparse on most file systems, so the test needs little real
			// disk space.
			out.setLength(length);
			out.seek(length - 1);
			out.write(7);
		}
		try (FastInputStream in = new FastInputStream(new FileInputStream(file.toFile()), 64)) {
			assertEquals(length - 1, in.skip(length - 1));
			assertEquals(7, in.read());
			// A skip at the end returns 0.
			assertEquals(0, in.skip(10));
			assertEquals(-1, in.read());
		}
	}
}
