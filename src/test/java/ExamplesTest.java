import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pttserver.Await.await;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.j2seapi.audio.WAVAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;
import pttserver.PTTServer;

/**
 * The two examples, each run as a program of its own (they end their JVM), against the stand-in
 * server started here, with a second client of the same group.
 */
public class ExamplesTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private PTTServer server;
    private J2SEClient other;
    private Process example;
    private final int[] voice = new int[1];

    @Before
    public void startServer() throws Exception {
        server = new PTTServer(new File(PTTServer.DEFAULT_DATA), 0);
        server.start();
    }

    @After
    public void stop() throws Exception {
        if (example != null) {
            example.destroyForcibly();
        }
        if (other != null) {
            other.stopClient();
        }
        server.stop();
    }

    /**
     * The second client, which counts the voice packets that reach it. Unless given another audio
     * factory, it plays calls on the stand-in sound card.
     */
    private void loginOther(String customer, String user, String password, WAVAudioFactory wav) throws Exception {
        other = new InMemoryClient();
        if (wav != null) {
            other.setAudioFactory(wav, true);
        }
        other.addConnectorListener(new PTTConnectorListener() {
            @Override
            public void onPTTPacketReceived(PTTPacket packet) {
                if (packet instanceof PTTVoiceData) {
                    voice[0]++;
                }
            }
        });
        other.startClient();
        other.setAccount(new PTTConnectData("localhost", server.getPort(), false), new PTTLoginData(customer, user, password));
        assertTrue(other.waitUntilConnected(10000));
    }

    private File startExample(String mainClass, String... properties) throws Exception {
        File out = dir.newFile();
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dptt.host=localhost", "-Dptt.port=" + server.getPort()));
        command.addAll(Arrays.asList(properties));
        command.add(mainClass);
        example = new ProcessBuilder(command).directory(dir.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
        return out;
    }

    @Test
    public void example1PlaysAnIncomingCallAndEnds() throws Exception {
        WAVAudioFactory wav = new WAVAudioFactory();
        loginOther("public", "test2", "test2", wav);
        File out = startExample("PTTJ2SEExample1");
        await("the example's user in the group", 20000, () -> {
            for (ClientData cd : other.getClientListController().getAllClients(other.getGroupId(), false)) {
                if (cd.getUserId() == 1) {
                    return true;
                }
            }
            return false;
        });
        wav.setSourceFile("conf/wave/voice2.wav");
        assertTrue(other.getCallController().startGroupCall());
        wav.waitForEndOfFile();
        other.getCallController().stopCall();

        assertTrue(example.waitFor(20, TimeUnit.SECONDS));
        String printed = new String(Files.readAllBytes(out.toPath()));
        assertTrue(printed, printed.contains("Finishing on playback completed"));
        assertEquals(0, example.exitValue());
    }

    @Test
    public void testWAVAudioFactoryCallsTheGroupFromTheFile() throws Exception {
        loginOther("ExampleOrg", "test2", "ptt", null);
        File out = startExample("TestWAVAudioFactory", "-Dptt.wav=" + new File("conf/wave/voice1.wav").getAbsolutePath());
        assertTrue(example.waitFor(30, TimeUnit.SECONDS));
        String printed = new String(Files.readAllBytes(out.toPath()));
        assertTrue(printed, printed.contains("Finished."));
        // two seconds of voice are 20 packets of five 20 ms frames
        await("the voice at the other client", 20000, () -> voice[0] >= 18);
    }
}
