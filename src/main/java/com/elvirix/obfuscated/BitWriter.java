/*
 * Packs values of any bit width into bytes, most significant bit first: addBits shifts bits one at
 * a time into current and flushes it to bytes whenever bitCount reaches 8, so byteCount full bytes
 * plus bitCount pending bits make up the stream. append copies another writer's full and pending
 * bits, and toByteArray pads the pending bits into one final byte.
 */
package com.elvirix.obfuscated;

/*
 * Bit-granular output stream. Used to generate streams of packed bits.
 */
public class BitWriter {
	private int current, byteCount, bitCount;
	private byte[] bytes;

	public BitWriter() {
		this.bytes = new byte[10];
		this.reset();
	}

	public void addBits(int value, int size) {
		if ((value >= (1 << size)) || (value < 0))
			throw new IllegalArgumentException("addBits: " + value + " ("
					+ size + ") " + "bits");

		this.ensureCapacity(this.byteCount + (size >> 3) + 1);
		for (int i = size - 1; i >= 0; i--) {
			this.current = (this.current << 1) | ((value >> i) & 1);
			if (++this.bitCount == 8) {
				bytes[this.byteCount++] = (byte) this.current;
				this.bitCount = 0;
				this.current = 0;
			}
		}
	}

	private void ensureCapacity(int capacity) {
		if (this.bytes.length < capacity) {
			byte[] b = new byte[this.bytes.length * 2];
			System.arraycopy(this.bytes, 0, b, 0, this.bytes.length);
			this.bytes = b;
		}
	}

	public void addBytes(byte[] bytes, int size) {
		int fullBytes = size >> 3;
		int k = 0;
		int remainder;
		for (k = 0; k < fullBytes; k++)
			this.addBits(bytes[k] & 0xFF, 8);
		remainder = size - (k << 3);
		this.addBits((bytes[k] & 0xFF) >> (8 - remainder), remainder);
	}

	public void append(BitWriter bw) {
		this.addBytes(bw.bytes, bw.byteCount << 3);
		this.addBits(bw.current, bw.bitCount);
	}

	public void reset() {
		this.current = this.byteCount = this.bitCount = 0;
	}

	public byte[] toByteArray() {
		byte[] ret = new byte[this.byteCount + ((this.bitCount > 0) ? 1 : 0)];
		System.arraycopy(this.bytes, 0, ret, 0, this.byteCount);
		if (this.bitCount > 0)
			ret[this.byteCount] = (byte) (this.current << (8 - this.bitCount));
		return ret;
	}
}
