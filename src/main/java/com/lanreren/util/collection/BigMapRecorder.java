/*
 * Wraps a BigMapDisk, forwards supported Map calls to it, and writes one text line per call to a
 * dump file in the map's save path. Each line holds the operation name, an id for the key, the
 * key's hash code and the serialized value size. endRecord closes the dump and writes an .ini
 * properties file with the map's settings, the instruction count and the time spent inside the
 * wrapped map. play reads both files back, builds a new map of the recorded class with those
 * settings, and reruns the calls using CUSTOMKEY keys and zero-filled byte arrays.
 */
package com.lanreren.util.collection;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Records the calls made on a BigMapDisk so that they can be replayed<br>
 *
 * <i>be carefull, this class is design and test for advanced user</i><br>
 */
public class BigMapRecorder<K, V> implements Map<K, V>, Iterable<K> {

	/**
	 * Operation names written as the first field of each dump line and parsed back with valueOf,
	 * so renaming a constant makes existing dumps unreadable.
	 */
	protected enum FUNCTION {
		GET, CLEAR, CONTAINSKEY, FLUSH, ISEMPTY, ITERATOR, PUT, REMOVE, SIZE
	}

	/**
	 * Replacement key used when replaying: identified by its recorded id, with the recorded hash code
	 */
	static class CUSTOMKEY implements Serializable {

		private static final long serialVersionUID = 548902199943389145L;

		/**
		 * Sequential id taken from the recorder's counter; equality depends on this field alone.
		 */
		private int id;

		/**
		 * The original key's hash code, returned by hashCode so the replayed map gets the same
		 * hash values the recorded keys had.
		 */
		private int hashCode;

		CUSTOMKEY(int pId, int pHashCode) {
			id = pId;
			hashCode = pHashCode;
		}

		@Override
		public boolean equals(Object pObj) {
			// Only the id is compared; null or any other type is never equal.
			return pObj instanceof CUSTOMKEY && id == ((CUSTOMKEY) pObj).id;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}
	}

	/**
	 * One parsed dump line, ready to be rerun against a map of CUSTOMKEY to byte[].
	 */
	static class INSTRUCTION {

		private FUNCTION function;

		private CUSTOMKEY customKey;

		/**
		 * Serialized byte length recorded for the call, or -1 when the field was empty.
		 */
		private int valueSerialSize;

		// FUNCTION	KEY	HASHCODE	VALUESERIALSIZE
		INSTRUCTION(String pArguments) {
			// The -1 limit keeps trailing empty fields, so "CLEAR,,," splits into four elements;
			// without it lArguments[1] would throw.
			String[] lArguments = pArguments.split(DUMP_SEP, -1);
			function = FUNCTION.valueOf(lArguments[0]);
			// An empty key id, hash or size field is read as -1.
			int lKeyID = lArguments[1].length() > 0 ? Integer.parseInt(lArguments[1]) : -1;
			int lKeyHashcode = lArguments[2].length() > 0 ? Integer.parseInt(lArguments[2]) : -1;
			this.valueSerialSize = lArguments[3].length() > 0 ? Integer.parseInt(lArguments[3]) : -1;
			// A key object is built even for calls that take none; a CLEAR line yields
			// CUSTOMKEY(-1, -1).
			customKey = new CUSTOMKEY(lKeyID, lKeyHashcode);
		}

		/**
		 * Results of the calls are discarded, since only the work the map does matters. ITERATOR
		 * lines cannot occur because iterator() throws before anything is recorded.
		 */
		@SuppressWarnings("unused")
		public void run(BigMapDisk<CUSTOMKEY, byte[]> pMap) throws IOException {
			switch (function) {
				case CLEAR:
					pMap.clear();
					break;
				case CONTAINSKEY:
					pMap.containsKey(customKey);
					break;
				case FLUSH:
					pMap.flush();
					break;
				case GET:
					pMap.get(customKey);
					break;
				case ISEMPTY:
					pMap.isEmpty();
					break;
				case ITERATOR:
					throw new UnsupportedOperationException();
				case PUT:
					// Only the value's size was kept, so a zero-filled array of that length is
					// stored.
					pMap.put(customKey, new byte[valueSerialSize]);
					break;
				case REMOVE:
					pMap.remove(customKey);
					break;
				case SIZE:
					pMap.size();
					break;
				default:
					throw new IllegalStateException();
			}
		}
	}

	/**
	 * Property names used in the .ini file written by endRecord and read by play.
	 */
	private final static String INSTRUCTION_COUNTER = "instruction_counter";

	private final static String DUMP_SEP = ",";

	private final static String ID = "id";

	private final static String BLOCK_SIZE = "block_size";

	private final static String MEMORY_MAX = "memory_max";

	private final static String MAXIMUM_SIZE_BYTES = "maximum_size_bytes";

	private final static String CLASS_NAME = "class_name";

	/**
	 * The map every recorded call is forwarded to.
	 */
	private BigMapDisk<K, V> bigMap;

	/**
	 * Created with auto-flush, but PrintWriter flushes automatically only on println, printf and
	 * format, so lines written with write stay buffered until close.
	 */
	private PrintWriter out;

	/**
	 * Maps each distinct key (by equals) to the id written in place of the key, starting at 0.
	 */
	private HashMap<K, Integer> keyMap;

	private int counter;

	/**
	 * Reused line buffer: filled by beginInstruction, written by endInstruction.
	 */
	private StringBuilder dumpStringBuilder;

	/**
	 * Taken at the end of beginInstruction, so only the wrapped call is timed.
	 */
	private long enterTime;

	/**
	 * Filled in the constructor, completed by endRecord, and replaced by the loaded file in play.
	 */
	private Properties outSettings;

	/**
	 * Instruction counter
	 */
	private int instructionCounter;

	/**
	 * Encapsuled map execution time, in nano second
	 */
	private long executionTime;

	/**
	 * @param pBigMap
	 * @throws IOException
	 */
	public BigMapRecorder(BigMapDisk<K, V> pBigMap) throws IOException {
		bigMap = pBigMap;
		// open file
		// check if file exist
		File lDumpFile = new File(bigMap.getSavePath(), getClass().getName() + ".txt");
		// The old dump is removed first, so the appending stream starts from an empty file.
		if (lDumpFile.exists() && !lDumpFile.delete()) throw new IOException("Unable to delete " + lDumpFile);
		FileOutputStream fos = new FileOutputStream(lDumpFile, true);
		OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
		out = new PrintWriter(new BufferedWriter(osw), true);
		// init fields
		keyMap = new HashMap<>();
		counter = 0;
		dumpStringBuilder = new StringBuilder();
		instructionCounter = 0;
		// remenber the instance property
		outSettings = new Properties();
		outSettings.setProperty(CLASS_NAME, bigMap.getClass().getName());
		outSettings.setProperty(MEMORY_MAX, Integer.toString(bigMap.getMemoryMax()));
		outSettings.setProperty(BLOCK_SIZE, Integer.toString(bigMap.getBlockSize()));
		outSettings.setProperty(MAXIMUM_SIZE_BYTES, Long.toString(bigMap.getMaximumSizeBytes()));
		outSettings.setProperty(ID, bigMap.getId());
	}

	/* ************************************************************************ */
	/* MAP INTERFACE */
	/* ************************************************************************ */

	@Override
	public final void clear() {
		beginInstruction(FUNCTION.CLEAR, null, null);
		// real function
		bigMap.clear();
		endInstruction();
	}

	@Override
	public final boolean containsKey(Object pKey) {
		// Unchecked cast; the key is only used as a keyMap entry and for its hashCode.
		beginInstruction(FUNCTION.CONTAINSKEY, (K) pKey, null);
		// real function
		boolean lResult = bigMap.containsKey(pKey);
		endInstruction();
		return lResult;
	}

	@Override
	public final boolean containsValue(Object pValue) {
		// Operations that are not recorded throw rather than run unrecorded.
		throw new UnsupportedOperationException();
	}

	@Override
	public final Set<Entry<K, V>> entrySet() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final V get(Object pKey) {
		beginInstruction(FUNCTION.GET, (K) pKey, null);
		// real function
		V lResult = bigMap.get(pKey);
		endInstruction();
		return lResult;
	}

	@Override
	public final boolean isEmpty() {
		beginInstruction(FUNCTION.ISEMPTY, null, null);
		// real function
		boolean lResult = bigMap.isEmpty();
		endInstruction();
		return lResult;
	}

	@Override
	public final Iterator<K> iterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final Set<K> keySet() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final @Nullable V put(K pKey, V pValue) {
		// The value is serialized in beginInstruction only to measure it; a value that cannot be
		// serialized raises a RuntimeException before the real put runs.
		beginInstruction(FUNCTION.PUT, pKey, pValue);
		// real function
		@Nullable V lResult = bigMap.put(pKey, pValue);
		endInstruction();
		return lResult;
	}

	@Override
	public final void putAll(Map<? extends K, ? extends V> pMap) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final V remove(Object pKey) {
		beginInstruction(FUNCTION.REMOVE, (K) pKey, null);
		// real function
		V lResult = bigMap.remove(pKey);
		endInstruction();
		return lResult;
	}

	@Override
	public final int size() {
		beginInstruction(FUNCTION.SIZE, null, null);
		// real function
		int lResult = bigMap.size();
		endInstruction();
		return lResult;
	}

	@Override
	public final Collection<V> values() {
		throw new UnsupportedOperationException();
	}

	/* ************************************************************************ */
	/* BIGMAPDISK */
	/* ************************************************************************ */

	/**
	 * Enregistre les modifications manquantes provoquées par l'appel à la méthode put.<br>
	 * Permet de recharger/initialiser une nouvelle BigMapDisk avec la même identité (id, store_dir et blocksize)
	 *
	 * @throws IOException
	 */
	public final void flush() throws IOException {
		beginInstruction(FUNCTION.FLUSH, null, null);
		// real function
		bigMap.flush();
		endInstruction();
	}

	/* ************************************************************************ */
	/* RECORD & PLAY */
	/* ************************************************************************ */

	// line format: FUNCTION,KEY_ID,HASHCODE,VALUESERIALSIZE
	private void beginInstruction(FUNCTION pFuncCode, @Nullable K pKey, @Nullable V pValue) {
		// Builds the line without writing it; endInstruction writes it after the real call, so a
		// call that throws leaves no line. A first put of key "a" gives "PUT,0,97,N", where 97 is
		// "a".hashCode() and N is the serialized value length.
		try {
			dumpStringBuilder.setLength(0);
			dumpStringBuilder.append(pFuncCode.name());
			dumpStringBuilder.append(DUMP_SEP);
			if (pKey != null) {
				// get key ID
				int lKeyID;
				if (keyMap.containsKey(pKey)) {
					lKeyID = keyMap.get(pKey);
				} else {
					lKeyID = counter++;
					keyMap.put(pKey, lKeyID);
				}
				dumpStringBuilder.append(lKeyID);
			}
			dumpStringBuilder.append(DUMP_SEP);
			if (pKey != null) {
				dumpStringBuilder.append(pKey.hashCode());
			}
			dumpStringBuilder.append(DUMP_SEP);

			if (pValue != null) {
				dumpStringBuilder.append(object2byte(pValue).length);
			} else if (pKey != null) {
				// A call with a key but no value records a size of 4; a call with neither leaves
				// the field empty, which is read back as -1.
				dumpStringBuilder.append(4);
			}
			dumpStringBuilder.append('\n');

			// Started last, so serialization and line building are excluded from the measured
			// time.
			enterTime = System.nanoTime();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	private void endInstruction() {
		executionTime += (System.nanoTime() - enterTime);
		// Only reached when the wrapped call returned normally.
		out.write(dumpStringBuilder.toString());
		instructionCounter++;
	}

	public final void endRecord() throws IOException {
		// Nanoseconds are converted to seconds, so 1,500,000,000 ns is stored as "1.5 sec".
		outSettings.setProperty(INSTRUCTION_COUNTER, Integer.toString(instructionCounter));
		outSettings.setProperty("execution_time", Float.toString((executionTime / 1000000000f)) + " sec");
		File lSettingsFile = new File(bigMap.getSavePath(), getClass().getName() + ".ini");
		// settings file
		FileOutputStream lStream = new FileOutputStream(lSettingsFile);
		outSettings.store(lStream, getClass().getName() + " Dump Setting File");
		lStream.close();
		// dump file
		out.close();
		// do garbage
		dumpStringBuilder = null;
		// After this, any recorded call fails on the nulled fields; play still works because it
		// uses only bigMap and the two files.
		counter = 0;
		keyMap = null;
		out = null;
	}

	/* ************************************************************************ */
	/* PLAY */
	/* ************************************************************************ */

	static byte[] object2byte(Object pObject) throws IOException {
		// The length includes the Java serialization stream header, not just the object's data.
		ByteArrayOutputStream lBAO = new ByteArrayOutputStream();
		ObjectOutputStream lOOS = new ObjectOutputStream(lBAO);
		lOOS.writeObject(pObject);
		lOOS.close();
		return lBAO.toByteArray();
	}

	/**
	 * Reads back one object written by object2byte.
	 */
	static Object byte2Object(byte[] pBytes) throws IOException, ClassNotFoundException {
		ByteArrayInputStream lBAI = new ByteArrayInputStream(pBytes);
		ObjectInputStream lOIS = new ObjectInputStream(lBAI);
		return lOIS.readObject();
	}

	/**
	 * Requires that endRecord already wrote both files to the wrapped map's save path, and that
	 * the recorded class has a no-argument constructor.
	 */
	public final void play() throws Exception {

		outSettings = new Properties();
		File lSettingsFile = new File(bigMap.getSavePath(), getClass().getName() + ".ini");
		FileInputStream lStream = new FileInputStream(lSettingsFile);
		outSettings.load(lStream);
		lStream.close();

		String lClass = outSettings.getProperty(CLASS_NAME);
		@SuppressWarnings({"unchecked", "rawtypes"})
		BigMapDisk<CUSTOMKEY, byte[]> lMap = (BigMapDisk) Class.forName(lClass).getDeclaredConstructor().newInstance();
		Objects.requireNonNull(lMap, "Unable to create the map instance");

		int lMemoryMax = Integer.parseInt(outSettings.getProperty(MEMORY_MAX));
		int lBlockSize = Integer.parseInt(outSettings.getProperty(BLOCK_SIZE));
		// Settings files without this property fall back to Long.MAX_VALUE.
		long lMaximumSizeBytes = Long.parseLong(outSettings.getProperty(MAXIMUM_SIZE_BYTES, Long.toString(Long.MAX_VALUE)));
		String lID = outSettings.getProperty(ID);
		lMap.setParam(lBlockSize, lMemoryMax, lID, bigMap.getSavePath(), lMaximumSizeBytes);
		// Cleared so the replay starts from an empty map, whatever was already stored under that
		// id.
		lMap.clear();
		File lDumpFile = new File(bigMap.getSavePath(), getClass().getName() + ".txt");
		INSTRUCTION[] lInstructions = new INSTRUCTION[instructionCounter];

		// The count from the settings file decides how many lines are read; if the file is too
		// short, readLine returns null, which the assert catches only when assertions are enabled.
		instructionCounter = Integer.parseInt(outSettings.getProperty(INSTRUCTION_COUNTER));
		// store INTSRUCTION
		try (LineNumberReader lIn = new LineNumberReader(new InputStreamReader(new FileInputStream(lDumpFile), StandardCharsets.UTF_8))) {
			for (int i = 0; i < instructionCounter; ++i) {
				String lLine = lIn.readLine();
				assert lLine != null;
				lInstructions[i] = new INSTRUCTION(lLine);
			}
		}
		// play INTSRUCTION
		for (int i = 0; i < instructionCounter; ++i) {
			// All lines are parsed before any call runs, so a malformed line stops play before the
			// first instruction executes.
			lInstructions[i].run(lMap);
		}
	}
}
