/*
 * Checked exception with no message or fields; only its type carries meaning.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

public class ForeignKeyViolationException extends Exception {
	private static final long serialVersionUID = 8830395743499670738L;
}
