/*
 * Exercises BigMap and BigMapDisk against a temporary folder: spilling to disk, reopening after a
 * flush, deletion of emptied blocks, the size limit, and replay through BigMapRecorder. Each test
 * uses its own id, and folderSize sums only that id's files, so maps sharing the folder are
 * measured separately.
 */
package com.lanreren.util.collection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BigMapTest {

	@TempDir
	Path folder;

	/**
	 * Matches names starting with the id and a dot, such as "big.index" or "big.3.block", but not
	 * "bigger.index".
	 */
	private static long folderSize(Path pFolder, String pId) throws IOException {
		try (var files = Files.list(pFolder)) {
			return files.filter(f -> f.getFileName().toString().startsWith(pId + ".")).mapToLong(f -> f.toFile().length()).sum();
		}
	}

	@Test
	void spillsToDiskAndReadsBack() throws IOException {
		BigMap<Integer, String> map = new BigMap<>(100, 10, 300, "big", folder.toFile());
		for (int i = 0; i < 10_000; i++) {
			assertNull(map.put(i, "value " + i));
		}
		assertEquals(10_000, map.size());
		assertTrue(folderSize(folder, "big") > 0, "level 2 wrote blocks");
		for (int i = 0; i < 10_000; i++) {
			assertEquals("value " + i, map.get(i));
		}
		assertEquals("value 42", map.remove(42));
		assertFalse(map.containsKey(42));
		assertNull(map.get(42));
		assertTrue(map.containsKey(9_999));
		// Overwriting returns the old value and leaves the size unchanged.
		assertEquals("value 7", map.put(7, "seven"));
		assertEquals("seven", map.get(7));
		// 10,000 keys minus the removed key 42.
		assertEquals(9_999, map.size());
		map.clear();
		assertTrue(map.isEmpty());
		// clear leaves no file of this id behind.
		assertEquals(0, folderSize(folder, "big"));
	}

	@Test
	void flushedEntriesSurviveReopening() throws IOException {
		BigMap<String, Integer> map = new BigMap<>(50, 10, 100, "persisted", folder.toFile());
		// A second id in the same folder must not disturb the first.
		BigMap<String, Integer> other = new BigMap<>(50, 10, 100, "other", folder.toFile());
		for (int i = 0; i < 1_000; i++) {
			map.put("k" + i, i);
		}
		other.put("k1", -1);
		// Removed before the flush, so the reopened map must not contain k5.
		map.remove("k5");
		map.flush();
		other.flush();
		// Written after the flush, so lost on reopening.
		map.put("late", 1);

		// 1,000 keys minus k5 gives 999.
		BigMap<String, Integer> reopened = new BigMap<>(50, 10, 100, "persisted", folder.toFile());
		assertEquals(999, reopened.size());
		for (int i = 0; i < 1_000; i++) {
			assertEquals(i == 5 ? null : Integer.valueOf(i), reopened.get("k" + i));
		}
		assertFalse(reopened.containsKey("late"));
		assertEquals(-1, new BigMap<String, Integer>(50, 10, 100, "other", folder.toFile()).get("k1"));
	}

	@Test
	void removedBlocksAreDeleted() throws IOException {
		// Twenty rounds over the same 100 keys: each overwrite detaches the key from its older
		// block, and those blocks empty.
		BigMapDisk<Integer, byte[]> disk = new BigMapDisk<>(10, 20, "churn", folder.toFile());
		for (int round = 0; round < 20; round++) {
			for (int i = 0; i < 100; i++) {
				disk.put(i, new byte[100]);
			}
		}
		// No index was ever written, so indexedBlocks is 0, and each block is deleted as soon as
		// its last key is removed; the folder ends empty.
		for (int i = 0; i < 100; i++) {
			assertEquals(100, disk.remove(i).length);
		}
		assertTrue(disk.isEmpty());
		try (var files = Files.list(folder)) {
			assertEquals(0, files.count());
		}
	}

	@Test
	void sizeLimitDropsOldestEntries() throws IOException {
		long limit = 20_000;
		BigMap<Integer, byte[]> map = new BigMap<>(10, 5, 20, "limited", folder.toFile(), limit);
		for (int i = 0; i < 500; i++) {
			map.put(i, new byte[500]);
		}
		map.flush();
		// After the flush, blocks plus index fit the limit.
		assertTrue(folderSize(folder, "limited") <= limit);
		assertTrue(map.size() < 500);
		assertFalse(map.containsKey(0), "the oldest entry went first");
		assertTrue(map.containsKey(499), "the newest entry stays");

		// A smaller limit on reopening purges at once, or at the first write when deferred.
		long before = folderSize(folder, "limited");
		// Deferred: the files stay as they were.
		new BigMap<Integer, byte[]>(10, 5, 20, "limited", folder.toFile(), 5_000, true);
		assertEquals(before, folderSize(folder, "limited"));
		// Not deferred: the purge runs while the map opens.
		new BigMap<Integer, byte[]>(10, 5, 20, "limited", folder.toFile(), 5_000);
		assertTrue(folderSize(folder, "limited") <= 5_000);
	}

	private static String value(int pKey) {
		// Gives each key a distinct value that is longer than the key alone.
		return "value-" + pKey + "-" + Integer.toHexString(pKey * 0x9E3779B9);
	}

	private BigMap<Integer, String> filled(String pId, long pLimit) throws IOException {
		BigMap<Integer, String> map = new BigMap<>(200, 100, 1_000, pId, folder.toFile(), pLimit);
		for (int i = 0; i < 20_000; i++) {
			map.put(i, value(i));
		}
		map.flush();
		return map;
	}

	@Test
	void readingAReopenedMapKeepsItsLastFlush() throws IOException {
		// The returned map is dropped; only the files its flush left behind are used.
		filled("read", Long.MAX_VALUE);
		BigMap<Integer, String> reader = new BigMap<>(200, 100, 1_000, "read", folder.toFile());
		for (int i = 0; i < 20_000; i++) {
			assertEquals(value(i), reader.get(i));
		}
		// Reading through one instance must not change what a fresh reopen sees.
		BigMap<Integer, String> reopened = new BigMap<>(200, 100, 1_000, "read", folder.toFile());
		assertEquals(20_000, reopened.size());
		for (int i = 0; i < 20_000; i++) {
			assertEquals(value(i), reopened.get(i));
		}
	}

	@Test
	void sizeLimitKeepsTheNewestEntriesThatFit() throws IOException {
		filled("small", Long.MAX_VALUE);
		// One third of the full size, so most of the blocks must go.
		long limit = folderSize(folder, "small") / 3;
		// Reopened under the limit, then reaching it while writing.
		for (BigMap<Integer, String> map : List.of(new BigMap<Integer, String>(200, 100, 1_000, "small", folder.toFile(), limit), filled("written", limit))) {
			assertTrue(folderSize(folder, map.getId()) <= limit);
			// At least a quarter of the 20,000 keys must survive under a third of the size.
			assertTrue(map.size() >= 5_000, map.size() + " entries left");
			// Checks a contiguous run of the newest keys; for example, 6,000 left means keys
			// 14,000 to 19,999.
			for (int i = 20_000 - map.size(); i < 20_000; i++) {
				assertTrue(map.containsKey(i), "the newest entries stay");
			}
			assertEquals(value(19_999), map.get(19_999));
		}
	}

	@Test
	void retainingDiskCopyAndBatch() throws IOException {
		BigMap<Integer, String> map = new BigMap<>(5, 2, 10, "retain", folder.toFile());
		for (int i = 0; i < 20; i++) {
			map.put(i, "v" + i);
		}
		assertEquals("v0", map.getRetainingDiskCopy(0));
		map.flush();
		// A BigMapDisk opened on the same id after the flush still finds key 0.
		BigMapDisk<Integer, String> disk = new BigMapDisk<>(5, 10, "retain", folder.toFile());
		assertEquals("v0", disk.get(0), "the disk copy stays");

		Map<Integer, String> batch = new HashMap<>();
		for (int i = 100; i < 130; i++) {
			batch.put(i, "b" + i);
		}
		map.persistBatch(batch);
		// All 30 batch entries are on disk without any further flush.
		BigMap<Integer, String> reopened = new BigMap<>(5, 2, 10, "retain", folder.toFile());
		for (int i = 100; i < 130; i++) {
			assertEquals("b" + i, reopened.get(i));
		}
	}

	@Test
	void rememberedKeysFollowPutRemoveAndSize() throws IOException {
		BigMap<Integer, String> map = new BigMap<>(10, 2, 10, "remembered", folder.toFile());
		for (int i = 0; i < 3; i++) {
			map.put(i, "old" + i);
		}
		map.flush();
		assertEquals("old0", map.getRetainingDiskCopy(0));
		// Reading with getRetainingDiskCopy does not change the count.
		assertEquals(3, map.size());
		map.put(0, "new0");
		map.put(5, "v5");
		// Remembering key 1 overflows level 1, which pushes out key 0.
		assertEquals("old1", map.getRetainingDiskCopy(1));
		assertEquals("old1", map.remove(1));
		assertFalse(map.containsKey(1));
		assertEquals("new0", map.get(0));
		// Keys 0, 2 and 5 remain.
		assertEquals(3, map.size());
	}

	@Test
	void recordingIsReplayedInTheSameFolder() throws Exception {
		File dir = folder.toFile();
		// The recorder wraps a BigMapDisk with a block size of 4 in the test folder.
		BigMapRecorder<String, String> recorder = new BigMapRecorder<>(new BigMapDisk<>(4, 8, "rec", dir));
		for (int i = 0; i < 10; i++) {
			recorder.put("key" + i, "x".repeat(i * 10));
		}
		// The value for key0 is "x" repeated 0 times, the empty string.
		assertEquals("", recorder.get("key0"));
		assertTrue(recorder.containsKey("key3"));
		recorder.remove("key9");
		assertEquals(9, recorder.size());
		recorder.flush();
		recorder.endRecord();
		int[] sizes = new int[10];
		for (int i = 0; i < 10; i++) {
			// Serialized lengths of the original values, which the replay is expected to
			// reproduce.
			sizes[i] = BigMapRecorder.object2byte("x".repeat(i * 10)).length;
		}

		recorder.play();

		// The replay wrote to the same id, readable back with CUSTOMKEY keys and byte[] values.
		BigMapDisk<BigMapRecorder.CUSTOMKEY, byte[]> replayed = new BigMapDisk<>(4, 8, "rec", dir);
		assertEquals(9, replayed.size());
		for (int i = 0; i < 9; i++) {
			byte[] value = replayed.get(new BigMapRecorder.CUSTOMKEY(i, ("key" + i).hashCode()));
			// Each replayed value is expected to be a zero-filled array as long as the serialized
			// original.
			assertArrayEquals(new byte[sizes[i]], value);
		}
		// The key removed before endRecord is not replayed.
		assertFalse(replayed.containsKey(new BigMapRecorder.CUSTOMKEY(9, "key9".hashCode())));
		assertTrue(Arrays.stream(dir.list()).anyMatch(name -> name.endsWith(".ini")));
	}
}
