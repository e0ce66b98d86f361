/*
 * Plays a WAV file into a group call. Root log4j output goes to standard output at DEBUG, and a
 * J2SEClient takes its audio from a WAVAudioFactory. After connecting with the account from
 * ptt.host and ptt.port, the program exits with status 1 if it is not connected in time or not in
 * a group. Otherwise it sets the source file, starts the group call, blocks until the file ends,
 * then stops the call and the client.
 */
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.j2seapi.audio.WAVAudioFactory;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class TestWAVAudioFactory {

    private static final Appender consoleAppender = new ConsoleAppender(new PatternLayout(), "System.out");

    public static void main(String[] args) throws Exception {
        Logger.getRootLogger().addAppender(consoleAppender);
        Logger.getRootLogger().setLevel(Level.DEBUG);
        J2SEClient client = new J2SEClient();
        WAVAudioFactory wavAudioFactory = new WAVAudioFactory();
        client.setAudioFactory(wavAudioFactory);
        client.startClient();

        PTTConnectData connectData = new PTTConnectData(System.getProperty("ptt.host", "ptt-server.example"), Integer.getInteger("ptt.port", 9305), false);
        PTTLoginData loginData = new PTTLoginData("ExampleOrg", "test", "ptt");
        client.setAccount(connectData, loginData);

        // Waits up to 10 * 1000L for the connection and returns false if it did not come up.
        boolean connected = client.waitUntilConnected(10 * 1000L);
        if (!connected) {
            System.out.println("Can't connect. Exit.");
            client.stopClient();
            System.exit(1);
        }

        // Gives the client a second after connecting before the current group is read.
        Thread.sleep(1000);

        if (client.getCurrentGroup() == null) {
            System.out.println("Not in group. Exit.");
            System.exit(1);
        }

        System.out.println("Current group: " + client.getCurrentGroup());
        // The file is chosen before the call starts, and the ptt.wav property overrides the
        // default path.
        wavAudioFactory.setSourceFile(System.getProperty("ptt.wav", "/projects/voip/test/resources/wave" + "/alk.mp3.wav"));
        client.startGroupCall();
        // Blocks here so the group call stays open for the whole file.
        wavAudioFactory.waitForEndOfFile();

        client.stopGroupCall();
        Thread.sleep(2000);
        client.stopClient();
        System.out.println("Finished.");
        // The client's timer threads outlive stopClient, so the JVM is ended here.
        System.exit(0);
    }

}
