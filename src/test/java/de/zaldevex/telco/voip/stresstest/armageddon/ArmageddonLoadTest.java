package de.zaldevex.telco.voip.stresstest.armageddon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pttserver.Await.await;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;

import com.elvirix.obfuscated.AdminClient;
import com.elvirix.obfuscated.ClientDispatcher;
import com.elvirix.obfuscated.VoipClient;

import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.audio.J2SESpeexEncoder;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;
import pttserver.PTTServer;

/**
 * The parts of the armageddon Test (whose main waits for Enter and exits the JVM): the admin
 * creates a group and two users, the dispatcher's raw NIO client logs in, switches group, sends a
 * position and calls; the other user, logged in through the library, hears the call; the admin
 * cleans up. The dispatcher draws its actions minutes apart, so the test fires them itself.
 */
public class ArmageddonLoadTest {

    private PTTServer server;
    private ClientDispatcher dispatcher;
    private InMemoryClient listener;

    @After
    public void stop() throws Exception {
        if (dispatcher != null) {
            dispatcher.shutdown();
        }
        if (listener != null) {
            listener.stopClient();
        }
        server.stop();
    }

    @org.junit.Test
    public void rawClientLogsInSwitchesCallsAndIsCleanedUp() throws Exception {
        server = new PTTServer(new File(PTTServer.DEFAULT_DATA), 0);
        Properties props = new Properties();
        props.load(new FileInputStream("conf/armageddontest.properties"));
        props.setProperty("port", "" + server.start());
        props.setProperty("users", "2");

        AdminClient admin = new AdminClient("admin", props, Test.prefix);
        admin.connectAdmin(10000);
        Vector<Integer> groups = admin.createTemporaryGroups(1);
        Vector<UserTO> users = admin.createTemporaryUsers(groups);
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

        Vector<byte[]> packets = new Vector<byte[]>();
        J2SESpeexEncoder encoder = new J2SESpeexEncoder(new FileInputStream("conf/wave/voice2.wav"));
        for (byte[] b; (b = encoder.getNextPacket()) != null;) {
            packets.add(b);
        }
        Vector<Vector<byte[]>> voiceData = new Vector<Vector<byte[]>>();
        voiceData.add(packets);
        Vector<UserTO> one = new Vector<UserTO>(users.subList(0, 1));
        dispatcher = new ClientDispatcher(one, groups, props, voiceData);

        Field f = ClientDispatcher.class.getDeclaredField("clients");
        f.setAccessible(true);
        await("the dispatcher's client", () -> f.get(dispatcher) != null && ((VoipClient[]) f.get(dispatcher))[0] != null && ((VoipClient[]) f.get(dispatcher))[0].loggedInState.transitions.size() == 3);
        final VoipClient c = ((VoipClient[]) f.get(dispatcher))[0];

        c.disconnectedState.transitions.get(0).execute();
        await("the raw login", () -> c.isInState(c.loggedInState));
        assertEquals(users.get(0).getUserId(), c.userId);
        for (int i = 0; i < 3; i++) {
            // group switch, position update, start call
            c.loggedInState.transitions.get(i).execute();
            await("the answer to " + c.loggedInState.transitions.get(i), () -> c.isInState(c.loggedInState));
        }
        await("the call at the other user", () -> voice[0] >= packets.size());

        admin = new AdminClient("admin", props, Test.prefix);
        admin.connectAdmin(10000);
        admin.cleanup();
        for (UserTO u : admin.getUserEditor().getAllUsers()) {
            assertTrue(u.getUsername(), !u.getUsername().startsWith(Test.prefix));
        }
        admin.stop();
    }
}
