package com.elvirix.obfuscated;

/**
 * Plain x/y pair that already has setters, so every Position is writable.
 */
public interface Position {
  double getX ();
  double getY ();

  void setX (double x);
  void setY (double y);
}
