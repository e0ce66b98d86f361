/*
 * Adds nothing to MutablePosition, so any PacketTarget is simply a MutablePosition.
 */
package com.elvirix.obfuscated;

public interface PacketTarget extends MutablePosition {
}
