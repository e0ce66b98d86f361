package com.elvirix.obfuscated;

import java.util.TimerTask;

/**
 * Timer task that fires its action on the timer's own thread.
 */
class ClientStateTimerTask extends TimerTask {

	final ClientStateTask action;

	ClientStateTimerTask(ClientStateTask action) {
		this.action = action;
	}

	@Override
	public void run() {
		action.fire();
	}
}
