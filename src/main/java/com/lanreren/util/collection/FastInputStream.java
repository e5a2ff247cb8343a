package com.lanreren.util.collection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fast Input Stream based on BufferedInputStream
 *
 */
public final class FastInputStream extends InputStream {

	/**
	 * The internal buffer array where the data is stored.
	 */
	private byte[] buffer;

	private int pos;
	private int limit;

	/**
	 * The underlying input stream.
	 */
	private InputStream input;

	public FastInputStream(InputStream pInStream) {
		input = pInStream;
		buffer = new byte[4096];
	}

	public FastInputStream(FileInputStream pInStream, int pBufferSize) {
		input = pInStream;
		buffer = new byte[pBufferSize];
	}

	// Return the next read byte
	@Override
	public int read() throws IOException {
		// The buffer is refilled only when every buffered byte has been consumed.
		if (pos >= limit) {
			pos = 0;
			limit = input.read(buffer);
			if (limit < 0) return -1;
		}
		return buffer[pos++] & 0xff;
	}

	// Fill the buffer with next sequence of bytes available from source
	@Override
	public int read(byte[] pBuffer, int pOffset, int pLen) throws IOException {
		assert pOffset >= 0;
		assert pOffset <= pBuffer.length;
		assert pLen >= 0;
		assert pOffset + pLen <= pBuffer.length;
		assert pOffset + pLen >= 0;
		if (pLen == 0) return 0;
		if (limit == -1) return -1; // End-Of-File
		int lLeft = limit - pos;
		assert limit >= pos;
		// Buffered bytes are served first; when they alone cover the request, the source is not
		// read.
		if (lLeft > 0) {
			if (pLen <= lLeft) {
				// BEST
				System.arraycopy(buffer, pos, pBuffer, pOffset, pLen);
				pos += pLen;
				return pLen;
			}
			// STANDARD
			System.arraycopy(buffer, pos, pBuffer, pOffset, lLeft);
		}

		int lRemain = pLen - lLeft;
		// remaining size >= buffer size
		if (lRemain >= buffer.length) {
			// WORST
			limit = input.read(pBuffer, pOffset + lLeft, lRemain);
			if (limit <= 0 && lLeft == 0) return -1;
			// Marks the buffer empty, since its contents were not refilled by the direct read.
			pos = limit;
			return Math.max(limit, 0) + lLeft;
		}
		// 0 < remaining size < buffer size
		limit = input.read(buffer);
		// The buffer is refilled and only the missing part copied; the extra bytes stay buffered
		// from pos.
		if (limit > lRemain) {
			// GOOD
			System.arraycopy(buffer, 0, pBuffer, pOffset + lLeft, lRemain);
			pos = lRemain;
			assert pLen == lRemain + lLeft;
			return pLen;
		}
		// Bytes already copied are returned before end of stream is reported; -1 only when nothing
		// was copied.
		if (limit <= 0) {
			// nothing more read, return what was left in the buffer
			if (lLeft == 0) return -1;
			return lLeft;
		}
		// 0 < limit <= lRemain
		if (limit <= lRemain) {
			// GOOD
			System.arraycopy(buffer, 0, pBuffer, pOffset + lLeft, limit);
			pos = limit;
			return limit + lLeft;
		} else {
			pos = limit;
			return -1;
		}
	}

	@Override
	public long skip(long pCount) throws IOException {
		// if the length is 0, no bytes are read or skipped.
		if (pCount == 0) return 0;
		// End-Of-File
		if (limit == -1) return 0;
		int lLeft = limit - pos;
		assert limit >= pos;
		if (lLeft > 0 && pCount <= lLeft) {
			pos += (int) pCount;
			return pCount;
		}
		long lRemain = pCount - lLeft;
		// remaining size >= buffer size
		if (lRemain >= buffer.length) {
			// A large skip is passed to the source, and the buffer is marked empty.
			long lSkipped = input.skip(lRemain);
			pos = limit = 0;
			return Math.max(lSkipped, 0) + lLeft;
		}
		// 0 < remaining size < buffer size
		limit = input.read(buffer);
		if (limit > lRemain) {
			pos = (int) lRemain;
			assert pCount == lRemain + lLeft;
			return pCount;
		}
		if (limit <= 0) {
			// nothing more read, skip what was left in the buffer
			return lLeft;
		}
		// 0 < limit <= lRemain
		if (limit <= lRemain) {
			pos = limit;
			return limit + lLeft;
		} else {
			pos = limit;
			return -1;
		}
	}

	@Override
	public void close() throws IOException {
		if (input != null) {
			input.close();
			input = null;
		}
		// With limit at -1, read(byte[], int, int) then returns -1 and skip returns 0.
		limit = -1;
		pos = 0;
		buffer = null;
	}

	@Override
	public int available() throws IOException {
		if (limit != -1) {
			// Counts the unread buffered bytes as well as what the source reports.
			return input.available() + limit - pos;
		}
		return 0;
	}

}
