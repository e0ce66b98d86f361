/*
 * Callback through which a client hands itself over for processing.
 */
package com.elvirix.obfuscated;

public interface ConnectionListener {

	void onConnectionReady(AwesomeVoipClient client);
}
