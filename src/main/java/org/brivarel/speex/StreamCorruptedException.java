package org.brivarel.speex;

/**
 * Thrown when a Speex packet cannot be decoded.
 */
public class StreamCorruptedException extends java.io.StreamCorruptedException {

    private static final long serialVersionUID = 1L;

    public StreamCorruptedException(String message) {
        super(message);
    }
}
