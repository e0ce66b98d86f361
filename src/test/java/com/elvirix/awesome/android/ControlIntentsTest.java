package com.elvirix.awesome.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.SessionDialogActivity;

import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.j2seapi.audio.WAVAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;

/** The com.ptt.* intents of other apps, and the app's own broadcasts to them. */
@RunWith(RobolectricTestRunner.class)
public class ControlIntentsTest {

    private AppTestSupport app;
    private J2SEClient other;
    private final List<SessionController> sessions = new ArrayList<SessionController>();
    private final List<GenericMessage> arrived = new ArrayList<GenericMessage>();

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
        other = app.connect("test2");
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** The broadcasts of the given action that the app has sent so far. */
    private static List<Intent> sent(String action) {
        List<Intent> l = new ArrayList<Intent>();
        for (Intent i : shadowOf(AppTestSupport.app()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                l.add(i);
            }
        }
        return l;
    }

    /** The state in the app's last status broadcast. */
    private static String status() {
        List<Intent> l = sent("com.ptt.status");
        return l.isEmpty() ? null : l.get(l.size() - 1).getStringExtra("com.ptt.status.online");
    }

    private void broadcast(Intent intent) {
        app.app().sendBroadcast(intent);
        app.idle();
    }

    @Test
    public void loginStatusRequestAndStopService() throws Exception {
        LoginActivity login = app.launchLogin();
        broadcast(new Intent("com.ptt.set.login").putExtra("Server", "localhost").putExtra("Port", "" + app.server.getPort())
                .putExtra("Organisation", "public").putExtra("Name", "test").putExtra("Password", "test"));
        app.await("the tab screen", () -> app.launchStarted(ElvirixTabActivity.class) != null);
        app.await("the online status broadcast", () -> "online".equals(status()));

        int before = sent("com.ptt.status").size();
        broadcast(new Intent("com.ptt.status.request"));
        assertEquals(before + 1, sent("com.ptt.status").size());
        assertEquals("online", status());

        broadcast(new Intent("com.ptt.stop.service"));
        assertEquals(PTTService.class.getName(), shadowOf(app.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void hideShowGroupChangeAndTheCurrentGroupAndSpeaker() throws Exception {
        ElvirixTabActivity tabs = app.login("test", "test");
        broadcast(new Intent("com.ptt.hide.interface"));
        assertTrue(app.service().getClient().getBoolProperty("hidden_interface", false));
        assertTrue(((ShadowActivity) Shadow.extract(tabs)).isTaskMovedToBack());
        app.toBack(tabs);

        WAVAudioFactory wav = new WAVAudioFactory();
        other.setAudioFactory(wav, true);
        wav.setSourceFile("conf/wave/voice1.wav");
        assertTrue(other.getCallController().startGroupCall());
        app.await("the speaker", () -> sent("com.ptt.current.speaker").size() == 1);
        assertEquals("Test Two", sent("com.ptt.current.speaker").get(0).getStringExtra("Alias"));
        assertEquals("Lobby", sent("com.ptt.current.speaker").get(0).getStringExtra("Group"));
        other.getCallController().stopCall();
        app.await("no speaker", () -> sent("com.ptt.current.speaker").size() == 2);
        assertEquals("", sent("com.ptt.current.speaker").get(1).getStringExtra("Alias"));
        app.await("the call played to its end", () -> !app.service().getLastCall().isPlaying());

        broadcast(new Intent("com.ptt.group.change").putExtra("GroupName", "No such group"));
        assertEquals(1, sent("com.ptt.group.change.error").size());
        broadcast(new Intent("com.ptt.group.change").putExtra("GroupName", "Talk"));
        app.await("the group Talk", () -> "Talk".equals(app.service().getCurrentGroup().getGroupName()));
        broadcast(new Intent("android.intent.action.CHANNELUP"));
        app.await("the current group broadcast", () -> sent("com.ptt.current.group").size() == 1);
        assertEquals(app.service().getCurrentGroup().getGroupName(), sent("com.ptt.current.group").get(0).getStringExtra("GroupName"));

        shadowOf(app.app()).clearNextStartedActivities();
        broadcast(new Intent("com.ptt.show.interface"));
        assertFalse(app.service().getClient().getBoolProperty("hidden_interface", true));
        assertEquals(ElvirixTabActivity.class.getName(), shadowOf(app.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageReplyAndSessionStartAndEnd() throws Exception {
        app.login("test", "test");
        other.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE).addListener(new GenericMessageListener() {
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
        GenericMessageTypeHandler h = other.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE);
        GenericMessage m = h.newMessage(PTTMessageConstants.DIRECT_CHAT_TYPE.getSubType());
        m.getAttributes().setRecipients("test");
        m.addPart(PTTMessageConstants.PART_TEXT_BODY).setText("hello");
        h.submitMessage(m);
        int test2 = other.getUserId();
        app.await("the chat with the other", () -> app.service().getOpenChats().get(test2) != null);

        broadcast(new Intent("com.ptt.send.message").putExtra("Alias", "Test Two").putExtra("Message", "reply"));
        app.await("the reply at the other", () -> arrived.size() == 1);
        assertEquals("reply", arrived.get(0).getTextBody().getText());
        assertTrue(sent("com.ptt.send.message.error").isEmpty());

        other.getCallController().addListener(new CallControllerListener() {
            public void onSessionRequest(SessionController s) {
                sessions.add(s);
            }

            public void onSessionAccepted(SessionController s) {
            }

            public void onPlaybackStarted(IncomingCallData c) {
            }

            public void onPlaybackCompleted(IncomingCallData c) {
            }
        });
        broadcast(new Intent("com.ptt.session.start").putExtra("Alias", "Test Two"));
        app.await("the session request at the other", () -> sessions.size() == 1);
        assertTrue(sent("com.ptt.session.start.error").isEmpty());
        sessions.get(0).acceptSession();
        app.await("the session dialog", () -> app.launchStarted(SessionDialogActivity.class) != null);
        broadcast(new Intent("com.ptt.session.end"));
        app.await("the session ended at the other", () -> other.getCallController().getSession(sessions.get(0).getSessionId()) == null);
        assertNull(app.service().getCurrentSession());
    }
}
