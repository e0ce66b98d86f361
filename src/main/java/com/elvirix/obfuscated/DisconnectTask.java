/*
 * Task that closes the client's connection; nextTime falls between 5 and 15 minutes ahead (300000
 * plus up to 600000 ms).
 */
package com.elvirix.obfuscated;

import java.util.Timer;

class DisconnectTask extends ClientStateTask {

	final AwesomeVoipClient client;

	DisconnectTask(AwesomeVoipClient client, String name, Timer timer, AwesomeVoipClient connection, ClientState stateFinished) {
		super(name, timer, connection, stateFinished);
		this.client = client;
	}

	@Override
	public ClientState nextState() {
		return client.disconnect();
	}

	@Override
	public long nextTime() {
		return System.currentTimeMillis() + 5 * 60000L + (long)(Math.random() * 10 * 60000);
	}

}
