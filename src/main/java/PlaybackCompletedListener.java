/*
 * Call-controller listener that ignores session events and the start of playback. When playback of
 * an incoming call completes, it notifies PTTJ2SEExample1.MUTEX so the waiting main thread resumes
 * and shuts the example down.
 */
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;

final class PlaybackCompletedListener implements CallControllerListener {
    @Override
    public void onSessionRequest(final SessionController sessionController) {
    }

    @Override
    public void onSessionAccepted(final SessionController sessionController) {
    }

    @Override
    public void onPlaybackStarted(final IncomingCallData incomingCallData) {
    }

    @Override
    public void onPlaybackCompleted(final IncomingCallData incomingCallData) {
        System.out.println("Finishing on playback completed");
        // The monitor must be held for notify, and it is the same object main waits on.
        synchronized (PTTJ2SEExample1.MUTEX) {
            PTTJ2SEExample1.MUTEX.notify();
        }
    }
}
