package com.elvirix.obfuscated;

class StartCallAction extends Action {

	final VoipClient c;

	StartCallAction(VoipClient c, String name, java.util.Timer timer, VoipClient client, State nextState) {
		super(name, timer, client, nextState);
		this.c = c;
	}

	@Override
	public State buildRequest() {
		return c.sendStartCall();
	}

	@Override
	public long getDelay() {
		// An absolute time: now plus a random 0 to 5 minutes.
		return System.currentTimeMillis() + 0 + (long) (Math.random() * 5 * 60000);
	}

}
