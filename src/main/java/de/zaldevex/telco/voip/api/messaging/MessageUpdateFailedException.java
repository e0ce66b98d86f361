/*
 * Checked exception that carries a failure reason, read back through getReason.
 */
package de.zaldevex.telco.voip.api.messaging;

public class MessageUpdateFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageUpdateFailedException(String reason) {
		super(reason);
	}

	public String getReason() {
		return getMessage();
	}
}
