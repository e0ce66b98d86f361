package com.elvirix.obfuscated;

import de.zaldevex.telco.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** write a structured data to an outputstream */
public abstract class DescriptorBlock
{
  /** Writes the data to the outputstream */
  public abstract void writeData(OutputStream out) throws IOException;

  /** Reads the data from the inputstream */
  public abstract void  readData(InputStream in) throws IOException;

  /**
   * The body is serialized into memory first because its length prefix must come before it. The
   * return value is the body size, without the prefix bytes.
   */
  public int writeTo(OutputStream out) throws IOException{
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    writeData(baos);
    ProtoWriter.writeUInt32(out, baos.size());
    out.write(baos.toByteArray());
    return baos.size();
  }
  
  public void readFrom(InputStream in) throws IOException{
    int gotsize = WireFormat.readVarInt(in);
    if (gotsize < 0) throw new IOException("wrong descriptor");
    // The initial allocation is capped at 8192, so a large declared size does not allocate up
    // front; the buffer grows only as bytes arrive.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(gotsize, 8192));
    byte[] chunk = new byte[Math.min(gotsize, 8192)];
    int remaining = gotsize;
    while (remaining > 0) {
      int n = Math.min(chunk.length, remaining);
      int got = IOUtils.readFully(in, chunk, 0, n);
      // A short read means the stream ended inside the block.
      if(got != n ) throw new IOException("wrong descriptor");
      baos.write(chunk, 0, got);
      remaining -= got;
    }
    // readData sees only this block's bytes and cannot read past its end.
    readData(new ByteArrayInputStream(baos.toByteArray()));
  }
}
