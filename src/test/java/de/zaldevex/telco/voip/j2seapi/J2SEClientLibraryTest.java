package de.zaldevex.telco.voip.j2seapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pttserver.Await.await;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.zaldevex.telco.util.PipedInputStream;
import de.zaldevex.telco.util.PipedOutputStream;
import de.zaldevex.telco.util.geo.Tile;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.audio.AudioPlayer;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.IncomingCallHistory;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.groups.GroupListListener;
import de.zaldevex.telco.voip.api.map.MapView;
import de.zaldevex.telco.voip.api.map.MapViewBase;
import de.zaldevex.telco.voip.api.map.PTTMapSupplier;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.j2seapi.audio.J2SEAudioFactory;
import de.zaldevex.telco.voip.j2seapi.audio.WAVAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTAutoConfigResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.ObjectNotExistsException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.CallDataTO;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserSession;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.WaypointTO;
import pttserver.PTTServer;

/** The library calls that no desktop program makes, through J2SEClient against the stand-in server. */
public class J2SEClientLibraryTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private PTTServer server;
    private final List<J2SEClient> clients = new ArrayList<J2SEClient>();
    private final List<String> profiles = new ArrayList<String>();
    private final String userHome = System.getProperty("user.home");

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
        for (String p : profiles) {
            FileUtils.deleteDirectory(new File(J2SEClientProperties.getConfigDirectory(p)));
        }
        System.setProperty("user.home", userHome);
    }

    /** A client with its own profile (its settings and stores in .ptt&lt;profile&gt;), not started. */
    private J2SEClient client(String name) {
        String profile = "libcalls-test-" + name;
        if (!profiles.contains(profile)) {
            profiles.add(profile);
        }
        J2SEClient c = new J2SEClient(profile);
        clients.add(c);
        return c;
    }

    private J2SEClient login(String name, String user, String password) throws Exception {
        J2SEClient c = client(name);
        c.startClient();
        c.setAccount(connectData(), new PTTLoginData("public", user, password));
        assertTrue(user + " logs in", c.waitUntilConnected(10000));
        return c;
    }

    private PTTConnectData connectData() {
        return new PTTConnectData("localhost", server.getPort(), false);
    }

    /** a talks to its current group from a WAV file, which b hears. */
    private static void groupCall(J2SEClient a, final J2SEClient b) throws Exception {
        await("b's current group", () -> b.getGroupListController().getActiveGroup() != null);
        WAVAudioFactory wav = new WAVAudioFactory();
        a.setAudioFactory(wav, true);
        wav.setSourceFile("conf/wave/voice1.wav");
        assertTrue(a.getCallController().startGroupCall());
        wav.waitForEndOfFile();
        a.getCallController().stopCall();
    }

    /** Counts the playbacks that b's call controller completes. */
    private static int[] countPlaybacks(J2SEClient b) {
        final int[] completed = new int[1];
        b.getCallController().addListener(new CallControllerListener() {
            public void onSessionRequest(SessionController s) {
            }

            public void onSessionAccepted(SessionController s) {
            }

            public void onPlaybackStarted(IncomingCallData call) {
            }

            public void onPlaybackCompleted(IncomingCallData call) {
                completed[0]++;
            }
        });
        return completed;
    }

    /** A map view that draws the supplier's tiles and hears of each one that arrives. */
    static class TileView extends MapViewBase implements MapView {
        final PTTMapSupplier supplier;
        final List<Tile> received = new Vector<Tile>();
        final List<BufferedImage> drawn = new ArrayList<BufferedImage>();

        TileView(PTTMapSupplier supplier) {
            this.supplier = supplier;
            setMapSupplier(supplier);
            supplier.setMapView(this);
        }

        public void onMapTileReceived(Tile tile) {
            received.add(tile);
        }

        public Object createImage(Tile tile) {
            return supplier.getTile(tile);
        }

        public void drawImage(Object g, Object image, int x, int y) {
            drawn.add((BufferedImage) image);
            ((Graphics) g).drawImage((BufferedImage) image, x, y, null);
        }
    }

    @Test
    public void mapTilesComeFromTheServer() throws Exception {
        J2SEClient a = login("map", "test", "test");
        final TileView view = new TileView(new PTTMapSupplier(a, 50, 4));
        view.moveTo(12, 13.40, 52.52);
        view.setSize(300, 200);
        await("the tiles of the view", () -> view.received.size() >= 25);
        BufferedImage screen = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        view.paintMap(screen.getGraphics());
        assertFalse(view.drawn.isEmpty());
        for (BufferedImage tile : view.drawn) {
            assertFalse(PTTMapSupplier.isPlaceholderImage(tile));
            assertEquals(256, tile.getWidth());
        }
    }

    /** A call whose recorder can't be made fails; the calls after it start and end as usual. */
    @Test(timeout = 60000)
    public void callsAfterARecorderThatFailedToStart() throws Exception {
        J2SEClient a = login("recorder-a", "test", "test");
        J2SEClient b = login("recorder-b", "test2", "test2");
        await("a's current group", () -> a.getGroupListController().getActiveGroup() != null);
        a.setAudioFactory(new WAVAudioFactory() {
            public EncodingRecorder createRecorder() throws IOException {
                throw new IOException("no microphone");
            }
        }, true);
        assertFalse(a.getCallController().startGroupCall());
        groupCall(a, b);
        Thread.sleep(1000);
        groupCall(a, b);
    }

    @Test
    public void receivedCallIsExportedToAWavFile() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        J2SEClient a = login("export-a", "test", "test");
        J2SEClient b = login("export-b", "test2", "test2");
        groupCall(a, b);
        List<CallDataTO> calls = b.getUserSession().searchCalls(a.getUserId(), -1, -1, new int[] { 0 }, 10, null, null);
        assertEquals(1, calls.size());
        CallDataTO call = calls.get(0);
        call.setClientCallId(b.getUserSession().requestReplay(0, call.getCallId()));
        b.getCallController().addRequestedExport(call);

        final File dir = new File(home.getRoot(), "PTT_CALL_EXPORT");
        await("the exported WAV file", () -> {
            File[] f = dir.listFiles();
            return f != null && f.length == 1 && f[0].getName().endsWith("_Test_Lobby.wav");
        });
        AudioFileFormat wav = AudioSystem.getAudioFileFormat(dir.listFiles()[0]);
        assertEquals(8000f, wav.getFormat().getSampleRate(), 0f);
        assertTrue(wav.getFrameLength() > 8000);
    }

    @Test
    public void incomingCallIsKeptInTheHistoryAndReplayed() throws Exception {
        J2SEClient a = login("history-a", "test", "test");
        J2SEClient b = login("history-b", "test2", "test2");
        final int[] completed = countPlaybacks(b);
        groupCall(a, b);
        await("the call played", () -> completed[0] == 1);
        IncomingCallHistory history = b.getCallController().getDirectCallHistory();
        assertEquals(1, history.getCount());
        assertEquals(a.getUserId(), history.getCall(0).getOriginator().userId);
        history.getCall(0).replayCall();
        await("the call played again", () -> completed[0] == 2);
    }

    @Test
    public void locationTrackingGivesTheUsersPositions() throws Exception {
        J2SEClient a = login("track-a", "test", "test");
        final J2SEClient dispatcher = login("track-d", "dispatcher", "dispatcher");
        // longitude first, as PositionDescriptor and the app's PTTService give it
        a.sendPacket(new PTTPositionUpdate(false, 1, 13.40, 52.52));
        a.sendPacket(new PTTPositionUpdate(false, 1, 13.41, 52.53));
        final int userId = a.getUserId();
        await("both positions", () -> {
            List<WaypointTO> w = dispatcher.getLocationTracking(userId, null, null, null);
            return w != null && w.size() == 2;
        });
        WaypointTO first = dispatcher.getLocationTracking(userId, null, null, null).get(0);
        assertEquals(userId, first.getUserId());
        assertEquals(52.52, first.getLatitude(), 1e-4);
        assertEquals(13.40, first.getLongitude(), 1e-4);
        // a user without the dispatcher right may not track another: the call gives null
        assertNull(a.getLocationTracking(dispatcher.getUserId(), null, null, null));
    }

    @Test
    public void adminEditorsCreateFindAndDeleteAUser() throws Exception {
        J2SEClient admin = login("admin", "admin", "admin");
        assertTrue(admin.getUserSession().getRightCodes().contains(1));
        UserTO u = new UserTO();
        u.setUsername("libcalls");
        u.setAlias("Lib Calls");
        u.setPassword(new PTTLoginData("public", "libcalls", "secret").getMd5password());
        int id = admin.getUserEditor().createUser(u);
        assertEquals("Lib Calls", admin.getAlias(id));
        login("admin-new", "libcalls", "secret");
        assertTrue(ids(admin.getUserEditor().getAllUsers()).contains(id));

        admin.getUserEditor().deleteUser(id);
        assertFalse(ids(admin.getUserEditor().getAllUsers()).contains(id));
        try {
            admin.getUserEditor().getUser(id);
            fail("a deleted user is found");
        } catch (ObjectNotExistsException expected) {
        }
    }

    /** Two admin calls that wait at once each return on their own answer, whichever comes first. */
    @Test(timeout = 30000)
    public void adminCallsWaitingAtOnceEachEndOnTheirAnswer() throws Exception {
        final List<PTTResponseCallback> sent = new Vector<PTTResponseCallback>();
        J2SEClient held = new J2SEClient("held") {
            @Override
            public void sendRequest(PTTPacket packet, PTTResponseCallback callback) {
                sent.add(callback);
            }
        };
        final UserSession session = held.getUserSession();
        final UserEditor editor = held.getUserEditor();
        Thread first = waitingCall(() -> session.getRightCodes());
        Thread second = waitingCall(() -> editor.getAllUsers());
        sent.get(1).onRequestFailed(2, 0, "answered");
        second.join(5000);
        assertFalse("the call answered first still waits", second.isAlive());
        sent.get(0).onRequestFailed(1, 0, "answered");
        first.join(5000);
        assertFalse(first.isAlive());
    }

    private static Thread waitingCall(final java.util.concurrent.Callable<?> call) throws Exception {
        Thread t = new Thread(() -> {
            try {
                call.call();
            } catch (Exception answered) {
            }
        });
        t.start();
        await("the call waiting", () -> t.getState() == Thread.State.WAITING);
        return t;
    }

    private static List<Integer> ids(List<UserTO> users) {
        List<Integer> ids = new ArrayList<Integer>();
        for (UserTO u : users) {
            ids.add(u.getUserId());
        }
        return ids;
    }

    /** Audio that arrives while a player plays is mixed onto that player, which ends with its streams. */
    @Test(timeout = 30000)
    public void audioArrivingWhilePlayingIsMixedOntoThePlayingLine() throws Exception {
        client("audio"); // the player reads its volume from the client's settings
        J2SEAudioFactory factory = new J2SEAudioFactory();
        PipedInputStream first = new PipedInputStream(), second = new PipedInputStream();
        PipedOutputStream firstOut = new PipedOutputStream(first), secondOut = new PipedOutputStream(second);
        AudioPlayer player = factory.getPlatformAudioPlayer(first);
        player.startPlayer();
        firstOut.write(new byte[3200]);
        while (first.available() > 0) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
        assertSame(player, factory.getPlatformAudioPlayer(second));
        secondOut.write(new byte[3200]);
        firstOut.close();
        secondOut.close();
        ((Thread) player).join();
    }

    /** Group switches in quick succession reach the listeners in the order they happened, the last one last. */
    @Test
    public void quickGroupSwitchesAreReportedInTheirOrder() throws Exception {
        final List<Integer> switched = Collections.synchronizedList(new ArrayList<Integer>());
        J2SEClient c = client("switch");
        c.getGroupListController().addListener(new GroupListListener() {
            @Override
            public void onActiveGroupSwitched(GroupDescriptor group) {
                switched.add(group.getGroupId());
            }
        });
        c.startClient();
        c.setAccount(connectData(), new PTTLoginData("public", "test", "test"));
        await("the group of the login", () -> switched.size() == 1);
        for (int groupId : new int[] {4, 2, 4, 2, 1}) {
            c.getGroupListController().switchGroup(groupId, null);
        }
        await("five switches", () -> switched.size() == 6);
        assertEquals(List.of(4, 2, 4, 2, 1), switched.subList(1, 6));
    }

    @Test
    public void autoConfigGivesTheLoginOfTheSimCard() throws Exception {
        final J2SEClient c = client("auto");
        c.startClient();
        final PTTPacket[] answer = new PTTPacket[1];
        c.requestAutoConfig("350000000000001", "262019876543210", "4917000000001", connectData(), new PTTResponseCallback() {
            public void onResponseReceived(PTTPacket response) {
                answer[0] = response;
            }

            public void onRequestFailed(int id, int code, String message) {
                fail("auto-config failed: " + message);
            }
        });
        PTTAutoConfigResponse config = (PTTAutoConfigResponse) answer[0];
        assertEquals(0, config.getResult());
        assertEquals("0", config.getParamByKey(13).getValue());
        c.setAccount(connectData(), new PTTLoginData("262019876543210", config.getParamByKey(17).getValue()));
        // the auto-config connection stays the client's socket until the login replaces it
        await("the login of user test", () -> c.getUserId() == 1);
    }

    @Test
    public void propertiesAndMessagesOutliveTheClient() throws Exception {
        final J2SEClient a = login("store", "test", "test");
        J2SEClient b = login("store-b", "test2", "test2");
        a.setProperty("ptt.gui.geoMapPanel.Visible", "true");
        GenericMessage m = b.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE).newMessage(1);
        m.getAttributes().setRecipients("test");
        m.addPart(1).setText("hello");
        b.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE).submitMessage(m);
        await("the message at a", () -> a.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE)
                .listRoots(PTTMessageConstants.DIRECT_CHAT_TYPE).size() == 1);
        a.stopClient();

        J2SEClient again = client("store");
        assertEquals("true", again.getProperty("ptt.gui.geoMapPanel.Visible"));
        Vector<?> kept = again.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE)
                .listRoots(PTTMessageConstants.DIRECT_CHAT_TYPE);
        assertEquals(1, kept.size());
        assertEquals("hello", ((GenericMessage) kept.get(0)).getPart(1).getText());
        assertEquals(0, ((GenericMessage) kept.get(0)).addPart(3).getFile().length);

        // another account on the same profile starts with empty user stores
        again.startClient();
        again.setAccount(connectData(), new PTTLoginData("public", "test3", "test3"));
        assertTrue(again.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE)
                .listRoots(PTTMessageConstants.DIRECT_CHAT_TYPE).isEmpty());
        assertEquals("true", again.getProperty("ptt.gui.geoMapPanel.Visible"));
    }
}
