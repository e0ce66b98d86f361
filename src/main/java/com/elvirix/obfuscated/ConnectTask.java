/*
 * Task that opens the client's socket; nextTime picks a random moment between now and 30 seconds
 * ahead.
 */
package com.elvirix.obfuscated;

import java.util.Timer;

class ConnectTask extends ClientStateTask {

	final AwesomeVoipClient client;
	
	ConnectTask(AwesomeVoipClient client, String name, Timer timer, AwesomeVoipClient connection, ClientState stateFinished) {
		super(name, timer, connection, stateFinished);
		this.client = client;
	}

	@Override
	public ClientState nextState() {
		return client.connect();
	}

	@Override
	public long nextTime() {
		return System.currentTimeMillis() + (long)(30000 * Math.random());
	}

}
