package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes output to a character buffer
 */
public class StringBufferWriter extends Writer
{
	/** The character buffer */
	private StringBuffer buf;

	/**
	 * Creates a writer backed by an empty buffer, which also serves as the lock
	 */
	public StringBufferWriter()
	{
		super();
		buf = new StringBuffer();
		// Writer methods that synchronize on lock now use the same monitor as the StringBuffer.
		this.lock = buf;
	}

	/**
	 * write a character to this object
	 * @param ch The character
	 */
	public void write(int ch)
	{
		// Only the low 16 bits of ch are kept.
		buf.append((char)ch);
	}

	/**
	 * Write a string represented by a char[] to the buffer
	 * @param cbuf The char[] containing the string
	 * @param off right.. the offset before the string
	 * @param len The length of the string
	 */
	public void write(char[] cbuf, int off, int len)
	{
		// The (off + len) < 0 test catches int overflow when off and len are both large.
		if ((off < 0) || (off > cbuf.length) || (len < 0) || ((off + len) > cbuf.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		buf.append(cbuf, off, len);
	}

	/**
	 * Write a string to the buffer
	 * @param str The string
	 */
	public void write(String str)
	{
		buf.append(str);
	}

	/**
	 * Write a part of a string to the buffer
	 * @param str The string
	 * @param off The offset of the part
	 * @param len The length of the part
	 */
	public void write(String str, int off, int len)
	{
		// Bad bounds surface as StringIndexOutOfBoundsException from substring.
		buf.append(str.substring(off, off + len));
	}

	/**
	 * Appends a character to the buffer
	 * @param c The character
	 * @return This object so we can append again
	 */
	public StringBufferWriter append(char c)
	{
		// Returns this class rather than Writer, so chained appends keep this type.
		write((int) c);
		return this;
	}

	/**
	 * Dumps the buffer to a string
	 * @return The buffer
	 */
	public String toString()
	{
		return buf.toString();
	}

	/** Does nothing */
	public void flush(){}
	
	/** Does nothing */
	public void close() throws IOException {}
}
