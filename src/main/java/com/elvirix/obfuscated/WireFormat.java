package com.elvirix.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class for reading encoded values from streams
 * 
 */
public class WireFormat {

  /**
   * Reads one Byte from given stream or throws an EOFException if there
   * is nore more data available
   * 
   * @param in
   *            The input stream
   * @return The next byte in the stream
   * @throws IOException
   *             on error
   */
  private static int readByte (InputStream in) throws IOException {
      int r = in.read();
      // End of stream inside a value becomes an EOFException, which readString treats as the end
      // of the string.
      if (r == -1) throw new EOFException("end of stream");
      return r;
  }

  /**
   * Reads an boolan from stream.
   * @param in
   *            The stream to read from
   * @return The value as boolean
   * @throws IOException
   *             on error
   */
  public static boolean readBoolean(InputStream in) throws IOException {
      // Only the byte value 1 is true; any other value, including 2, is false.
      return (readByte(in) == 1);
  }

  /**
   * Reads an vint from given bitstream
   * 
   * @param in
   *            The stream to read from
   * @return The value as <b>int</b>
   * @throws IOException
   *             on error
   */
  public static int readVarInt(InputStream in) throws IOException {
      // Starting at 128 forces the first read. Groups come most significant first, and a set high
      // bit means more follow. Example: 0x81 0x00 gives 128. More than five bytes keeps only the
      // low 32 bits.
      int b = 128;
      int result = 0;
      while ( ( ( b >> 7 ) & 0x1 ) == 1 ) {
          b = readByte(in);
          result = result << 7 | b & 0x7f;
      }
      return result;
  }

  /**
   * Reads an vsint from given bitstream
   * 
   * @param in
   *            The stream to read from
   * @return The value as <b>int</b>
   * @throws IOException
   *             on error
   */
  public static int readSignedInt(InputStream in) throws IOException {
      int b = readByte(in);
      // Bit 6 of the first byte is the sign; seeding with -1 sign-extends. Example: 0x3F gives 63,
      // 0x40 gives -64 and 0x7F gives -1.
      int result = ( ( ( b >> 6 ) & 0x1 ) == 1 ) ? -1 : 0;
      do {
          result = result << 7 | b & 0x7f;
          if ( ( ( b >> 7 ) & 0x1 ) == 1 )
                  b = readByte(in);
          else
              break;
      }while (true);
      return result;
  }

  /**
   * Reads an vsint64/vsint/vint64 from given bitstream
   * 
   * @param in
   *            The stream to read from
   * @return The value as <b>long</b>
   * @throws IOException
   *             on error
   */
  public static long readSignedLong( InputStream in ) throws IOException {
      // Same encoding as readSignedInt, in 64 bits.
      long b = readByte(in);
      long result = ( ( ( b >> 6 ) & 0x1 ) == 1 ) ? -1L : 0L;
      do {
          result = result << 7 | b & 0x7f;
          if ( ( ( b >> 7 ) & 0x1 ) == 1 )
                  b = readByte(in);
          else
              break;
      }while ( true );
      return result;
  }

  /**
   * Same as readSignedLong
   * 
   * @param in
   *            The stream to read from
   * @return The value as <b>long</b>
   * @throws IOException
   *             on error
   */
  public static long readLong(InputStream in) throws IOException {
      // Decodes signed, so a first byte with bit 6 set gives a negative value.
      return readSignedLong(in);
  }

  /**
   * Reads an PString from given bitstream
   * 
   * @param in
   *            The stream to read from
   * @return The decoded value as <b>String</b>
   * @throws IOException
   */
  public static String readString(InputStream in) throws IOException {
      StringBuffer ret = new StringBuffer();
      try{
          do {

              // A zero byte or end of stream ends the string. One- to three-byte UTF-8 style
              // sequences are decoded. Lead bytes 0x80 to 0xBF and 0xF0 and above add nothing.
              // Example: 0xC3 0xA9 gives U+00E9.
              int c = readByte(in);
              if (c == 0) break;
              if ((c & 0x80) == 0) {
                  ret.append((char)c);
              } else if ((c & 0x40) != 0) {
                  if ((c & 0x20) == 0) {
                      ret.append((char) (((c & 0x1F) << 6) | (readByte(in) & 0x3F)));
                  } else if ((c & 0x10) == 0) {
                      ret.append((char) (((c & 0xF) << 12) | ((readByte(in) & 0x3F) << 6) | (readByte(in) & 0x3F)));
                  }
              }
          }
          while (true);
      } catch (EOFException ex) {
      }
      return ret.toString();
  }

  /**
   * Reads n bytes from given stream.
   * 
   * @param in
   *          source to read from
   * @param size
   *          number of bytes to read
   * @return a byte array containing the read bytes
   * @throws IOException
   *             if the stream ends before size bytes were read
   */
  public static byte[] readBytes(InputStream in, int size) throws IOException {
      // A negative size throws NegativeArraySizeException. A stream that ends early throws, and
      // the bytes read so far are lost.
      byte[] ret = new byte[size];
      int c;
      for (int i = 0; i < size; i++) {
          c = in.read();
          if (c == -1) {
              throw new EOFException();
          }
          ret[i] = (byte) c;
      }
      return ret;
  }

  /**
   * Reads the remaining bytes from source
   * 
   * @param in the source
   * @return the array of remaining bytes
   * @throws IOException
   */
  public static byte[] readAll(InputStream in) throws IOException {
      int b;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      do {
        b = in.read();
        if (b == -1) break;
        bos.write(b);
      } while(true);
      return bos.toByteArray();
  }


  /**
   * Reads the contents of an IO descriptor block into the given block
   * 
   * @param in
   *            The input stream
   * @param db
   *            The block to fill
   * @return The DescriptorBlock filled from input
   * @throws IOException
   *             on error
   */
  public static DescriptorBlock readDescriptor(InputStream in,
          DescriptorBlock db) throws IOException {
      if(db == null)throw new IllegalArgumentException ("supplied DescriptorBlock cant be null");
      db.readFrom(in);
      return db;
  }

  /**
   * Reads a value in microseconds and returns it in seconds.
   * 
   * @param in
   *            The input stream
   * @return The float value as <b>double</b>
   * @throws IOException
   *             on error
   */
  public static double readSeconds(InputStream in) throws IOException {
      // Example: 1500000 microseconds gives 1.5. The value is decoded by readSignedInt, so it can
      // be negative.
      return ((double) readSignedInt(in)) / 1000000;
  }
}
