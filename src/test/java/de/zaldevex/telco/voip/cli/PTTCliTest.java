package de.zaldevex.telco.voip.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pttserver.Await.await;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.calls.CallController;
import de.zaldevex.telco.voip.api.calls.IncomingCallHistory;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;
import pttserver.PTTServer;

/** The commands of the console client, typed into PTTCli against the stand-in server (in-process, free port). */
public class PTTCliTest {

    private PTTServer server;
    private final List<Cli> clis = new ArrayList<Cli>();

    /** A PTTCli on streams: typed lines go in, the printed text is collected. */
    private class Cli {
        final BlockingQueue<Integer> keys = new LinkedBlockingQueue<Integer>();
        final ByteArrayOutputStream screen = new ByteArrayOutputStream();
        final PTTCli cli;
        int mark = 0;

        Cli() {
            cli = new PTTCli(new InputStream() {
                public int read() throws InterruptedIOException {
                    try {
                        return keys.take();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }

                public int read(byte[] b, int off, int len) throws InterruptedIOException {
                    int n = 0;
                    b[off + n++] = (byte) read();
                    for (Integer k; n < len && (k = keys.poll()) != null;) {
                        b[off + n++] = (byte) k.intValue();
                    }
                    return n;
                }
            }, screen);
            cli.startCli();
            clis.add(this);
        }

        Cli type(String line) throws Exception {
            mark = text().length();
            for (byte b : (line + "\n").getBytes("UTF-8")) {
                keys.add(b & 0xff);
            }
            return this;
        }

        String text() throws Exception {
            return screen.toString("UTF-8");
        }

        /** Waits until the text appears on the screen after the last typed line. */
        Cli expect(String s) throws Exception {
            long end = System.currentTimeMillis() + 15000;
            while (text().indexOf(s, mark) < 0) {
                assertTrue("no \"" + s + "\" in:\n" + text().substring(mark), System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
            return this;
        }

        Cli login(String user, String password) throws Exception {
            return type("/connect localhost:" + server.getPort() + " public " + user + " " + password).expect("Changed Group:");
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new PTTServer(new File(PTTServer.DEFAULT_DATA), 0);
        server.start();
    }

    @After
    public void stop() throws Exception {
        for (Cli c : clis) {
            c.cli.client.stopClient();
        }
        server.stop();
    }

    @Test
    public void helpConnectStatusSearchAndDisconnect() throws Exception {
        Cli a = new Cli();
        a.type("/help").expect("Usage:");
        assertFalse(a.text().contains("unknown command"));
        a.type("/frobnicate").expect("unknown command");
        a.type("/call abc").type("/help").expect("Usage:"); // a wrong argument does not end the program
        a.login("test", "test").type("/status").expect("23 - Pause");
        a.type("/status pause").expect("New status: Pause");
        a.type("/status nosuch").expect("Error: status not found");
        a.type("/search test").expect("3 - test3 - Test Three");
        a.type("/disconnect").expect("Disconnected");
        assertFalse(a.cli.client.isConnected());
    }

    @Test
    public void listJoinNamesCreateGroupFavAndLeave() throws Exception {
        Cli a = new Cli().login("test", "test");
        a.type("/list").expect("  - Talk");
        a.type("/list t").expect("Talk [O]");
        a.type("/join talk").expect("Changed Group: Talk");
        a.type("/names").expect("  - Test\n");
        a.type("/group voice on").expect("Update Group failed"); // only the owner may
        a.type("/create Room1").expect("Changed Group: Room1");
        a.type("/group voice on").expect("Update Group: Room1");
        a.type("/group").expect("Voice/Text/Position Moderated: true/false/false");
        a.type("/fav").expect("Set favourite on group: Room1");
        a.type("/leave").expect("Left group: Room1").expect("You are now in the NULL group.");
        a.type("/leave nosuch").expect("Error: cant leave group (group unknown)");
        a.type("/accept nobody").expect("Error, no pending request in current group found for: nobody");
    }

    @Test
    public void joinRequestGrantDenyAndRights() throws Exception {
        Cli admin = new Cli().login("admin", "admin");
        admin.type("/join team").expect("Changed Group: Team");
        Cli three = new Cli().login("test3", "test3");
        Cli disp = new Cli().login("dispatcher", "dispatcher");

        three.type("/join team").expect("sending access request to admins");
        admin.expect("Got request from: Test Three for group: Team").type("/accept Test Three").expect("Accepted group request from test three");
        three.type("/join team").expect("Changed Group: Team");
        admin.type("/accept Test Three").expect("Error, no pending request in current group found for: test three");
        assertFalse(three.text().contains("failed")); // the request went through
        disp.type("/join team").expect("sending access request to admins");
        admin.expect("Got request from: Dispatcher").type("/deny dispatcher").expect("Rejected group request from dispatcher");
        admin.type("/deny nobody").expect("Error, no pending request in current group found for: nobody");

        admin.type("/rights").expect("  - Admin: true/false/false (owner)").expect("  - Test Three: false/false/false");
        admin.type("/rights test3 muted on").expect("Changed rights of Test Three");
        await("the new rights", () -> admin.cli.client.getClientListController().getClientData(3).getRights().isMuted());
        admin.type("/rights test3").expect("  - Test Three: false/false/true");
        admin.type("/rights test3 boss on").expect("Error: unknown right: boss");
        admin.type("/rights test3 0wner on").expect("Update Group: Team");
        await("the new owner", () -> admin.cli.client.getGroupListController().getCurrentMyGroup().group.getOwnerId() == 3);
        admin.type("/rights").expect("  - Test Three: false/false/true (owner)");
        three.type("/rights test2").expect("Error: user not found in current group: test2");
    }

    @Test
    public void textsAndCallsReachTheOtherClient() throws Exception {
        final int[] voice = new int[1];
        Cli a = new Cli().login("test", "test");
        Cli b = new Cli();
        b.cli.client.addConnectorListener(new PTTConnectorListener() {
            public void onPTTPacketReceived(PTTPacket packet) {
                if (packet instanceof PTTVoiceData) {
                    voice[0]++;
                }
            }
        });
        b.login("test2", "test2");

        a.type("/text \"Hello to all\"").expect("message delivered");
        b.expect("New group text message from \"Test\": Hello to all");
        a.type("/text test2 \"Hi Two\"").expect("message delivered");
        b.expect("New private text message from \"Test\": Hi Two");
        a.type("/text").expect("/text [<receiver1; receiver2,...>] \"<message body>\"");
        a.type("/text test2").expect("Message could not be sent (internal error): missing message text");

        final CallController calls = b.cli.client.getCallController();
        final IncomingCallHistory history = calls.getDirectCallHistory();
        final int before = history.getCount();
        a.type("/ptt");
        await("voice of the group call", () -> voice[0] > 5);
        b.expect("Incoming call from: Test");
        a.type("/pts");
        await("the group call in b's history", () -> history.getCount() == before + 1);
        assertEquals(1, history.getCall(0).getOriginator().userId);
        a.type("/ptt 2");
        await("the direct call in b's history", () -> history.getCount() == before + 2);
        a.type("/pts");
        assertEquals(1, history.getCall(0).getType());

        b.mark = b.text().length();
        a.type("/call 2");
        await("the session at b", () -> !calls.getActiveSessions().isEmpty());
        b.expect("Session " + calls.getActiveSessions().get(0).getSessionId() + " ");
        voice[0] = 0;
        a.type("/ptt session " + calls.getActiveSessions().get(0).getSessionId());
        await("voice of the session call", () -> voice[0] > 5);
        a.type("/pts");
    }
}
