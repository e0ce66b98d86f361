/*
 * Logs the PTT connector's connection lifecycle to standard output. On disconnect it also wakes
 * the thread waiting on PTTJ2SEExample1.MUTEX, so the example's main method goes on to stop the
 * client and exit.
 */
import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

final class LoggingConnectorListener extends PTTConnectorListener {
    @Override
    public void onPTTConnectStarted(final PTTConnectData pttConnectData, final PTTLoginData pttLoginData, final boolean isReconnect) {
        System.out.println("Starting connection attempt");
    }

    @Override
    public void onPTTConnected(final PTTClientSocket pttClientSocket, final ClientDescriptor clientDescriptor) {
        System.out.println("API Connected to server");
    }

    @Override
    public void onPTTDisconnected(final boolean wasConnected, final int reason, final String message, final int otherClientId) {
        System.out.println("onPTTDisconnected: " + reason + " - " + message);
        // notify may only be called while holding the monitor of MUTEX, and main waits on that
        // same object.
        synchronized (PTTJ2SEExample1.MUTEX) {
            PTTJ2SEExample1.MUTEX.notify();
        }
    }
}
