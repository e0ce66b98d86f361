package de.zaldevex.telco.voip.protocol.rmi;

import java.io.IOException;

/**
 * A remote call, or the sending of a packet, that failed: not connected, disconnected, an I/O
 * error, or a result other than success.
 */
public class PTTRemoteException extends IOException {
	private static final long serialVersionUID = 1L;

	public PTTRemoteException(String message) {
		super(message);
	}

	public PTTRemoteException(String message, Throwable cause) {
		super(message, cause);
	}
}
