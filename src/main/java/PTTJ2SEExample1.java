/*
 * Runs a connect-and-wait example. It builds an unbranded client, registers the connection and
 * playback listeners, starts the client, sets the account from the ptt.host and ptt.port
 * properties, and starts a worker thread. It then blocks on MUTEX until a listener notifies it,
 * and finally stops the client and exits.
 */
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;

import java.io.IOException;

public class PTTJ2SEExample1 {
    /**
     * Shared monitor; main waits on it, and both listeners notify it to end the example.
     */
    public static String MUTEX = "mutex";

    public static void main(String[] args) {
        J2SEClient client = new NoBrandJ2SEClient();
        client.addConnectorListener(new LoggingConnectorListener());

        // Add a listener which is called when the playback is complete
        client.getCallController().addListener(new PlaybackCompletedListener());

        // Start the client
        client.startClient();
        try {
            client.setAccount(new PTTConnectData(System.getProperty("ptt.host", "ptt-server.example"), Integer.getInteger("ptt.port", 4374), false),
                    new PTTLoginData("public", "test", "test"));
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        new ExampleWorkerThread().start();

        System.out.println("Press any key to abort example or wait for a call");
        // Wait until a listener signals the end of the example
        synchronized (MUTEX) {
            try {
                MUTEX.wait();
            } catch (InterruptedException e) {
            }
        }
        client.stopClient();
        System.exit(0);
    }
}
