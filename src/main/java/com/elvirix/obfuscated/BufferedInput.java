/*
 * Buffers reads from a wrapped stream: buf holds bytes fetched by fill, and those from pos up to
 * count are still unread. Each public read and skip call first drains that window and refills it
 * only when it is empty, sizing the refill by what the wrapped stream reports as available. After
 * close sets buf and in to null, getBuffer and getInputStream make later calls fail with an
 * IOException.
 */
package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.InputStream;

public class BufferedInput extends InputStream {
	public InputStream in;
	protected int count = 0;
	protected int pos = 0;
	protected volatile byte[] buf;

	public BufferedInput(InputStream in, int size) {
		if (in == null)
			throw new IllegalArgumentException("in is null");
		if (size <= 0)
			throw new IllegalArgumentException("size <= 0");
		this.in = in;
		buf = new byte[size];
	}

	private InputStream getInputStream() throws IOException {
		InputStream input = in;
		if (input == null)
			throw new IOException("Stream closed");
		return input;
	}

	private byte[] getBuffer() throws IOException {
		byte[] buffer = buf;
		if (buffer == null)
			throw new IOException("Stream closed");
		return buffer;
	}

	private void fill(int min) throws IOException {
		byte[] buffer = getBuffer();
		InputStream input = getInputStream();
		pos = 0;
		count = 0;
		int available = input.available();
		int bytesRead;
		// When fewer bytes are ready than requested, it asks for min, capped to the buffer, and
		// may block; otherwise it takes only what is ready, so a call with min 1 and nothing
		// available blocks for one byte.
		if (min > available) {
			if (min <= buffer.length)
				bytesRead = input.read(buffer, 0, min);
			else
				bytesRead = input.read(buffer, 0, buffer.length);
		} else {
			if (available <= buffer.length)
				bytesRead = input.read(buffer, 0, available);
			else
				bytesRead = input.read(buffer, 0, buffer.length);
		}
		// At end of stream read returns -1, which leaves count at 0 so callers see an empty
		// buffer.
		if (bytesRead > 0)
			count = bytesRead;
	}

	@Override
	public synchronized int read() throws IOException {
		if (pos >= count) {
			fill(1);
			if (pos >= count)
				return -1;
		}

		return getBuffer()[pos++] & 0xff;
	}

	private int readFromBuffer(byte[] buffer, int offset, int length)
			throws IOException {
		int available = count - pos;
		if (available <= 0) {
			// With the buffer empty, a request at least as large as the buffer goes straight to
			// the wrapped stream instead of being copied twice.
			if (length >= getBuffer().length) {
				available = getInputStream().read(buffer, offset, length);
				return available;
			}

			fill(length);
			available = count - pos;
			if (available <= 0)
				return -1;
		}
		if (available < length)
			length = available;
		System.arraycopy(getBuffer(), pos, buffer, offset, length);
		pos += length;
		return length;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		getBuffer();
		if (((off | len | (off + len) | (b.length - (off + len))) < 0))
			throw new IndexOutOfBoundsException();
		else if (len == 0)
			return 0;
		int total = 0;
		do {
			int read = readFromBuffer(b, off + total, len - total);
			if (read <= 0)
				return (total == 0) ? read : total;
			total += read;
			if (total >= len)
				return total;
			// keeps reading only while the underlying stream has data ready
			InputStream input = in;
			if (input != null && input.available() <= 0)
				return total;
		} while (true);
	}

	@Override
	public synchronized long skip(long byteCount) throws IOException {
		getBuffer();

		if (byteCount <= 0)
			return 0;
		long available = count - pos;

		if (available <= 0)
			return getInputStream().skip(byteCount);

		if (available < byteCount)
			byteCount = available;
		pos += byteCount;
		return byteCount;
	}

	@Override
	public synchronized int available() throws IOException {
		return getInputStream().available() + (count - pos);
	}

	@Override
	public void close() throws IOException {
		try {
			in.close();
		} finally {
			buf = null;
			in = null;
		}
	}
}
