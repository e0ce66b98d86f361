/*
 * Listener for session request and acceptance with a SessionController, and for playback start and
 * completion with IncomingCallData.
 */
package de.zaldevex.telco.voip.api.calls;

public interface CallControllerListener {
	void onSessionRequest (SessionController sessionController);
	void onSessionAccepted(SessionController sessionController);
	void onPlaybackStarted(IncomingCallData incomingCallData);
	void onPlaybackCompleted(IncomingCallData incomingCallData);
}
