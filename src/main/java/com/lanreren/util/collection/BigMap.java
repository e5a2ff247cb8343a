package com.lanreren.util.collection;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Two-level map. Level 1 is an in-memory LRU map of at most level1MaxEntries entries, and its
 * overflow spills to the disk-backed level 2. Null keys and values are rejected.
 */
public class BigMap<K, V> implements Map<K, V> {

	private final LinkedHashMap<K, V> level1;
	private final BigMapDisk<K, V> level2;
	private final int level1MaxEntries;

	/**
	 * Creates a Map able to store a large amount of entries using two levels of storage. This contructor persists all data to a temporary folder. If you need the
	 * data to be persisted elsewhere use {@link #BigMap(int, int, int, String, File, long)} with your own File.
	 *
	 * @param pBlockCount Number of blocks written to disk every time. A right number not too low or too high for your data is important for performance purposes.
	 * @param pLevel1MaxEntries The max number of entries that level 1 memory storage can hold.
	 * @param pLevel2MemoryMaxEntries The max number of entries uncompressed on memory level 2 cache (blocks loaded from disk are decompressed)
	 * @param pId Some string to identify winthin the temporary folder.
	 */
	public BigMap(final int pBlockCount, final int pLevel1MaxEntries, final int pLevel2MemoryMaxEntries, final String pId) throws IOException {
		this(pBlockCount, pLevel1MaxEntries, pLevel2MemoryMaxEntries, pId, BigMapDisk.createTempDir());
	}

	/**
	 * Creates a Map able to store a large amount of entries using two levels of storage. Entries are persisted to disk.
	 *
	 * @param pBlockCount Number of blocks written to disk every time. A right number not too low or too high for your data is important for performance purposes.
	 * @param pLevel1MaxEntries The max number of entries that level 1 memory storage can hold.
	 * @param pLevel2MemoryMaxEntries The max number of entries uncompressed on memory level 2 cache (blocks loaded from disk are decompressed)
	 * @param pId Some string to identify winthin the working folder.
	 * @param pWorkingPath The working folder.
	 */
	public BigMap(final int pBlockCount, final int pLevel1MaxEntries, final int pLevel2MemoryMaxEntries, final String pId, final File pWorkingPath)
			throws IOException {
		if (pLevel1MaxEntries < 1) {
			throw new IllegalArgumentException("Level 1 capacity must be positive");
		}

		this.level1MaxEntries = pLevel1MaxEntries;
		// Access order makes iteration start at the least recently used entry, which is the one
		// eviction takes.
		this.level1 = new LinkedHashMap<K, V>(this.level1MaxEntries, 0.75f, true);
		this.level2 = new BigMapDisk<K, V>(pBlockCount, pLevel2MemoryMaxEntries, pId, pWorkingPath);
	}

	/**
	 * Creates a Map able to store a large amount of entries using two levels of storage. Entries are persisted to disk, you can limit the size of the map by using the maximumSizeBytes param.
	 *
	 * @param pBlockCount Number of blocks written to disk every time. A right number not too low or too high for your data is important for performance purposes.
	 * @param pLevel1MaxEntries The max number of entries that level 1 memory storage can hold.
	 * @param pLevel2MemoryMaxEntries The max number of entries uncompressed on memory level 2 cache (blocks loaded from disk are decompressed)
	 * @param pId Some string to identify winthin the working folder.
	 * @param pWorkingPath The working folder.
	 * @param pMaximumSizeBytes The maximum size on disk.
	 */
	public BigMap(final int pBlockCount, final int pLevel1MaxEntries, final int pLevel2MemoryMaxEntries, final String pId, final File pWorkingPath,
			final long pMaximumSizeBytes) throws IOException {
		this(pBlockCount, pLevel1MaxEntries, pLevel2MemoryMaxEntries, pId, pWorkingPath, pMaximumSizeBytes, false);
	}

	/**
	 * Same as the constructor above, with pDeferInitialPurge passed to level 2 unchanged.
	 */
	public BigMap(final int pBlockCount, final int pLevel1MaxEntries, final int pLevel2MemoryMaxEntries, final String pId, final File pWorkingPath,
			final long pMaximumSizeBytes, final boolean pDeferInitialPurge) throws IOException {
		if (pLevel1MaxEntries < 1) {
			throw new IllegalArgumentException("Level 1 capacity must be positive");
		}

		this.level1MaxEntries = pLevel1MaxEntries;
		this.level1 = new LinkedHashMap<K, V>(this.level1MaxEntries, 0.75f, true);
		this.level2 = new BigMapDisk<K, V>(pBlockCount, pLevel2MemoryMaxEntries, pId, pWorkingPath, pMaximumSizeBytes, pDeferInitialPurge);
	}

	/**
	 * Reads level 2 outside the lock so disk access does not block other callers. The disk copy is
	 * left in place rather than moved.
	 */
	@Nullable
	public final V getRetainingDiskCopy(final K pKey) {
		requireKey(pKey);
		synchronized (this) {
			@Nullable
			V cached = this.level1.get(pKey);
			if (cached != null) {
				return cached;
			}
		}

		@Nullable
		V published = this.level2.getPublished(pKey);
		// Level 1 is checked again because another thread may have stored the key while the lock
		// was released. That newer value wins over the disk copy.
		synchronized (this) {
			@Nullable
			V cached = this.level1.get(pKey);
			if (cached != null) {
				return cached;
			}
			if (published != null) {
				remember(pKey, published);
			}
			return published;
		}
	}

	public final synchronized void remember(final K pKey, final V pValue) {
		this.level1.put(requireKey(pKey), requireValue(pValue));
		if (this.level1.size() > this.level1MaxEntries) {
			// The dropped entry is spilled to level 2 as in put, unless level 2 already holds it, as
			// it holds a remembered value.
			Entry<K, V> eldest = this.level1.pollFirstEntry();
			if (!this.level2.containsKey(eldest.getKey())) {
				this.level2.put(eldest.getKey(), eldest.getValue());
			}
		}
	}

	/**
	 * Writes straight to level 2 without touching level 1. An empty map skips the disk call.
	 */
	public final void persistBatch(final Map<K, V> pEntries) throws IOException {
		if (!pEntries.isEmpty()) {
			this.level2.putBatch(pEntries);
		}
	}

	@Override
	@Nullable
	public final synchronized V put(final K pKey, final V pValue) {
		requireKey(pKey);
		requireValue(pValue);

		@Nullable
		V previous;
		if (this.level1.containsKey(pKey)) {
			previous = this.level1.put(pKey, pValue);
			// The disk copy of a remembered key is now stale.
			this.level2.remove(pKey);
		} else if (this.level2.containsKey(pKey)) {
			previous = this.level2.remove(pKey);
			this.level1.put(pKey, pValue);
		} else {
			previous = null;
			this.level1.put(pKey, pValue);
		}

		evictLevel1IfNeeded();
		return previous;
	}

	@Override
	@Nullable
	public final synchronized V get(final Object pKey) {
		requireKey(pKey);

		@Nullable
		V value = this.level1.get(pKey);
		if (value != null) {
			return value;
		}
		if (!this.level2.containsKey(pKey)) {
			return null;
		}

		// A level 2 hit moves the entry into level 1, which may push another entry out to disk.
		value = this.level2.remove(pKey);
		// containsKey reported the key, so a null here means level 2 lost it.
		if (value == null) {
			throw new IllegalStateException("Disk cache lost key " + pKey);
		}
		@SuppressWarnings("unchecked")
		K key = (K) pKey;
		this.level1.put(key, value);
		evictLevel1IfNeeded();
		return value;
	}

	@Override
	@Nullable
	public final synchronized V remove(final Object pKey) {
		requireKey(pKey);

		@Nullable
		V value = this.level1.remove(pKey);
		// A remembered key also has its disk copy in level 2, which goes too.
		@Nullable
		V stored = this.level2.remove(pKey);
		return value != null ? value : stored;
	}

	@Override
	public final synchronized boolean containsKey(final Object pKey) {
		requireKey(pKey);
		return this.level1.containsKey(pKey) || this.level2.containsKey(pKey);
	}

	@Override
	public final synchronized int size() {
		// A remembered key is held by both levels and counted once.
		return this.level1.size() + this.level2.size() - (int) this.level1.keySet().stream().filter(this.level2::containsKey).count();
	}

	@Override
	public final synchronized boolean isEmpty() {
		return this.level1.isEmpty() && this.level2.isEmpty();
	}

	@Override
	public final synchronized void clear() {
		this.level1.clear();
		this.level2.clear();
	}

	public final synchronized void flush() throws IOException {
		// Level 1 is emptied into level 2 before level 2 is flushed, so the flush covers every
		// entry held in memory.
		Iterator<Entry<K, V>> iterator = this.level1.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<K, V> entry = iterator.next();
			this.level2.put(entry.getKey(), entry.getValue());
			iterator.remove();
		}
		this.level2.flush();
	}

	public final synchronized String getId() {
		return this.level2.getId();
	}

	/**
	 * Bulk views, value lookup and putAll are not supported. Only per-key access works.
	 */
	@Override
	public final boolean containsValue(final Object pValue) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final Set<Entry<K, V>> entrySet() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final Set<K> keySet() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void putAll(final Map<? extends K, ? extends V> pMap) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final Collection<V> values() {
		throw new UnsupportedOperationException();
	}

	private void evictLevel1IfNeeded() {
		// Each pass spills the least recently used entry to level 2 instead of dropping it, until
		// level 1 is back at its limit.
		while (this.level1.size() > this.level1MaxEntries) {
			Iterator<Entry<K, V>> iterator = this.level1.entrySet().iterator();
			Entry<K, V> eldest = iterator.next();
			this.level2.put(eldest.getKey(), eldest.getValue());
			iterator.remove();
		}
	}

	private static <T> T requireKey(final T pKey) {
		if (pKey == null) {
			throw new NullPointerException("Null keys are not supported");
		}
		return pKey;
	}

	private static <T> T requireValue(final T pValue) {
		if (pValue == null) {
			throw new NullPointerException("Null values are not supported");
		}
		return pValue;
	}
}
