package de.zaldevex.telco.voip.api.calls;

/**
 * onSessionCompleted fires at most once per session. onMembersChanged runs on the timer
 * thread, at most once per 250 ms.
 */
public interface SessionControllerListener {
	public void onSessionCompleted();
	public void onMembersChanged();
}
