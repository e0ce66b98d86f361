package com.elvirix.obfuscated;

public class Base64Codec {
	/**
	 * Uses the standard alphabet with '=' padding to a multiple of four characters. The output
	 * length s is fixed up front: 1 byte gives l=1 and s=1+5-2=4, 3 bytes give s=4, and 4 bytes
	 * give l=5 and s=5+5-2=8.
	 */
	public static String encode(byte[] buf) {
		final int l = buf.length * Byte.SIZE / 6;
		final int s = (buf.length * Byte.SIZE % 6 != 0) ? l + 5 - (l + 1) % 4
				: l;
		char[] in = new char[buf.length];
		char[] out = new char[s];

		// Masking to 0..255 makes the later unsigned shifts see the byte's bits without sign
		// extension.
		for (int i = 0; i < buf.length; i++)
			in[i] = (char) (buf[i] & 0xff);
		int cntBit = 0;
		char byteIn = 0x00;
		int cntInBuf = in.length;
		int inpos = 0;
		int outpos = 0;

		while (inpos < cntInBuf) {
			while (true) {
				char sextet = (char) (byteIn | (in[inpos] >>> cntBit));
				out[outpos++] = (char) ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
						.charAt((sextet >>> 2) & 0x3f) & 0xff);
				cntBit += 2;
				cntBit %= 8;
				byteIn = (char) (in[inpos] << (8 - cntBit));
				// a further character is taken from the same input byte
				// while at least 6 of its bits are still pending
				if (cntBit < 6) {
					inpos++;
					break;
				}
			}
		}
		// The leftover low bits of the last byte form one more character, filled with zero bits.
		if (cntBit > 0) {
			out[outpos++] = (char) ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
					.charAt((byteIn >>> 2) & 0x3f) & 0xff);

			while ((outpos % 4) != 0)
				out[outpos++] = '=';
		}

		return new String(out);
	}

	/**
	 * The result length counts only the characters before the first '=', so "QQ==" gives 2*6/8 = 1 byte. Decoding
	 * stops at the first '='. A character outside the alphabet throws IllegalArgumentException.
	 */
	public static byte[] decode(String bu) throws IllegalArgumentException {
		int maxInPos = ((bu.indexOf('=') < 0 ? bu.length() : bu.indexOf('=')) * 6) / 8;
		char byteIn = 0x00;
		int cntInBuf = bu.length();
		int outpos = 0;
		int cntBit = 0;
		char[] decoded = new char[maxInPos];
		char in[] = new char[bu.length()];

		for (int i = 0; i < bu.length(); i++)
			in[i] = (char) (bu.charAt(i) & 0xff);
		for (int inpos = 0; inpos < cntInBuf && in[inpos] != '='; inpos++) {
			int c = 0;
			while ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(c) != in[inpos]) {
				c++;
				if (c == 64)
					throw new IllegalArgumentException("Character '"
							+ in[inpos]
							+ "' not allowed in base64-encoded string");
			}

			// cntBit is how many bits of byteIn are already filled, and the 6-bit value is shifted
			// left or right to sit right after them.
			byteIn |= (cntBit > 2) ? c >>> (cntBit - 2) : (c << (2 - cntBit));
			cntBit += 6;
			if (cntBit >= 8) {
				decoded[outpos] = byteIn;
				cntBit %= 8;
				byteIn = (char) (c << (8 - cntBit));
				outpos++;
			}
		}
		// stores the remaining bits as a final, partial byte
		if (outpos > 0 && outpos < maxInPos)
			if (byteIn != decoded[outpos - 1])
				decoded[outpos] = byteIn;

		byte[] out = new byte[maxInPos];
		for (int i = 0; i < maxInPos; i++)
			out[i] = (byte) (decoded[i] & 0xFF);

		return out;
	}
}
