/*
 * Checked exception with no message or fields; only its type carries meaning.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

public class ConcurrentAccessException extends Exception {
	private static final long serialVersionUID = 4425243588737611683L;
}
