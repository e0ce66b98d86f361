package pttserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pttserver.Await.await;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.elvirix.obfuscated.ByteArraySource;

import de.zaldevex.telco.voip.api.NullAudioFactory;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.groups.SwitchGroupCallback;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.j2seapi.audio.WAVAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;

/** The jobs of the library against the stand-in server, started in-process on a free port. */
public class PTTServerTest {

    private PTTServer server;
    private final List<J2SEClient> clients = new ArrayList<J2SEClient>();

    @Before
    public void startServer() throws Exception {
        server = new PTTServer(new File(PTTServer.DEFAULT_DATA), 0);
        server.start();
    }

    @After
    public void stop() throws Exception {
        for (J2SEClient c : clients) {
            c.stopClient();
        }
        server.stop();
    }

    /** A client that takes its voice from a WAV file and plays nothing. */
    private J2SEClient login(String user, String password, PTTConnectorListener listener) throws Exception {
        InMemoryClient c = new InMemoryClient();
        clients.add(c);
        c.setAudioFactory(new WAVAudioFactory(), true);
        if (listener != null) {
            c.addConnectorListener(listener);
        }
        c.startClient();
        c.setAccount(new PTTConnectData("localhost", server.getPort(), false), new PTTLoginData("public", user, password));
        return c;
    }

    @Test
    public void logsInAndRefusesAWrongPassword() throws Exception {
        final J2SEClient a = login("test", "test", null);
        assertTrue(a.waitUntilConnected(10000));
        assertEquals(1, a.getUserId());
        await("the current group", () -> a.getGroupListController().getActiveGroup() != null);
        assertEquals("Lobby", a.getGroupListController().getActiveGroup().getGroupName());

        final int[] reason = { -1 };
        J2SEClient b = login("test2", "wrong", new PTTConnectorListener() {
            @Override
            public void onPTTDisconnected(boolean wasConnected, int errorCode, String message, int otherClientId) {
                reason[0] = errorCode;
            }
        });
        await("the refusal", () -> reason[0] != -1);
        assertEquals(4, reason[0]);
        assertTrue(!b.isConnected());
    }

    @Test
    public void loginResponseReadsBackEveryFieldItWrites() throws Exception {
        PTTLoginResponse sent = new PTTLoginResponse(PTTLoginResponse.RESULT_TRY_LATER);
        sent.setLoggedInClientId(7);
        sent.setLastPositionUpdateDate(1700000000000L);
        PTTLoginResponse read = new PTTLoginResponse();
        read.setPayload(new ByteArraySource(sent.getPayloadBytes()));
        assertEquals(7, read.getLoggedInClientId());
        assertEquals(1700000000000L, read.getLastPositionUpdateDate());
    }

    @Test
    public void reconnectsWhenTheServerComesBack() throws Exception {
        final J2SEClient a = login("test", "test", null);
        assertTrue(a.waitUntilConnected(10000));
        int port = server.getPort();
        server.stop();
        await("the lost connection", () -> !a.isConnected());
        server = new PTTServer(new File(PTTServer.DEFAULT_DATA), port);
        server.start();
        await("the new login", () -> a.isConnected() && a.getUserId() == 1);
    }

    @Test
    public void switchesGroupAndIsSeenThere() throws Exception {
        final J2SEClient a = login("test", "test", null);
        final J2SEClient b = login("test2", "test2", null);
        assertTrue(a.waitUntilConnected(10000) && b.waitUntilConnected(10000));
        final boolean[] ok = new boolean[2];
        a.getGroupListController().switchGroup(4, new SwitchGroupCallback() {
            public void onGroupSwitchResponse(boolean success) {
                ok[0] = true;
                ok[1] = success;
            }

            public void onRequestFailed(int id, int code, String message) {
                ok[0] = true;
            }
        });
        await("the switch", () -> ok[0]);
        assertTrue(ok[1]);
        await("the new current group", () -> a.getGroupId() == 4);
        assertEquals("Talk", a.getGroupListController().getActiveGroup().getGroupName());

        b.getGroupListController().switchGroup(4, null);
        await("test in b's list of group Talk", () -> {
            for (ClientData cd : b.getClientListController().getAllClients(4, false)) {
                if (cd.getUserId() == a.getUserId()) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void groupCallIsHeardByAnotherMember() throws Exception {
        final int[] voice = new int[1];
        J2SEClient a = login("test", "test", null);
        final J2SEClient b = login("test2", "test2", new PTTConnectorListener() {
            @Override
            public void onPTTPacketReceived(PTTPacket packet) {
                if (packet instanceof PTTVoiceData) {
                    voice[0]++;
                }
            }
        });
        // the WAV factory's player reads nothing, so the listener decodes into the null factory
        b.setAudioFactory(new NullAudioFactory(), true);
        assertTrue(a.waitUntilConnected(10000) && b.waitUntilConnected(10000));
        await("both in Lobby", () -> b.getGroupListController().getActiveGroup() != null);
        ((WAVAudioFactory) a.getAudioFactory()).setSourceFile("conf/wave/voice1.wav");
        assertTrue(a.getCallController().startGroupCall());
        ((WAVAudioFactory) a.getAudioFactory()).waitForEndOfFile();
        a.getCallController().stopCall();
        await("the voice at b", () -> voice[0] > 10);
        IncomingCallData call = b.getCallController().getDirectCallHistory().getCall(0);
        assertNotNull(call);
        assertEquals(a.getUserId(), call.getOriginator().userId);
    }

    @Test
    public void messageIsDelivered() throws Exception {
        final List<GenericMessage> arrived = new ArrayList<GenericMessage>();
        J2SEClient a = login("test", "test", null);
        J2SEClient b = login("test2", "test2", null);
        b.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE).addListener(new GenericMessageListener() {
            public void onMessageArrived(GenericMessage m) {
                arrived.add(m);
            }

            public void onMessageCreatedOrChanged(GenericMessage m, boolean isLocal) {
            }

            public void onMessageDeleted(GenericMessage m, boolean isLocal) {
            }

            public void onControllerLoadOrReset() {
            }
        });
        assertTrue(a.waitUntilConnected(10000) && b.waitUntilConnected(10000));
        GenericMessage m = a.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE).newMessage(1);
        m.getAttributes().setRecipients("test2");
        m.addPart(1).setText("hello");
        a.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE).submitMessage(m);
        await("the message at b", () -> !arrived.isEmpty());
        assertEquals("hello", arrived.get(0).getPart(1).getText());
        assertEquals(a.getUserId(), arrived.get(0).getSenderId());
    }
}
