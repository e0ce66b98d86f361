/*
 * Feeds a list in one of two modes, picked by the last setData overload called: chat rows (one per
 * open chat, group chat first) or the message rows of one chat. getView checks the type of each
 * item and builds a new row through getChatView or getMessageView. Each builder fills its row from
 * PTTService lookups: client list, status descriptors and message type handlers. Message rows also
 * save attachment bytes to a public file and build an intent that opens it. They tint the frame of
 * recent incoming messages from a per-color drawable cache and mark incoming messages read on
 * ChatActivityGroup's active chat.
 */
package com.elvirix.awesome.android.gui.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessagePart;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public class ChatAdapter extends BaseAdapter {
    private final String TAG = getClass().getSimpleName();

    /**
     * Holds only Chat objects or only GenericMessage objects, depending on which setData ran last;
     * getItemId and getView handle both.
     */
    private Vector<Object> data = new Vector<Object>();
    private Context context = null;
    private PTTService pttService = null;
    /**
     * Indexed by group type as getChatView reads it: 0 unlocked, 1 locked, 2 protected, 3 and 4
     * adhoc.
     */
    private Drawable[] groupTypeImages = null;
    /**
     * Cache of tinted frame drawables keyed by the color int, so each color is mutated and
     * filtered only once and the same instances are then shared by later rows.
     */
    private SparseArray<BitmapDrawable[]> frames = new SparseArray<BitmapDrawable[]>();

    /**
     * Eight frame image ids around the status image; colorFrame walks them in this order, and the
     * cached arrays use the same index order.
     */
    int[] FRAME_PART_IDS = new int[]{R.id.statusFrameTopLeft, R.id.statusFrameTop, R.id.statusFrameTopRight,
            R.id.statusFrameLeft, R.id.statusFrameRight,
            R.id.statusFrameBottomLeft, R.id.statusFrameBottom, R.id.statusFrameBottomRight};
    /**
     * Debug switch shared by all instances; when false, the timing and diagnostic logs below are
     * skipped.
     */
    static boolean D = false;

    public ChatAdapter(Context context, PTTService pttService) {
        super();
        this.context = context;
        this.pttService = pttService;
        // Runs in the constructor, so context must be non-null here or the resource lookups fail
        // at construction time.
        initGroupTypeImages();
    }

    /**
     * init group type images for chat view
     */
    @SuppressWarnings("deprecation")
    private void initGroupTypeImages() {

        // Five drawables are loaded eagerly; the last two entries use the same adhoc resource, so
        // group types 3 and 4 show the same icon.
        groupTypeImages = new Drawable[]{
                context.getResources().getDrawable(R.drawable.groups_unlocked),
                context.getResources().getDrawable(R.drawable.groups_locked),
                context.getResources().getDrawable(R.drawable.groups_protected),
                context.getResources().getDrawable(R.drawable.groups_adhoc),
                context.getResources().getDrawable(R.drawable.groups_adhoc)
        };
    }

    public void setGroupChat(Chat groupchat) {
        // Replaces whatever sits at index 0, which after setData(SparseArray) is the group chat
        // when one existed. On an empty list Vector.set throws ArrayIndexOutOfBoundsException, so
        // a setData call must come first.
        data.set(0, groupchat);
    }

    /**
     * setup data from the open chats
     *
     * @param chats SparseArray
     */
    public void setData(SparseArray<Chat> chats) {
        // Rebuilds from scratch, so rows from a previous message list or chat list never remain.
        data.clear();

        // We want the group chat to sort first, so we add it manually:
        Chat groupChat = chats.get(0);
        // The chat under key 0 is added before the loop so it is always first, whatever key order
        // the SparseArray holds.
        if (groupChat != null) {
            data.add(groupChat);
        }
        // Iterates by index over stored entries, not by key, so sparse keys such as 0, 5 and 42
        // take three passes.
        for (int i = 0; i < chats.size(); i++) {
            Chat current = chats.valueAt(i);
            if (current == null) {
                continue;
            }

            // filter out group chats and chats whose name cannot be read
            if (current.getMessageType() != PTTMessageConstants.GROUP_CHAT_TYPE) {
                // getName is called only as a probe; a chat whose name lookup throws is dropped
                // from the list instead of failing the whole rebuild.
                try {
                    current.getName();
                    data.add(current);
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * setup data from the messages of a chat
     *
     * @param messages array of messages
     */
    public void setData(GenericMessage[] messages) {
        // Message order in the list follows the order of the given array; an empty array yields an
        // empty list.
        data.clear();
        data.addAll(Arrays.asList(messages));

    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // Vector.get throws ArrayIndexOutOfBoundsException for a position past the end; that case,
        // and any item of another type, falls through to id 0.
        try {
            Object obj = data.get(position);

            if (obj instanceof Chat) {
                return ((Chat) obj).getId();
            } else if (obj instanceof GenericMessage) {
                return ((GenericMessage) obj).getMessageId();
            }
        } catch (ArrayIndexOutOfBoundsException ex) {

        }
        return 0;
    }

    // build the row view for a chat or a message
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A stale position, possible when the data shrinks before the list redraws, gets an empty
        // message row instead of an exception.
        if (position >= data.size()) {
            Log.e(TAG, "position " + position + " requested, data size " + data.size());
            return getMessageView(null, parent);
        }
        Object obj = data.get(position);

        // Any item that is neither a Chat nor a GenericMessage yields null.
        if (obj instanceof Chat) {
            return getChatView((Chat) obj, parent);
        } else if (obj instanceof GenericMessage) {
            return getMessageView((GenericMessage) obj, parent);
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private View getMessageView(final GenericMessage message, ViewGroup parent) {

        // Start time for the debug timing logs; each row is inflated fresh because convertView is
        // never reused.
        long start = System.currentTimeMillis();
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        try {
            view = inflator.inflate(R.layout.chat_message_item, parent, false);
        } catch (InflateException ex) {
            Log.e(TAG, "error inflating chat message " + ex);
            // An inflate failure returns null to the list instead of a row.
            return null;
        }
        if (message == null) {

            Log.e(TAG, "position invalid message empty");

            // A null message gets the plain inflated layout with no content or listeners.
            return view;
        }

        View userIcon = view.findViewById(R.id.userIcon);
        ImageView sync = (ImageView) view.findViewById(R.id.sync);
        View chatsent = view.findViewById(R.id.chat_sent);
        View chatreceived = view.findViewById(R.id.chat_received);
        View chatread = view.findViewById(R.id.chat_read);
        TextView sender = (TextView) view.findViewById(R.id.message_sender);
        TextView timestamp = (TextView) view.findViewById(R.id.message_timestamp);
        final TextView text = (TextView) view.findViewById(R.id.message_text);
        View msgstatus = view.findViewById(R.id.status);

        TextView mAttachName = (TextView) view.findViewById(R.id.attachment_name);
        ImageView mAttachImage = (ImageView) view.findViewById(R.id.attachment_image);

        // Without a service the row is returned as inflated, with all fields at their layout
        // defaults.
        if (pttService != null) {
            // Direction is decided by comparing the sender id with the local user id; own messages
            // show delivery ticks, others show the sender's status.
            boolean isMine = message.getSenderId() == pttService.getClient().getUserId();
            try {
                if (isMine) {
                    userIcon.setVisibility(View.GONE);
                    sync.setVisibility(View.GONE);

                    // Hide all views:
                    chatread.setVisibility(View.INVISIBLE);
                    chatreceived.setVisibility(View.INVISIBLE);
                    chatsent.setVisibility(View.INVISIBLE);
                    // Only one tick shows, checked in order read, received, sent, so a read
                    // message never also shows the received tick.
                    if (message.isRead()) {
                        chatread.setVisibility(View.VISIBLE);
                    } else if (message.isReceived()) {
                        chatreceived.setVisibility(View.VISIBLE);
                    } else {

                        // An unconfirmed own message that carries text param 90 gets a retry icon
                        // instead of the sent tick; tapping it hands the message to ChatActivity's
                        // resend.
                        if (message.getAttributes().getTextParam(90) != null) {
                            sync.setImageDrawable(context.getResources().getDrawable(R.drawable.retry_90x90));
                            sync.setVisibility(View.VISIBLE);
                            sync.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ChatActivity.getInstance().resend(message);
                                }
                            });
                        } else {
                            chatsent.setVisibility(View.VISIBLE);
                        }

                    }

                } else {
                    userIcon.setVisibility(View.VISIBLE);
                    sync.setVisibility(View.GONE);
                    msgstatus.setVisibility(View.GONE);

                    // Hide all views:
                    chatsent.setVisibility(View.GONE);
                    chatreceived.setVisibility(View.GONE);
                    chatread.setVisibility(View.GONE);
                    // Sender lookup tries the contact list first, then search results, then builds
                    // a placeholder from the message's own sender fields.
                    ClientData senderData = pttService.getClientListController().getClientData(message.getSenderId());

                    if (senderData == null) {
                        // check search windows
                        senderData = pttService.getClientListController().getClientDataFromSearch(message.getSenderId());
                    }
                    if (senderData == null) {
                        if (D) {
                            Log.i(TAG, "chat partner unknown, not in contact list");
                        }
                        // make a dummy if client unknown
                        senderData = new ClientData(new ClientDescriptor(
                                message.getSenderId(),
                                pttService.getClient().getCustomerId(),
                                0,
                                -1,
                                message.getSenderUsername(),
                                message.getSenderAlias()));
                    }

                    int statusId = senderData.getStatusId();
                    StatusDescriptor statusDescriptor = StatusDescriptor.STATUS_UNKNOWN;

                    // The status descriptor for the sender's status id chooses the status image
                    // built into this row.
                    statusDescriptor = pttService.getStatusDescriptor(statusId);
                    ((AndroidPTTClient) pttService.getClient()).buildStatusImage(view, pttService, statusDescriptor, message.getSenderUsername());

                    // set frame color if message is unread or was read only recently
                    if (!message.isRead() || message.getReadDate().after(new Date(System.currentTimeMillis() - 15000))) {
                        // Example: a message read 10 s ago has a read date after now minus 15000
                        // ms, so it is tinted blue; one read 20 s ago keeps its normal frame.
                        colorFrame(view, android.graphics.Color.BLUE);
                    }
                }
                // show attachment
                GenericMessagePart attachment = message.getPart(2);
                // Part 2 carries the attachment name and part 3 its bytes; only the last path
                // segment of the name is used, so the file lands in the public path.
                if (attachment != null) {
                    String attachmentName = new File(attachment.getText()).getName();
                    final File file = new File(MessageUtils.getPublicPath(context, attachmentName));
                    if (D) {
                        Log.d(TAG, "Attachment: " + file.getName());
                    }

                    // Bytes are written only once; an existing file with that name is reused as
                    // is.
                    if (!file.exists()) {

                        // On Android 6 and later, without write permission the file is not
                        // written; a permission request is made and the preview below then reads a
                        // missing file.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ElvirixTabActivity.getInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            try {
                                Log.e(TAG, "READ_PHONE_STATE permission not yet granted!");
                                ElvirixTabActivity.getInstance().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PTTService.EXTERNAL_STORAGE_REQUEST_CODE);
                            } catch (Exception ex) {
                                Log.e(TAG, "requestPermission failed " + ex);
                            }
                        } else {
                            // If the write throws, the partial file is deleted so a later getView
                            // writes it again; the exception goes to the outer catch and the rest
                            // of this row stays unfilled.
                            FileOutputStream output = new FileOutputStream(file);
                            boolean written = false;
                            try {
                                output.write(message.getPart(3).getFile());
                                written = true;
                            } finally {
                                output.close();
                                if (!written) {
                                    file.delete();
                                }
                            }
                        }
                    }


                    Intent intent = null;
                    // Before Android 7 a plain file Uri is passed; from 7 on a FileProvider
                    // content Uri with the package name as authority and a read grant is used
                    // instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), MessageUtils.getFileType(file.getName()));
                        Uri uri = Uri.fromFile(file);
                        Log.e(TAG, "no exception getabsolutepath " + uri);

                    } else {
                        String authority = PTTService.getInstance().getApplicationContext().getPackageName();
                        Uri uri = FileProvider.getUriForFile(PTTService.getInstance(), authority, file);

                        intent = ShareCompat.IntentBuilder.from(ElvirixTabActivity.getInstance())
                                .getIntent()
                                .setAction(Intent.ACTION_VIEW)
                                .setDataAndType(uri, MessageUtils.getFileType(file.getName()))
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // Preview is built from the file whatever its type, with 500 passed as the
                    // size argument.
                    mAttachImage.setImageBitmap(MessageUtils.getPreview(pttService.getApplicationContext(), file, 500));
                    final Intent finalIntent = intent;
                    mAttachImage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                // Tries the intent directly; if no activity accepts it, a chooser
                                // is shown, and a second failure is ignored so a tap never crashes
                                // the list.
                                ElvirixTabActivity.getInstance().startActivity(finalIntent);
                            } catch (Exception ex) {
                                Intent chooser = Intent.createChooser(finalIntent, context.getResources().getString(R.string.dialog_title_file_open));
                                {
                                    try {
                                        ElvirixTabActivity.getInstance().startActivity(chooser);
                                    } catch (Exception ex2) {

                                    }
                                }
                            }
                        }
                    });
                    mAttachName.setText(attachment.getText());
                    mAttachName.setVisibility(View.VISIBLE);
                    mAttachImage.setVisibility(View.VISIBLE);
                }
                // set timestamp
                timestamp.setText(MessageUtils.getFormattedDate(message.getCreationDate()));
                // set sender
                sender.setText(message.getSenderAlias());
                // set messagetext
                String messageText = message.getTextBody() == null ? "" : message.getTextBody().getText();
                // A missing text body shows as an empty string rather than failing setText.
                text.setText(messageText);
                text.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // copy the message text to the clipboard
                        ElvirixTabActivity.getInstance().getClipBoard().setText(text.getText());
                        Toast.makeText(ElvirixTabActivity.getInstance(), R.string.chat_message_copy, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
                text.setLongClickable(true);
                if (D) {
                    Log.d(TAG, "MessageView cell content generated in " + (System.currentTimeMillis() - start) + "ms");
                }

                // set waste bin image
                ImageView wasteBin = (ImageView) view.findViewById(R.id.wasteBin);

                // The delete handler is looked up while the row is built, by message type, and
                // captured for the click.
                final GenericMessageTypeHandler chatHandler = pttService.getMessageTypeHandler(message.getType());
                wasteBin.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            chatHandler.deleteMessage(message);
                        } catch (Exception e) {
                            Log.e(TAG, "could not delete message", e);
                        }
                    }
                });
                if (D) {
                    Log.d(TAG, "MessageView cell waste bin generated in " + (System.currentTimeMillis() - start) + "ms");
                }

                // Viewing an incoming message marks it read on the active chat; if no chat is
                // active this throws and is logged by the catch below.
                if (message.getSender() != null && message.getSender().getUserId() != pttService.getClient().getUserId()) {
                    ChatActivityGroup.group.getActiveChat().setRead(message);
                }

            } catch (Exception e) {
                // Any failure while filling the row is logged and the partly filled view is still
                // returned.
                Log.e(TAG, "error ", e);
            }
        }
        if (D) {
            Log.d(TAG, "MessageView cell generated in " + (System.currentTimeMillis() - start) + "ms");
        }

        return view;
    }

    private void colorFrame(View view, int color) {
        // The first call for a color takes the drawables from this row, mutates them so the tint
        // stays off other users of the same resource, and stores them. Later calls put those
        // cached instances into each new row.
        BitmapDrawable[] drawables = frames.get(color);
        if (drawables == null) {
            drawables = new BitmapDrawable[FRAME_PART_IDS.length];

            for (int i = 0; i < FRAME_PART_IDS.length; i++) {
                ImageView frame = (ImageView) view.findViewById(FRAME_PART_IDS[i]);
                BitmapDrawable frameDrawable = (BitmapDrawable) frame.getDrawable().mutate();
                frameDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                frame.setImageDrawable(frameDrawable);
                drawables[i] = frameDrawable;
            }
            frames.put(color, drawables);
        } else {
            for (int i = 0; i < FRAME_PART_IDS.length; i++) {
                ImageView frame = (ImageView) view.findViewById(FRAME_PART_IDS[i]);
                frame.setImageDrawable(frames.get(color)[i]);
            }
        }
    }

    /**
     * Builds a chat list row: an icon for the group chat or the partner's status image, the chat
     * name, the unread count and a delete button.
     */
    private View getChatView(final Chat chat, ViewGroup parent) {
        long start = System.currentTimeMillis();

        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.chatlist_item, parent, false);

        if (pttService != null && chat != null) {
            if (chat.isGroupChat()) {
                if (D) {
                    Log.d(TAG, "" + chat.getName());
                }
                // group chat
                GroupDescriptor activeGroup = pttService.getGroupListController().getActiveGroup();

                ImageView picture = (ImageView) view.findViewById(R.id.avatar);
                if (picture != null) {
                    // The active group's type picks the icon only when it is between 1 and the
                    // last index and that entry is loaded. Example: type 2 shows the protected
                    // icon; type 0, 7 or a missing active group falls back to index 0.
                    if (activeGroup != null && groupTypeImages.length > activeGroup.type && activeGroup.type > 0 && groupTypeImages[activeGroup.type] != null) {
                        picture.setImageDrawable(groupTypeImages[activeGroup.type]);
                    } else {
                        picture.setImageDrawable(groupTypeImages[0]);
                    }
                }

            } else {
                // private chat
                ClientData chatPartner = pttService.getClientListController().getClientData(chat.getId());

                if (chatPartner == null) {
                    // check search windows
                    chatPartner = pttService.getClientListController().getClientDataFromSearch(chat.getId());
                }
                if (chatPartner == null) {
                    // make a dummy if client unknown
                    chatPartner = new ClientData(new ClientDescriptor(chat.getId(),
                            pttService.getClient().getCustomerId(),
                            0,
                            -1,
                            chat.getName(),
                            chat.getName()));
                    if (D) {
                        Log.i(TAG, "chat partner " + chatPartner.getAlias() + " not in contact list");
                    }
                }

                int statusId = chatPartner.getStatusId();

                StatusDescriptor statusDescriptor = StatusDescriptor.STATUS_UNKNOWN;

                statusDescriptor = pttService.getStatusDescriptor(statusId);

                ((AndroidPTTClient) pttService.getClient()).buildStatusImage(view, pttService, statusDescriptor, chat.getName());
            }
            TextView name = (TextView) view.findViewById(R.id.chatname);
            TextView status = (TextView) view.findViewById(R.id.chatstatus);

            name.setText(chat.getName());
            if (D) {
                Log.d(TAG, "ChatView cell name generated in " + (System.currentTimeMillis() - start) + "ms");
            }

            // set status
            int unread = chat.getUnreadCount();

            if (D) {
                Log.d(TAG, "ChatView cell status generated in " + (System.currentTimeMillis() - start) + "ms");
            }

            // Example: 3 unread gives "3" followed by the resource text, with no separator added
            // here; zero clears the field.
            if (unread > 0) {
                status.setText(unread + context.getResources().getString(R.string.chat_unread_messages));
            } else {
                status.setText("");
            }

            ImageView wasteBin = (ImageView) view.findViewById(R.id.wasteBin);

            // The delete button shows only for chats with at least one message; otherwise it is
            // hidden.
            if (chat != null && chat.getMessageCount() >= 1) {
                final int chatId = chat.getId();
                wasteBin.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The chat is looked up again by id from the open chats at click time, so
                        // messages that arrived after the row was built are deleted too.
                        GenericMessage[] messages = pttService.getOpenChats().get(chatId).getMessages();


                        for (GenericMessage message : messages) {
                            GenericMessageTypeHandler chatHandler = pttService.getMessageTypeHandler(message.getType());
                            try {
                                // Each message is marked read before it is deleted, and a failure
                                // on one message is logged without stopping the rest.
                                chatHandler.setMessageRead(message);
                                chatHandler.deleteMessage(message);
                                v.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Log.e(TAG, "could not delete message", e);
                            }
                        }
                        // Refreshes the chat tab once, after all messages have been handled.
                        ElvirixTabActivity.getInstance().updateChatTab();
                    }
                });
            } else {
                wasteBin.setVisibility(View.GONE);
            }
        }
        if (D) {
            Log.d(TAG, "ChatView cell generated in " + (System.currentTimeMillis() - start) + "ms");
        }
        return view;
    }
}
