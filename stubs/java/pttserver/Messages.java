// Stands in for the PTT server, which is not in the tree: text messages, delivered to their
// recipients and kept, with each recipient's receive and read dates, until they are deleted.
package pttserver;

import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.MessageAttributes;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessagePart;
import de.zaldevex.telco.voip.protocol.descriptors.MessageRecipientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageSenderDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterList;
import de.zaldevex.telco.voip.protocol.packets.PTTDeleteMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMessageNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSubmitMessageRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMessageResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateRecipientInfoRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Messages. The recipients are named in the attributes: user names (or aliases, or ids) separated
 * by ';', ',' or blanks, and '#group' for the members of a group. A message is a tree root of its
 * own (message id 1).
 */
class Messages {

    static class Message {
        int rootId, flags, senderId;
        MessageType type;
        MessageSenderDescriptor sender;
        MessageAttributes attributes;
        /** recipient id to its parameters (4 receive date, 5 read date) */
        final Map<Integer, ParameterList> recipients = new LinkedHashMap<Integer, ParameterList>();
        final List<Integer> partCodes = new ArrayList<Integer>();
        final List<byte[]> partData = new ArrayList<byte[]>();
    }

    private final PTTServer server;
    private final Map<Integer, Message> messages = new TreeMap<Integer, Message>();
    private int nextRootId = 1;

    Messages(PTTServer server) {
        this.server = server;
    }

    void handle(Connection c, PTTPacket p) throws IOException {
        int requestId = p.hasPacketId() ? p.getId() : 0;
        if (p instanceof PTTSubmitMessageRequest) {
            submit(c, (PTTSubmitMessageRequest) p, requestId);
            return;
        }
        int rootId = p instanceof PTTDeleteMessageRequest ? ((PTTDeleteMessageRequest) p).getRootId()
                : ((PTTUpdateRecipientInfoRequest) p).getRootId();
        Message m = messages.get(rootId);
        if (m == null || (!m.recipients.containsKey(c.user.id) && m.senderId != c.user.id)) {
            c.send(new PTTUpdateMessageResponse(requestId, 24, "no such message"));
            return;
        }
        if (p instanceof PTTUpdateRecipientInfoRequest) {
            ParameterList params = m.recipients.get(c.user.id);
            if (params == null) {
                c.send(new PTTUpdateMessageResponse(requestId, 30, "not a recipient"));
                return;
            }
            for (Object o : ((PTTUpdateRecipientInfoRequest) p).getParams().getParams()) {
                ParameterDescriptor d = (ParameterDescriptor) o;
                params.setTextParam(d.getCode(), d.getValue());
            }
            c.send(new PTTUpdateMessageResponse(requestId, m.rootId, 1));
            Connection sender = server.online(m.senderId);
            if (sender != null && sender != c) {
                sender.send(notification(m, PTTMessageNotification.TYPE_NEW_OR_CHANGED, false));
            }
        } else if (m.senderId == c.user.id) {
            // the sender deletes the message for everyone
            messages.remove(m.rootId);
            c.send(new PTTUpdateMessageResponse(requestId, m.rootId, 1));
            for (Integer id : m.recipients.keySet()) {
                Connection r = server.online(id);
                if (r != null && r != c) {
                    r.send(notification(m, PTTMessageNotification.TYPE_DELETED, false));
                }
            }
        } else {
            // a recipient deletes only its own copy
            m.recipients.remove(c.user.id);
            c.send(new PTTUpdateMessageResponse(requestId, m.rootId, 1));
        }
    }

    private void submit(Connection c, PTTSubmitMessageRequest p, int requestId) throws IOException {
        MessageDescriptor d = p.getMessage();
        Message m = new Message();
        m.type = d.getType();
        m.flags = d.getFlags();
        m.senderId = c.user.id;
        m.sender = new MessageSenderDescriptor(server.data.descriptor(c.user, true));
        m.attributes = d.getAttributes() == null ? new MessageAttributes() : d.getAttributes();
        if (m.attributes.getRecipients() != null) {
            for (String name : m.attributes.getRecipients().split("[;,\\s]+")) {
                addRecipients(m, c.user, name.trim());
            }
        }
        if (d.getRecipients() != null) {
            for (Object o : d.getRecipients()) {
                addRecipients(m, c.user, "" + ((MessageRecipientDescriptor) o).getRecipientId());
            }
        }
        m.recipients.remove(c.user.id);
        if (m.recipients.isEmpty()) {
            c.send(new PTTUpdateMessageResponse(requestId, 22, "no recipient found"));
            return;
        }
        if (p.getParts().getParts() != null) {
            for (Object o : p.getParts().getParts()) {
                MessagePart part = (MessagePart) o;
                m.partCodes.add(part.getCode());
                m.partData.add(IOUtils.readAll(part.getData()));
            }
        }
        m.rootId = nextRootId++;
        messages.put(m.rootId, m);
        c.send(new PTTUpdateMessageResponse(requestId, m.rootId, 1));
        for (Integer id : m.recipients.keySet()) {
            Connection r = server.online(id);
            if (r != null) {
                r.send(notification(m, PTTMessageNotification.TYPE_NEW_OR_CHANGED, true));
            }
        }
    }

    private void addRecipients(Message m, ServerData.User sender, String name) {
        if (name.length() == 0) {
            return;
        }
        if (name.startsWith("#")) {
            ServerData.Group g = server.data.group(sender.customerId, name.substring(1));
            if (g != null) {
                for (Map.Entry<Integer, ?> member : g.members.entrySet()) {
                    int status = ServerData.status(g, member.getKey());
                    if (status == 3 || status == 5) {
                        m.recipients.put(member.getKey(), new ParameterList());
                    }
                }
            }
            return;
        }
        for (ServerData.User u : server.data.users.values()) {
            if (u.customerId == sender.customerId
                    && (u.username.equalsIgnoreCase(name) || u.alias.equalsIgnoreCase(name) || name.equals("" + u.id))) {
                m.recipients.put(u.id, new ParameterList());
                return;
            }
        }
    }

    /** A client that logs in gets the messages it has not received yet. */
    void loggedIn(Connection c) {
        for (Message m : messages.values()) {
            ParameterList params = m.recipients.get(c.user.id);
            if (params != null && params.getTextParam(4) == null) {
                c.send(notification(m, PTTMessageNotification.TYPE_NEW_OR_CHANGED, true));
            }
        }
    }

    private PTTMessageNotification notification(Message m, int type, boolean withParts) {
        MessageDescriptor d = new MessageDescriptor(m.rootId, 1, m.type, m.flags, 0);
        d.setSender(m.sender);
        d.setAttributes(m.attributes);
        Vector<MessageRecipientDescriptor> recipients = new Vector<MessageRecipientDescriptor>();
        for (Map.Entry<Integer, ParameterList> r : m.recipients.entrySet()) {
            ParameterList copy = new ParameterList();
            for (Object o : r.getValue().getParams()) {
                copy.setTextParam(((ParameterDescriptor) o).getCode(), ((ParameterDescriptor) o).getValue());
            }
            MessageRecipientDescriptor rd = new MessageRecipientDescriptor(r.getKey(), copy);
            ServerData.User u = server.data.users.get(r.getKey());
            if (u != null) {
                rd.setUsername(u.username);
                rd.setAlias(u.alias);
            }
            recipients.add(rd);
        }
        d.setRecipients(recipients);
        PTTMessageNotification n = new PTTMessageNotification(type, type == PTTMessageNotification.TYPE_DELETED ? "deleted" : null, d);
        for (int i = 0; withParts && i < m.partCodes.size(); i++) {
            MessagePart part = new MessagePart(m.partCodes.get(i));
            part.setData(m.partData.get(i).length, new ByteArrayInputStream(m.partData.get(i)));
            n.getParts().addPart(part);
        }
        return n;
    }
}
