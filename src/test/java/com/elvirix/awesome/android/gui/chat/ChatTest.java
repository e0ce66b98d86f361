package com.elvirix.awesome.android.gui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestSupport;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;

/** The chat tab against the stand-in server, with a second client ("Test Two") on the other side. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private AppTestSupport app;
    private J2SEClient other;
    private final List<GenericMessage> arrived = new ArrayList<GenericMessage>();

    @Before
    public void start() throws Exception {
        app = new AppTestSupport();
        other = app.connect("test2");
        GenericMessageListener listener = new GenericMessageListener() {
            public void onMessageArrived(GenericMessage m) {
                arrived.add(m);
            }

            public void onMessageCreatedOrChanged(GenericMessage m, boolean isLocal) {
            }

            public void onMessageDeleted(GenericMessage m, boolean isLocal) {
            }

            public void onControllerLoadOrReset() {
            }
        };
        other.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE).addListener(listener);
        other.getMessageController(PTTMessageConstants.GROUP_CHAT_TYPE).addListener(listener);
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** The other client sends a message (with a file, if a name is given) to "test" or "#group". */
    private void send(MessageType type, String to, String text, String fileName, byte[] file) throws Exception {
        GenericMessageTypeHandler handler = other.getMessageController(type);
        GenericMessage m = handler.newMessage(type.getSubType());
        m.getAttributes().setRecipients(to);
        m.addPart(PTTMessageConstants.PART_TEXT_BODY).setText(text);
        if (fileName != null) {
            m.addPart(PTTMessageConstants.PART_FILENAME_BODY).setText(fileName);
            m.addPart(PTTMessageConstants.PART_FILE_BODY).setFile(file);
        }
        handler.submitMessage(m);
    }

    private static String text(ListView list, int row, int view) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(view)).getText().toString();
    }

    /** Opens the direct chat (the row after the group chat) from the chat tab's list. */
    private ChatActivity openDirectChat(ListView list) {
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        app.idle();
        return ChatActivity.getInstance();
    }

    /** Switches to the chat tab once the app has this many chats, and returns its list. */
    private ListView chatList(ElvirixTabActivity tabs, int chats) throws Exception {
        app.await("the chats", () -> app.service().getOpenChats().size() == chats);
        tabs.switchTab(3);
        app.idle();
        ListView list = (ListView) ChatListActivity.list.findViewById(R.id.chatlist);
        app.await("the chat list", () -> list.getAdapter().getCount() == chats);
        return list;
    }

    /** The drawable that the chat tab's icon shows (0 while it is hidden). */
    private static int chatTabIcon(ElvirixTabActivity tabs) {
        View icon = tabs.getTabWidget().getChildTabViewAt(3).findViewById(android.R.id.icon);
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getBackground()).getCreatedFromResId() : 0;
    }

    private void typeAndSend(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.ChatViewInput)).setText(text);
        chat.findViewById(R.id.ChatViewButtonOkay).performClick();
    }

    @Test
    public void chatListShowsUnreadChatsMessagesGoBothWaysAndTheNotificationReplies() throws Exception {
        ElvirixTabActivity tabs = app.login("test", "test");
        app.await("the chat tab's icon", () -> chatTabIcon(tabs) == R.drawable.tab_icon_chat);
        send(PTTMessageConstants.DIRECT_CHAT_TYPE, "test", "hello direct", null, null);
        send(PTTMessageConstants.GROUP_CHAT_TYPE, "#Lobby", "hello group", null, null);
        ListView list = chatList(tabs, 2);
        app.await("the chat tab's unread icon", () -> chatTabIcon(tabs) == R.drawable.tab_icon_chat_unread);
        String unread = "1" + tabs.getString(R.string.chat_unread_messages);
        assertEquals("Lobby", text(list, 0, R.id.chatname));
        assertEquals(unread, text(list, 0, R.id.chatstatus));
        assertEquals("Test Two", text(list, 1, R.id.chatname));
        assertEquals(unread, text(list, 1, R.id.chatstatus));

        ChatActivity chat = openDirectChat(list);
        typeAndSend(chat, "hi back");
        app.await("the answer at the other", () -> arrived.size() == 1);
        assertEquals("hi back", arrived.get(0).getTextBody().getText());
        send(PTTMessageConstants.DIRECT_CHAT_TYPE, "test", "second", null, null);
        ListView messages = (ListView) chat.findViewById(R.id.ChatListView);
        app.await("the other's second message in the chat", () -> messages.getAdapter().getCount() == 3);
        assertEquals("second", text(messages, 2, R.id.message_text));

        // the group message's notification, answered inline
        Notification group = null;
        for (Notification n : shadowOf((NotificationManager) app.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("hello group".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                group = n;
            }
        }
        Notification.Action reply = group.actions[0];
        Intent answer = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "inline");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        reply.actionIntent.send(app.app(), 0, answer);
        // (Robolectric hands the explicit broadcast to the service's registered receiver too, so it may come twice)
        app.await("the inline reply at the other", () -> arrived.size() > 1);
        assertEquals("inline", arrived.get(1).getTextBody().getText());
        assertEquals(PTTMessageConstants.GROUP_CHAT_TYPE, arrived.get(1).getType());
    }

    @Test
    public void attachmentIsSentAndOneReceivedIsOpened() throws Exception {
        ElvirixTabActivity tabs = app.login("test", "test");
        send(PTTMessageConstants.DIRECT_CHAT_TYPE, "test", "hello direct", null, null);
        ChatActivity chat = openDirectChat(chatList(tabs, 2));

        File file = new File(app.app().getCacheDir(), "note.txt");
        Files.write(file.toPath(), "file body".getBytes());
        chat.findViewById(R.id.ChatViewButtonFile).performClick();
        Intent chooser = shadowOf(app.app()).getNextStartedActivity();
        ((ShadowActivity) Shadow.extract(ChatActivityGroup.group)).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        typeAndSend(chat, "see file");
        app.await("the file at the other", () -> arrived.size() == 1);
        assertEquals("note.txt", arrived.get(0).getPart(PTTMessageConstants.PART_FILENAME_BODY).getText());
        assertArrayEquals("file body".getBytes(), arrived.get(0).getPart(PTTMessageConstants.PART_FILE_BODY).getFile());
        assertEquals("see file", arrived.get(0).getTextBody().getText());

        send(PTTMessageConstants.DIRECT_CHAT_TYPE, "test", "back", "back.txt", "returned".getBytes());
        ListView messages = (ListView) chat.findViewById(R.id.ChatListView);
        app.await("the other's file in the chat", () -> messages.getAdapter().getCount() == 3);
        View row = messages.getAdapter().getView(2, null, messages);
        assertEquals("back.txt", ((TextView) row.findViewById(R.id.attachment_name)).getText().toString());
        row.findViewById(R.id.attachment_image).performClick();
        Intent view = shadowOf(app.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertArrayEquals("returned".getBytes(), app.app().getContentResolver().openInputStream(view.getData()).readAllBytes());
    }
}
