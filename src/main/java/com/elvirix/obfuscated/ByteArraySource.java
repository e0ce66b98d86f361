package com.elvirix.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Wraps a string of bytes */
public class ByteArraySource extends SliceableInputStream{

  /** The data */
  private byte[] data;

  /** Current position that should be sliced */
  private int pos;

  /**
   * Wraps the bytedata in a sliceable inputstream
   * @param data The bytes to wrap
   */
  public ByteArraySource(byte[] data){
    this.data = data;
    pos = 0;
  }

  /**
   * Slices bytes at $pos in $size
   * @param size The size of the packet
   * @return The stream of bytes
   */
  public InputStream slice(int size){
    // The slice shares the array from pos, and pos moves past it, so later reads continue after
    // the slice.
    int start = pos ;
    if (size == -1){
    // Size = -1 means that the message extends to end-of-stream
      pos = data.length;
    }
    else{
      pos += size;
      // A size beyond the remaining data is clamped. Example: 10 bytes, pos 8, slice(5) gives 2
      // bytes and leaves pos at 10.
      if (pos > data.length) pos = data.length;
    }
    return new ByteArrayInputStream(data, start, pos-start);
  }

  /**
   * Reads the next byte, emulates the behaviour of <i>InputStream</i>
   * @return The byte, or <b>-1</b> to simulate end-of-stream
   */
  public int read() throws IOException{
    if (pos >= data.length ) return -1;
    // Masked to 0..255 so a 0xFF byte is not mistaken for -1, end of stream.
    return ( 0xff & data[pos++]);
  }
}
