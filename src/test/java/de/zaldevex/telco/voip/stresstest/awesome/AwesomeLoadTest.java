package de.zaldevex.telco.voip.stresstest.awesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pttserver.Await.await;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import com.elvirix.obfuscated.StressAdminClient;
import com.elvirix.obfuscated.StressTestRunner;
import com.elvirix.obfuscated.AwesomeVoipClient;

import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;
import pttserver.PTTServer;

/**
 * The parts of AwesomeTest (whose main waits for Enter and exits the JVM): the admin creates a
 * group and two users, the runner's blocking raw client logs in, switches group, sends a position
 * and calls from a WAV file; the other user, logged in through the library, hears the call; the
 * admin cleans up. The runner draws its tasks minutes apart, so the test fires them itself.
 */
public class AwesomeLoadTest {

    private PTTServer server;
    private StressTestRunner runner;
    private InMemoryClient listener;

    @After
    public void stop() throws Exception {
        if (runner != null) {
            runner.shutdown();
        }
        if (listener != null) {
            listener.stopClient();
        }
        server.stop();
    }

    @Test
    public void rawClientLogsInSwitchesCallsAndIsCleanedUp() throws Exception {
        server = new PTTServer(new File(PTTServer.DEFAULT_DATA), 0);
        Properties props = new Properties();
        props.load(new FileInputStream("conf/awesometest.properties"));
        props.setProperty("port", "" + server.start());
        props.setProperty("users", "2");
        AwesomeTest.waveFiles = new File[] { new File("conf/wave/voice2.wav") };

        StressAdminClient admin = new StressAdminClient("admin", props, AwesomeTest.prefix);
        admin.connectAdmin(10000);
        Vector<Integer> groups = admin.createTempGroups(1);
        Vector<UserTO> users = admin.createTempUsers(groups);
        admin.stop();
        assertEquals(1, groups.size());
        assertEquals(2, users.size());

        final int[] voice = new int[1];
        listener = new InMemoryClient();
        listener.addConnectorListener(new PTTConnectorListener() {
            @Override
            public void onPTTPacketReceived(PTTPacket packet) {
                if (packet instanceof PTTVoiceData) {
                    voice[0]++;
                }
            }
        });
        listener.startClient();
        listener.setAccount(new PTTConnectData("localhost", server.getPort(), false),
                new PTTLoginData("public", users.get(1).getUsername(), ""));
        assertTrue(listener.waitUntilConnected(10000));

        runner = new StressTestRunner(new Vector<UserTO>(users.subList(0, 1)), groups, props);
        Field f = StressTestRunner.class.getDeclaredField("connections");
        f.setAccessible(true);
        await("the runner's client", () -> f.get(runner) != null && ((AwesomeVoipClient[]) f.get(runner))[0] != null && ((AwesomeVoipClient[]) f.get(runner))[0].loggedIn.tasks.size() == 3);
        final AwesomeVoipClient c = ((AwesomeVoipClient[]) f.get(runner))[0];

        c.disconnected.tasks.get(0).fire();
        await("the raw login", () -> c.isCurrentState(c.loggedIn));
        assertEquals(users.get(0).getUserId(), c.userId);
        for (int i = 0; i < 3; i++) {
            // group switch, position update, start call
            c.loggedIn.tasks.get(i).fire();
            await("the answer to " + c.loggedIn.tasks.get(i), () -> c.isCurrentState(c.loggedIn));
        }
        await("the call at the other user", () -> voice[0] >= 15);

        admin = new StressAdminClient("admin", props, AwesomeTest.prefix);
        admin.connectAdmin(10000);
        admin.cleanup();
        for (UserTO u : admin.getUserEditor().getAllUsers()) {
            assertTrue(u.getUsername(), !u.getUsername().startsWith(AwesomeTest.prefix));
        }
        admin.stop();
    }
}
