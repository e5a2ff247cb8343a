/*
 * Keeps a map whose entries spill to numbered, compressed block files in one folder, with an index
 * file that records each key's block so that a later open can reload them. put gathers entries in
 * pending until blockSize of them are written as one block. get looks in pending first, then finds
 * the block through keyToBlock and reads it through a cache that holds at most memoryMax entries.
 * liveCounts and blockBytes track the live entries and file size of each block, so blocks emptied
 * by removal are deleted and the oldest blocks are dropped once the files pass maximumSizeBytes.
 * An emptied block that the index on disk still lists is kept until writeIndex replaces that
 * index. open must run first, through a constructor or setParam.
 */
package com.lanreren.util.collection;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.jspecify.annotations.Nullable;

/**
 * Disk level of {@link BigMap}. Entries gather in memory and are written to the save folder in
 * compressed blocks of blockSize entries; at most memoryMax decompressed entries of those blocks
 * stay in memory, the others are read back from their block on demand. Keys and values are
 * Java-serialized. The files are named after the id, so maps with other ids can share the folder.
 * Every method is synchronized, so the map is safe across threads.
 */
public class BigMapDisk<K, V> {

	/**
	 * Buffer size, in bytes, of the streams that read and write the files.
	 */
	private static final int BUFFER_SIZE = 65536;

	/**
	 * put writes a block as soon as pending reaches this count, so full blocks hold exactly
	 * blockSize entries; only flush writes smaller ones.
	 */
	private int blockSize;

	/**
	 * Bound on the entries held by the decompressed blocks in cache. A single block larger than
	 * this is evicted right after it is cached, although readBlock still returns it to its caller.
	 */
	private int memoryMax;

	private String id;

	private File savePath;

	private long maximumSizeBytes = Long.MAX_VALUE;

	/**
	 * Matches "<id>.<number>.block". quote makes the id literal, so regex characters in an id
	 * cannot match the files of another map.
	 */
	private Pattern blockName;

	/**
	 * Entries not written to a block yet. A key is either here or in keyToBlock, never in both.
	 */
	private final LinkedHashMap<K, V> pending = new LinkedHashMap<>();

	/**
	 * Block number of each entry held on disk.
	 */
	private HashMap<K, Long> keyToBlock = new HashMap<>();

	/**
	 * Live entries of each block, oldest block first. A block whose count falls to 0 is deleted,
	 * once the index on disk no longer lists it.
	 */
	private final TreeMap<Long, Integer> liveCounts = new TreeMap<>();

	/**
	 * Decompressed blocks, least recently used first.
	 */
	private final LinkedHashMap<Long, Map<K, V>> cache = new LinkedHashMap<>(16, 0.75f, true);

	/**
	 * Sum of the entry counts of the maps in cache, compared against memoryMax.
	 */
	private int cachedEntries;

	/**
	 * Bytes of the live block files, kept so that the size limit needs no listing of the folder.
	 */
	private long blockBytes;

	/**
	 * Number that the next block takes. It resumes from the index on reopening, so block numbers
	 * only grow, and the first key of liveCounts is the oldest block.
	 */
	private long nextBlock;

	/**
	 * The index on disk lists no block from this number on.
	 */
	private long indexedBlocks;

	/**
	 * The number of entries that the index on disk lists.
	 */
	private int indexedEntries;

	/**
	 * Creates an unopened map: setParam must be called before any other method.
	 */
	public BigMapDisk() {
	}

	/**
	 * Opens with no size limit, so no block is ever purged.
	 */
	public BigMapDisk(final int pBlockSize, final int pMemoryMax, final String pId, final File pSavePath) throws IOException {
		open(pBlockSize, pMemoryMax, pId, pSavePath, Long.MAX_VALUE, false);
	}

	/**
	 * @param pMaximumSizeBytes The maximum size of the map's files; the oldest blocks are deleted with their entries past it.
	 * @param pDeferInitialPurge When the files already exceed the maximum, purge them at the first write instead of now.
	 */
	public BigMapDisk(final int pBlockSize, final int pMemoryMax, final String pId, final File pSavePath, final long pMaximumSizeBytes,
			final boolean pDeferInitialPurge) throws IOException {
		open(pBlockSize, pMemoryMax, pId, pSavePath, pMaximumSizeBytes, pDeferInitialPurge);
	}

	/**
	 * The caller owns the directory and its deletion; the map never removes the folder itself.
	 */
	public static File createTempDir() throws IOException {
		return Files.createTempDirectory("bigmap").toFile();
	}

	/**
	 * Opens the map in pSavePath, with the entries that its last flush left there.
	 */
	public final synchronized void setParam(final int pBlockSize, final int pMemoryMax, final String pId, final File pSavePath,
			final long pMaximumSizeBytes) throws IOException {
		// Entries that were pending and never flushed are lost, because open discards all
		// in-memory state. Any purge over the limit happens at once.
		open(pBlockSize, pMemoryMax, pId, pSavePath, pMaximumSizeBytes, false);
	}

	/**
	 * Resets all in-memory state, reads the index, rebuilds liveCounts from the keys, and
	 * reconciles that count with the block files actually present.
	 */
	@SuppressWarnings("unchecked")
	private synchronized void open(final int pBlockSize, final int pMemoryMax, final String pId, final File pSavePath,
			final long pMaximumSizeBytes, final boolean pDeferInitialPurge) throws IOException {
		this.blockSize = pBlockSize;
		this.memoryMax = pMemoryMax;
		this.id = pId;
		this.savePath = pSavePath;
		this.maximumSizeBytes = pMaximumSizeBytes;
		// Built before blockFiles runs below, which depends on it.
		this.blockName = Pattern.compile(Pattern.quote(pId) + "\\.(\\d+)\\.block");
		this.pending.clear();
		this.keyToBlock = new HashMap<>();
		this.liveCounts.clear();
		this.cache.clear();
		this.cachedEntries = 0;
		this.blockBytes = 0;
		this.nextBlock = 0;
		this.indexedEntries = 0;
		Files.createDirectories(pSavePath.toPath());

		// With no index, keyToBlock stays empty, so the loop below deletes every block file of
		// this id.
		if (indexFile().exists()) {
			try (ObjectInputStream lIn = new ObjectInputStream(new FastInputStream(new FileInputStream(indexFile()), BUFFER_SIZE))) {
				this.nextBlock = lIn.readLong();
				this.keyToBlock = (HashMap<K, Long>) lIn.readObject();
				// Baseline for the proportional index size that diskSize computes.
				this.indexedEntries = this.keyToBlock.size();
			} catch (ClassNotFoundException e) {
				throw new IOException("Unable to read the index of " + pId, e);
			}
		}
		// Every block below nextBlock counts as listed by the index, so detach will not delete
		// such a block even when it empties.
		this.indexedBlocks = this.nextBlock;
		// For example, keys a and b in block 3 and key c in block 4 give {3=2, 4=1}.
		TreeMap<Long, Integer> lCounts = new TreeMap<>();
		for (Long lBlock : this.keyToBlock.values()) {
			lCounts.merge(lBlock, 1, Integer::sum);
		}
		// Blocks written after the last flush are not in the index, and their entries are dropped.
		for (Map.Entry<Long, File> lFile : blockFiles().entrySet()) {
			Integer lCount = lCounts.get(lFile.getKey());
			if (lCount == null) {
				// Also deletes a block whose keys were all removed before the flush, since the
				// index then lists none of them.
				lFile.getValue().delete();
			} else {
				this.liveCounts.put(lFile.getKey(), lCount);
				this.blockBytes += lFile.getValue().length();
			}
		}
		// Entries of blocks deleted since the last flush are gone.
		this.keyToBlock.values().removeIf(lBlock -> !this.liveCounts.containsKey(lBlock));
		// With the purge deferred, the files stay untouched until the next writeBlock or
		// writeIndex. When the purge drops blocks, the index is rewritten so that it no longer
		// lists their keys.
		if (!pDeferInitialPurge && purgeOverLimit()) {
			writeIndex();
		}
	}

	/**
	 * @return the previous value of the key, or null
	 */
	public final synchronized @Nullable V put(final K pKey, final V pValue) {
		try {
			// Pending is checked first and the disk only when the key is not pending. This keeps
			// each key in exactly one of the two places, and reading the previous value from disk
			// costs a block read.
			@Nullable
			V lPrevious = this.pending.remove(pKey);
			if (lPrevious == null) {
				lPrevious = detach(pKey);
			}
			this.pending.put(pKey, pValue);
			// The check runs after every put, so pending never exceeds blockSize. With blockSize
			// 10, the tenth distinct key writes a block.
			if (this.pending.size() >= this.blockSize) {
				writeBlock();
			}
			return lPrevious;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public final synchronized @Nullable V get(final Object pKey) {
		// A null value stored in pending counts as missing, and the lookup goes on to keyToBlock.
		@Nullable
		V lValue = this.pending.get(pKey);
		if (lValue != null) {
			return lValue;
		}
		Long lBlock = this.keyToBlock.get(pKey);
		if (lBlock == null) {
			return null;
		}
		try {
			// May load the block from disk and evict other blocks from cache.
			return readBlock(lBlock).get(pKey);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The value held for the key, pending or on disk, left in place.
	 */
	public final synchronized @Nullable V getPublished(final K pKey) {
		// Delegates to get, which removes nothing.
		return get(pKey);
	}

	/**
	 * @return the removed value, or null when the key is not held
	 */
	public final synchronized @Nullable V remove(final Object pKey) {
		// Same two-step lookup as put; detach takes the key off its block.
		@Nullable
		V lValue = this.pending.remove(pKey);
		if (lValue != null) {
			return lValue;
		}
		try {
			return detach(pKey);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public final synchronized boolean containsKey(final Object pKey) {
		// Answered from memory alone, without reading any block.
		return this.pending.containsKey(pKey) || this.keyToBlock.containsKey(pKey);
	}

	public final synchronized int size() {
		// A plain sum is correct because no key is ever in both pending and keyToBlock.
		return this.pending.size() + this.keyToBlock.size();
	}

	public final synchronized boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Removes every entry and the map's files.
	 */
	public final synchronized void clear() {
		this.pending.clear();
		this.keyToBlock.clear();
		this.cache.clear();
		this.cachedEntries = 0;
		// Lists the folder, so it also deletes block files of this id that liveCounts does not
		// track.
		for (File lFile : blockFiles().values()) {
			lFile.delete();
		}
		this.liveCounts.clear();
		this.blockBytes = 0;
		// With no index left, a later open deletes any block file of this id that remains.
		indexFile().delete();
	}

	/**
	 * Stores all the entries and writes them to disk at once.
	 */
	public final synchronized void putBatch(final Map<K, V> pEntries) throws IOException {
		// Each put may write a full block. Failures there surface as UncheckedIOException, while a
		// failure in flush surfaces as IOException.
		for (Map.Entry<K, V> lEntry : pEntries.entrySet()) {
			put(lEntry.getKey(), lEntry.getValue());
		}
		flush();
	}

	/**
	 * Writes the pending entries and the index, so that a map opened later with the same id and
	 * folder sees every entry.
	 */
	public final synchronized void flush() throws IOException {
		// With nothing pending, only the index is rewritten.
		if (!this.pending.isEmpty()) {
			writeBlock();
		}
		writeIndex();
	}

	private void writeIndex() throws IOException {
		// Written to a temporary file and then moved, so that a reopen finds either the old index
		// or the new one whole.
		File lTemp = new File(this.savePath, this.id + ".index.tmp");
		// The index counts in the size limit: it is written again while the purge drops blocks, so
		// that it lists only the entries left.
		do {
			try (ObjectOutputStream lOut = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(lTemp)))) {
				// Same order as open reads: nextBlock first, then keyToBlock.
				lOut.writeLong(this.nextBlock);
				lOut.writeObject(this.keyToBlock);
			}
			Files.move(lTemp.toPath(), indexFile().toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			// The new index lists only live keys, so emptied blocks below nextBlock are no longer
			// needed.
			this.indexedBlocks = this.nextBlock;
			this.indexedEntries = this.keyToBlock.size();
			// Blocks without live entries were kept while the former index listed them.
			for (Long lBlock : List.copyOf(this.liveCounts.keySet())) {
				if (this.liveCounts.get(lBlock) <= 0) {
					deleteBlock(lBlock);
				}
			}
		} while (purgeOverLimit());
	}

	public final synchronized String getId() {
		return this.id;
	}

	public final synchronized File getSavePath() {
		return this.savePath;
	}

	public final synchronized int getBlockSize() {
		return this.blockSize;
	}

	public final synchronized int getMemoryMax() {
		return this.memoryMax;
	}

	/**
	 * @return the maximum size of the map's files, Long.MAX_VALUE for no limit
	 */
	public final synchronized long getMaximumSizeBytes() {
		return this.maximumSizeBytes;
	}

	/**
	 * Takes a key off its block, deleting the block once none of its entries is live and the index
	 * on disk does not list it.
	 */
	private @Nullable V detach(final Object pKey) throws IOException {
		// The key is removed first, so a failed block read still leaves it gone.
		Long lBlock = this.keyToBlock.remove(pKey);
		if (lBlock == null) {
			return null;
		}
		@Nullable
		V lValue = readBlock(lBlock).get(pKey);
		// Example: with indexedBlocks 5, emptying block 7 deletes its file now, while emptied
		// block 3 waits for writeIndex.
		if (this.liveCounts.merge(lBlock, -1, Integer::sum) <= 0 && lBlock >= this.indexedBlocks) {
			deleteBlock(lBlock);
		}
		return lValue;
	}

	private void writeBlock() throws IOException {
		// Takes the current number, then advances nextBlock for the next block.
		long lBlock = this.nextBlock++;
		// Copies pending, which is cleared below; this copy is both written to disk and cached.
		HashMap<K, V> lEntries = new HashMap<>(this.pending);
		try (ObjectOutputStream lOut = new ObjectOutputStream(
				new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(blockFile(lBlock)), BUFFER_SIZE)))) {
			lOut.writeObject(lEntries);
		}
		// None of these keys had a block before, since put detaches a key before it enters
		// pending, so no old count needs lowering.
		for (K lKey : lEntries.keySet()) {
			this.keyToBlock.put(lKey, lBlock);
		}
		this.liveCounts.put(lBlock, lEntries.size());
		// Read after the stream has closed, so the length includes the final compressed bytes.
		this.blockBytes += blockFile(lBlock).length();
		this.pending.clear();
		cacheBlock(lBlock, lEntries);
		// May drop even this new block when it alone exceeds the limit. The index on disk is not
		// rewritten here, and open later drops the purged keys through removeIf.
		purgeOverLimit();
	}

	@SuppressWarnings("unchecked")
	private Map<K, V> readBlock(final long pBlock) throws IOException {
		// The cache is access-ordered, so this get also marks the block as most recently used.
		Map<K, V> lEntries = this.cache.get(pBlock);
		if (lEntries == null) {
			try (ObjectInputStream lIn = new ObjectInputStream(
					new InflaterInputStream(new FastInputStream(new FileInputStream(blockFile(pBlock)), BUFFER_SIZE)))) {
				lEntries = (Map<K, V>) lIn.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException("Unable to read block " + pBlock + " of " + this.id, e);
			}
			cacheBlock(pBlock, lEntries);
		}
		return lEntries;
	}

	/**
	 * Callers pass only blocks that are not yet cached, so a block's count is never added twice.
	 * Example: with memoryMax 20 and blocks of 10, adding a third block brings the count to 30,
	 * and the least recently used block is evicted, bringing it back to 20.
	 */
	private void cacheBlock(final long pBlock, final Map<K, V> pEntries) {
		this.cache.put(pBlock, pEntries);
		this.cachedEntries += pEntries.size();
		// The values iterator starts at the least recently used block.
		Iterator<Map<K, V>> lIterator = this.cache.values().iterator();
		while (this.cachedEntries > this.memoryMax && lIterator.hasNext()) {
			this.cachedEntries -= lIterator.next().size();
			lIterator.remove();
		}
	}

	/**
	 * Leaves keyToBlock alone: purgeOverLimit removes the keys itself, and the other callers pass
	 * only blocks with no live key.
	 */
	private void deleteBlock(final long pBlock) {
		this.liveCounts.remove(pBlock);
		Map<K, V> lCached = this.cache.remove(pBlock);
		if (lCached != null) {
			this.cachedEntries -= lCached.size();
		}
		// The length must be read before the delete, because afterwards it would be 0.
		this.blockBytes -= blockFile(pBlock).length();
		blockFile(pBlock).delete();
	}

	/**
	 * Deletes the oldest blocks, with their entries, until the blocks and an index of the entries
	 * left fit the maximum size.
	 *
	 * @return true when a block was deleted
	 */
	private boolean purgeOverLimit() {
		boolean lPurged = false;
		// The first key is the lowest block number, which is the oldest block; blocks listed by
		// the index on disk can go too.
		while (!this.liveCounts.isEmpty() && diskSize() > this.maximumSizeBytes) {
			long lOldest = this.liveCounts.firstKey();
			deleteBlock(lOldest);
			// Compares the boxed Long to the primitive long by value.
			this.keyToBlock.values().removeIf(lBlock -> lBlock == lOldest);
			lPurged = true;
		}
		return lPurged;
	}

	private long diskSize() {
		// The index on disk counts in proportion to the entries of it that are left.
		long lIndexBytes = indexFile().length();
		return this.blockBytes
				+ (this.indexedEntries == 0 ? lIndexBytes : lIndexBytes * Math.min(this.keyToBlock.size(), this.indexedEntries) / this.indexedEntries);
	}

	private Map<Long, File> blockFiles() {
		Map<Long, File> lResult = new HashMap<>();
		// listFiles returns null when the folder is missing or unreadable, giving an empty result.
		File[] lFiles = this.savePath.listFiles();
		if (lFiles != null) {
			for (File lFile : lFiles) {
				Matcher lMatcher = this.blockName.matcher(lFile.getName());
				if (lMatcher.matches()) {
					lResult.put(Long.parseLong(lMatcher.group(1)), lFile);
				}
			}
		}
		return lResult;
	}

	private File blockFile(final long pBlock) {
		return new File(this.savePath, this.id + "." + pBlock + ".block");
	}

	private File indexFile() {
		return new File(this.savePath, this.id + ".index");
	}
}
