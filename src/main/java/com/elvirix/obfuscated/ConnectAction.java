package com.elvirix.obfuscated;

class ConnectAction extends Action {

	final VoipClient c;

	ConnectAction(VoipClient c, String name, java.util.Timer timer, VoipClient client, State nextState) {
		super(name, timer, client, nextState);
		this.c = c;
	}

	@Override
	public State buildRequest() {
		return c.connect();
	}

	@Override
	public long getDelay() {
		// An absolute time: now plus a random 0 to 4 minutes.
		return System.currentTimeMillis() + (long) (Math.random() * 4 * 60000);
	}

}
