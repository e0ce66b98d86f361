package com.elvirix.obfuscated;

/**
 * Adds no members and marks a mutable position by type only.
 */
public interface MutablePosition extends Position {
}
