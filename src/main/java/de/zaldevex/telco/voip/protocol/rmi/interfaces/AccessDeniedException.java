/*
 * Checked exception with no message or fields; callers tell it apart by its type alone.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

public class AccessDeniedException extends Exception {
	private static final long serialVersionUID = 7676282405281539006L;
}
