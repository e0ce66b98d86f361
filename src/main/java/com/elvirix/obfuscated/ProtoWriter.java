package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  Static helpers writing values to an output stream as varints, strings and raw bytes.
 */
public class ProtoWriter {

  /**
   * Writes a single byte.
   */  
  private static void writeByte(OutputStream os, int value) throws IOException {
    os.write(value);
  }
  /**         Writes a boolean as a single byte 0/1.
   */
  public static void writeBool(OutputStream os, boolean value) throws IOException {
    if (value) writeByte(os, 1);
      else writeByte(os, 0);
  }
  /** Writes a non-negative int as a varint, most significant group first.
	 * @return the number of bytes written
	 */
	public static int writeUInt32(OutputStream os, int value) throws IOException {
		if( value < 0 ) throw new IllegalArgumentException(
			"encode: negative uint32");
		int width;
		// Find the output width
		if(value <= 0x7f) width = 1;
		else if(value <= 0x3fff) width = 2;
		else if(value <= 0x1fffff) width = 3;
		else if(value <= 0xfffffff) width = 4;
		else if(value <= Integer.MAX_VALUE) width = 5;
		else throw new IllegalArgumentException("encode: integer too big");

		// Work from most significant to least significant 
		int i, wb;
		for(i=1; i<=width; ++i){
			wb = (value >> (width-i) * 7) & 0x7f;   
			if(i < width) // also not the last byte, so set bit 7
				wb = wb | 0x80;
			writeByte(os, wb);
		}
		return width;
	}
  public static int writeSInt32(OutputStream os, int value) throws IOException {
    int width = 0;  // the number of bytes used to write the value
    if((-0x40 <= value) && (value <= 0x3f)) width = 1;
    else if((-0x2000 <= value) && (value <= 0x1fff)) width = 2;
    else if((-0x100000 <= value) && (value <= 0x0fffff)) width = 3;
    else if((-0x8000000 <= value) && (value <= 0x07ffffff)) width = 4;
    else if((Integer.MIN_VALUE <= value) && (value <= Integer.MAX_VALUE)) width = 5;
    else throw new IllegalArgumentException("encode: integer too big");
    int i, wb;
    for (i = 1; i <= width; ++i) { 
      wb = (value >> (width-i) * 7) & 0x7f;
      if (i < width) wb = wb | 0x80;
      writeByte(os, wb);
    }
    return width;
  } 

    /**
     * Writes variable-length ("varint") signed long to the stream.
     *
     * @param value  the value to send
     * @return  the number of bytes written
     */
    public static int writeVarint64(OutputStream os, long value) throws IOException {
        int width = 0;  // the number of bytes in the msg
        if(-64L <= value && value <= 63L)     width = 1;
        else if(-0x2000L <= value && value <= 0x1fffL) width = 2;
        else if(-0x100000L <= value && value <= 0x0fffffL) width = 3;
        else if(-0x8000000L <= value && value <= 0x07ffffffL) width = 4;
        else if(-0x400000000L <= value && value <= 0x03ffffffffL) width = 5;
        else if(-0x20000000000L <= value && value <= 0x1ffffffffffL) width = 6;
        else if(-0x1000000000000L <= value && value <= 0x0ffffffffffffL) width = 7;
        else if(-0x80000000000000L <= value && value <= 0x07fffffffffffffL) width = 8;
        else if(-0x4000000000000000L <= value && value <= 0x03fffffffffffffffL) width = 9;
        else if(Long.MIN_VALUE <= value && value <= Long.MAX_VALUE) width = 10;
        else throw new IllegalArgumentException("encode: integer too big");
        int i, wb;
        for (i = 1; i <= width; ++i) { 
          wb = (int) (value >> (width-i)*7) & 0x7f;
          if (i < width) wb = wb | 0x80;
          writeByte(os, wb);
        }
        return width;
    }
  
  /** Writes a long as a varint, see writeVarint64.
  */
  public static long writeUInt64(OutputStream os, long value)
  throws IOException {
	  return writeVarint64(os, value);
  }

  public static void writeRawBytes(OutputStream os, byte[] bytes)
  throws IOException {
    if (bytes == null) return;
    for (int i = 0; i < bytes.length; i++) writeByte(os, bytes[i]);
  }
  public static void writeRawBytesRange(OutputStream os, byte[] bytes, int offset, int length)
  throws IOException {
    for (int i = offset; i < offset + length; i++) writeByte(os, bytes[i]);
  }
  
  /** For sending text; UTF-8 like encoding terminated by a zero byte */
    public static void writeString(OutputStream os, String value)
    throws IOException {
      if (value == null) {
        writeByte(os, 0);
        return;
      }
      char c;  // the character to be written
      for (int i = 0; i < value.length(); ++i){
        c = value.charAt(i);
        if (c <= 0x007f) {
          writeByte(os, c);
        }
        else if (c <= 0x07ff) {
          writeByte(os, 0xc0 | (c >> 6));
          writeByte(os, 0x80 | (c & 0x3f));
        }
        else {
          writeByte(os, 0xe0 | (c >> 12));
          writeByte(os, 0x80 | ((c >> 6) & 0x3f));
          writeByte(os, 0x80 | (c & 0x3f));
        }
      }
      writeByte(os, 0);
    }
    /**
     * Writes a descriptor block.
     *
     * @return the value returned by the block's writeTo
     */
  public static int writeMessage(OutputStream os, DescriptorBlock value) 
  throws IOException {
	  if (value==null) 
	    throw new IllegalArgumentException("supplied DescriptorBlock cant be null"); 
	  return value.writeTo(os);
  }
  
  /** Writes the number of blocks followed by each block; null writes a count of 0. */
  public static void writeMessages(OutputStream os, DescriptorBlock[] value)
  throws IOException {
	if (value==null) {
	  ProtoWriter.writeUInt32(os, 0);
	  return;
	} else ProtoWriter.writeUInt32(os, value.length);
    for (int i = 0; i < value.length; i++) {
      ProtoWriter.writeMessage(os, value[i]);
    }
  }
  // Writes the value scaled by 1e6 as signed varint
  public static void writeScaledDouble(OutputStream os, double value) throws IOException {
	writeSInt32(os, (int) (value*1E6));
  } 
}
