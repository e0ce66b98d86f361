package com.elvirix.obfuscated;

/**
 * Checked exception carrying only a message; no cause is attached.
 */
public class DecodeException extends Exception {
  private static final long serialVersionUID = 795967591088069862L;

  /**
   * creates a DecodeException with a given msg
   * 
   * @param msg
   *            message describing the exception
   */
  public DecodeException(String msg) {
    super(msg);
  }
}
