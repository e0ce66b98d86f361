package com.elvirix.obfuscated;

import java.io.InputStream;

/** The inputstream offers the functionality to be sliced */
public abstract class SliceableInputStream extends InputStream{

  /** Slices the stream $sizebytes bytes at the current position */
  public abstract InputStream slice(int sizebytes);
}
