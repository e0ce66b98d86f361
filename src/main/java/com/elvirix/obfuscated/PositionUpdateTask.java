/*
 * Task that sends a random position update; nextTime picks a random moment between now and 5
 * minutes (300000 ms) ahead.
 */
package com.elvirix.obfuscated;

import java.util.Timer;

class PositionUpdateTask extends ClientStateTask {

	final AwesomeVoipClient client;

	PositionUpdateTask(AwesomeVoipClient client, String name, Timer timer, AwesomeVoipClient connection, ClientState stateFinished) {
		super(name, timer, connection, stateFinished);
		this.client = client;
	}

	@Override
	public ClientState nextState() {
		return client.sendPositionUpdate();
	}

	@Override
	public long nextTime() {
		return System.currentTimeMillis() + 0 + ((long)(5 * 60000 * Math.random()));
	}

}
