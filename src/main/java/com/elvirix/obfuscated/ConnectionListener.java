package com.elvirix.obfuscated;

public interface ConnectionListener {

	void onConnectionReady(VoipClient2 client);
}
