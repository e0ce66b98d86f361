package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.cli.PTTCli;

/**
 * Prints incoming calls and sessions, with the session id that /ptt session takes.
 */
public class CallPrinter implements CallControllerListener {
	final PTTCli cli;

	public CallPrinter(PTTCli cli){
		this.cli = cli;
	}

	@Override
	public void onSessionRequest(SessionController session) {
		cli.io.println("Session " + session.getSessionId() + " requested by: " + session.getOriginator().getAlias());
	}

	@Override
	public void onSessionAccepted(SessionController session) {
		cli.io.println("Session " + session.getSessionId() + " accepted");
	}

	@Override
	public void onPlaybackStarted(IncomingCallData call) {
		cli.io.println("Incoming call from: " + call.getOriginator().alias);
	}

	@Override
	public void onPlaybackCompleted(IncomingCallData call) {
		cli.io.println("Call ended: " + call.getOriginator().alias);
	}
}
