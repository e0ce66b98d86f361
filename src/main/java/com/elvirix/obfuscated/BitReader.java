package com.elvirix.obfuscated;

import java.io.EOFException;

/*
 * Bit-granular input stream. Used to parse streams of packed bits.
 */
public class BitReader {
	private byte[] bytes;
	private int length, bitsLeft, position, currentByte, mask;

	/**
	 * Only the first length bytes are read, most significant bit first.
	 */
	public BitReader(byte[] bytes, int length) {
		if (bytes == null)
			throw new IllegalArgumentException("bytes is null");
		this.bytes = bytes;
		this.length = length;
		this.bitsLeft = this.position = 0;
	}

	public int readBits(int size) throws EOFException {
		// A byte is loaded even for size 0, so a zero-size read at the end of input throws
		// EOFException.
		if (this.bitsLeft == 0)
			fillBuffer();
		int ret = 0;
		while (size > this.bitsLeft) {
			size -= this.bitsLeft;
			ret = (ret << this.bitsLeft) | consumeBits(this.bitsLeft);
			fillBuffer();
		}
		return (ret << size) | consumeBits(size);
	}

	private int consumeBits(int size) {
		if (size > this.bitsLeft)
			throw new IllegalStateException();
		this.bitsLeft -= size;
		int ret = this.currentByte;
		// After this, currentByte keeps only the bits not yet consumed, and the return value is
		// the top size bits of what was left.
		this.mask >>= size;
		this.currentByte &= this.mask;
		return ret >> this.bitsLeft;
	}

	private void fillBuffer() throws EOFException {
		if (this.position >= this.length)
			throw new EOFException();
		this.currentByte = this.bytes[this.position++] & 0xFF;
		this.mask = 0xFF;
		this.bitsLeft = 8;
	}

	public void readBytes(byte[] bytes, int size) throws EOFException {
		int fullBytes = size >> 3;
		int k = 0;
		for (k = 0; k < fullBytes; k++)
			bytes[k] = (byte) readBits(8);
		int remainder = size - (k << 3);
		// As in BitWriter.addBytes, the final partial byte is left-aligned and bytes needs size/8
		// entries, plus one when size is not a multiple of 8.
		if (remainder > 0)
			bytes[k] = (byte) (readBits(remainder) << (8 - remainder));
	}
}
