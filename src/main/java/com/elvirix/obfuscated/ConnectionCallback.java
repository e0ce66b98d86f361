package com.elvirix.obfuscated;

/**
 * Called with the connection that has closed.
 */
public interface ConnectionCallback {
	public void onClosed(VoipClient connection);
}
