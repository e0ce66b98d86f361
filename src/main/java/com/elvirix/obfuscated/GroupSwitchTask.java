/*
 * Task that sends a group switch request; nextTime picks a random moment between now and 5 minutes
 * (300000 ms) ahead.
 */
package com.elvirix.obfuscated;

import java.util.Timer;

class GroupSwitchTask extends ClientStateTask {

	final AwesomeVoipClient client;

	GroupSwitchTask(AwesomeVoipClient client, String name, Timer timer, AwesomeVoipClient connection, ClientState stateFinished) {
		super(name, timer, connection, stateFinished);
		this.client = client;
	}

	@Override
	public ClientState nextState() {
		return client.sendGroupSwitch();
	}

	@Override
	public long nextTime() {
		return System.currentTimeMillis() + ((long)(5 * 60000 * Math.random()));
	}

}
