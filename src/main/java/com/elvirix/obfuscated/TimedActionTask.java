package com.elvirix.obfuscated;

import java.util.TimerTask;

/**
 * Timer task that fires its action on the timer's own thread.
 */
class TimedActionTask extends TimerTask {

	final TimedAction2 action;

	TimedActionTask(TimedAction2 action) {
		this.action = action;
	}

	@Override
	public void run() {
		action.fire();
	}
}
