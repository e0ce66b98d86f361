package com.elvirix.obfuscated;

/**
 * Thrown when encountering bad framing. */
public class FramingException extends Exception{

    private static final long serialVersionUID = 1L;
    
    /**
     * Carries only a message; no cause is attached.
     */
    public FramingException(String string) {
        super( string);
    }
}
