package com.elvirix.obfuscated;

class GroupSwitchAction extends Action {

	final VoipClient c;

	GroupSwitchAction(VoipClient c, String name, java.util.Timer timer, VoipClient client, State nextState) {
		super(name, timer, client, nextState);
		this.c = c;
	}

	@Override
	public State buildRequest() {
		return c.sendGroupSwitch();
	}

	@Override
	public long getDelay() {
		// An absolute time: now plus a random 0 to 5 minutes.
		return System.currentTimeMillis() + (long) (Math.random() * 5 * 60000);
	}

}
