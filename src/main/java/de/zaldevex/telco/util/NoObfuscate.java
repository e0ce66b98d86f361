package de.zaldevex.telco.util;

/**
 * Interface that indicates that the obfuscator shall not obfuscate classes that implement this interface.
 * 
 */
public interface NoObfuscate {

}
