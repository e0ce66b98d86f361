// Stands in for the PTT server, which is not in the tree: group, direct, dispatcher and session
// calls, relayed with their voice data to the clients that should hear them, and the sessions.
package pttserver;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.packets.PTTCallInterrupted;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionCreate;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionModify;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Calls and sessions. A call is announced to its listeners with a start call request that carries
 * the server's call id and the caller; its voice and its stop follow under that id.
 */
class Calls {

    static class Call {
        Connection caller;
        int id, type, groupId = -1, sessionId = -1;
        final Set<Connection> listeners = new LinkedHashSet<Connection>();
    }

    static class Session {
        int id, type;
        ServerData.User originator;
        /** user id to the member's state, as in PTTSessionResponse and SessionController */
        final Map<Integer, Integer> states = new LinkedHashMap<Integer, Integer>();
        PTTSessionCreate create;
    }

    private final PTTServer server;
    private final Map<Integer, Session> sessions = new TreeMap<Integer, Session>();
    private int nextCallId = 1, nextSessionId = 1;

    Calls(PTTServer server) {
        this.server = server;
    }

    void handle(Connection c, PTTPacket p) {
        switch (p.getCode()) {
        case 11:
            startCall(c, (PTTStartCallRequest) p);
            break;
        case 14:
            if (c.call != null) {
                PTTVoiceData v = new PTTVoiceData(c.call.id, ((PTTVoiceData) p).getData());
                server.recordings.voice(c.call, v.getData());
                for (Connection l : c.call.listeners) {
                    l.send(v);
                }
            }
            break;
        case 15:
            stopCall(c);
            break;
        case 18:
            haltCall(c, p.getRequestId());
            break;
        case 42:
            createSession(c, (PTTSessionCreate) p);
            break;
        case 44:
            PTTSessionResponse r = (PTTSessionResponse) p;
            setState(sessions.get(r.getSessionId()), c.user, r.getResponse());
            break;
        case 46:
            modifySession(c, (PTTSessionModify) p);
            break;
        }
    }

    private void startCall(Connection c, PTTStartCallRequest p) {
        stopCall(c);
        Call call = new Call();
        call.caller = c;
        call.type = p.getType();
        int reason = -1;
        List<Connection> listeners = new ArrayList<Connection>();
        Session session = null;
        switch (p.getType()) {
        case PTTStartCallRequest.TYPE_GROUP_BROADCAST:
            call.groupId = p.hasFlag(PTTStartCallRequest.FLAG_RECEIVERS_SET) && p.getNumReceiverIds() > 0
                    ? p.getReceiverIds()[0] : c.user.groupId;
            ServerData.Group g = server.data.groups.get(call.groupId);
            if (g == null || !server.groups.watches(c, call.groupId)) {
                reason = PTTStartCallResponse.REASON_NO_GROUP;
            } else if (server.groups.rights(g, c.user.id).isMuted()) {
                reason = PTTStartCallResponse.REASON_MUTED;
            } else if (!g.duplex && groupBusy(g.id)) {
                reason = PTTStartCallResponse.REASON_GROUP_BUSY;
            } else {
                listeners.addAll(server.groups.watchers(g.id));
            }
            break;
        case PTTStartCallRequest.TYPE_DIRECT_UNICAST:
            Connection to = p.getNumReceiverIds() > 0 ? server.online(p.getReceiverIds()[0]) : null;
            if (to != null && to.user.customerId == c.user.customerId) {
                listeners.add(to);
            }
            break;
        case PTTStartCallRequest.TYPE_DIRECT_DISPATCHER_BROADCAST:
            for (Connection d : server.loggedIn()) {
                if (d.user.customerId == c.user.customerId && d.user.rights.contains(2)) {
                    listeners.add(d);
                }
            }
            break;
        case PTTStartCallRequest.TYPE_SESSION_BROADCAST:
            session = sessions.get(p.getSessionId());
            if (session == null || !active(session, c.user.id)) {
                reason = PTTStartCallResponse.REASON_DENIED;
            } else {
                for (Map.Entry<Integer, Integer> m : session.states.entrySet()) {
                    Connection l = server.online(m.getKey());
                    if (l != null && active(session, m.getKey())) {
                        listeners.add(l);
                    }
                }
            }
            break;
        default:
            reason = PTTStartCallResponse.REASON_UNKNOWN;
        }
        listeners.remove(c);
        // a group or session call may go out to nobody, a call to persons may not
        if (reason < 0 && listeners.isEmpty() && (p.getType() == PTTStartCallRequest.TYPE_DIRECT_UNICAST
                || p.getType() == PTTStartCallRequest.TYPE_DIRECT_DISPATCHER_BROADCAST)) {
            reason = PTTStartCallResponse.REASON_NO_RECEIVER_FOUND;
        }
        PTTStartCallResponse response = p.newReponse(reason < 0);
        if (reason >= 0) {
            response.setReason(reason);
            c.send(response);
            return;
        }
        c.send(response);
        call.id = nextCallId++;
        PTTStartCallRequest announce = new PTTStartCallRequest(p.getType());
        announce.setServerCallId(call.id);
        announce.setOriginator(c.user.id);
        announce.setOriginator(server.data.descriptor(c.user, true));
        announce.setCodec(p.getCodec());
        announce.setSpeaker(p.getSpeaker());
        if (call.groupId > 0) {
            announce.setReceivers(new int[] { call.groupId });
        }
        if (session != null) {
            call.sessionId = session.id;
            announce.setSessionId(session.id);
        }
        for (Connection l : listeners) {
            call.listeners.add(l);
            l.send(announce);
        }
        c.call = call;
        server.recordings.started(call, announce);
    }

    private boolean groupBusy(int groupId) {
        for (Connection o : server.loggedIn()) {
            if (o.call != null && o.call.groupId == groupId) {
                return true;
            }
        }
        return false;
    }

    /**
     * 18: a dispatcher, an admin or a manager of the group stops the call the user is making; the
     * user's client is told, its listeners get the stop.
     */
    private void haltCall(Connection c, int userId) {
        Connection speaker = server.online(userId);
        if (speaker == null || speaker.call == null) {
            return;
        }
        ServerData.Group g = server.data.groups.get(speaker.call.groupId);
        if (c.user.rights.contains(1) || c.user.rights.contains(2) || (g != null && server.data.manages(c.user, g))) {
            speaker.send(new PTTCallInterrupted(PTTCallInterrupted.INTERRUPT_ADMIN));
            stopCall(speaker);
        }
    }

    /** A listener that refuses a call hears nothing more of it. */
    void listenerAnswer(Connection c, PTTStartCallResponse r) {
        if (!r.isOK() && r.hasFlag(PTTStartCallResponse.FLAG_CALLID_SET)) {
            for (Connection o : server.loggedIn()) {
                if (o.call != null && o.call.id == r.getCallId()) {
                    o.call.listeners.remove(c);
                }
            }
        }
    }

    private void stopCall(Connection c) {
        Call call = c.call;
        if (call != null) {
            c.call = null;
            PTTStopCall stop = new PTTStopCall(call.type, call.id);
            for (Connection l : call.listeners) {
                l.send(stop);
            }
        }
    }

    /** 42: the receivers, the creator among them, get the session request; others learn of them. */
    private void createSession(Connection c, PTTSessionCreate p) {
        Session s = new Session();
        s.id = nextSessionId++;
        s.type = p.getType();
        s.originator = c.user;
        s.create = p;
        s.states.put(c.user.id, 0);
        int[] ids = p.getReceiverIds() == null ? new int[0] : p.getReceiverIds();
        for (int i = 0; i < p.getNumReceiverIds(); i++) {
            ServerData.User u = server.data.users.get(ids[i]);
            if (u != null && u.customerId == c.user.customerId) {
                s.states.put(u.id, server.online(u.id) != null ? 0 : PTTSessionNotification.RESPONSE_TIMEOUT_OFFLINE);
            }
        }
        // a dispatcher (1) or SOS (2) session goes to the customer's dispatchers who are online
        for (ServerData.User u : server.data.users.values()) {
            if ((s.type == 1 || s.type == 2) && u.customerId == c.user.customerId && u.rights.contains(2) && server.online(u.id) != null) {
                s.states.putIfAbsent(u.id, 0);
            }
        }
        sessions.put(s.id, s);
        for (Map.Entry<Integer, Integer> m : s.states.entrySet()) {
            Connection member = server.online(m.getKey());
            if (member == null) {
                continue;
            }
            PTTSessionRequest r = new PTTSessionRequest(s.type, s.id, server.data.descriptor(c.user, true));
            if (p.getTopic() != null) {
                r.setTopic(p.getTopic());
            }
            r.setAutoAccept(p.isAutoAccept());
            r.setRemoteCall(p.isRemoteCallAllowed());
            if (s.states.size() == 1) {
                r.setEmptySession();
            }
            member.send(r);
            for (Map.Entry<Integer, Integer> other : s.states.entrySet()) {
                if (!other.getKey().equals(m.getKey())) {
                    member.send(notification(s, server.data.users.get(other.getKey()), other.getValue()));
                }
            }
        }
        endIfAlone(s);
    }

    private PTTSessionNotification notification(Session s, ServerData.User u, int state) {
        PTTSessionNotification n = new PTTSessionNotification(s.id, u.id, state);
        n.setClientDescriptor(server.data.descriptor(u, server.online(u.id) != null));
        return n;
    }

    /** A member's new state goes to the others; a session with one member left ends. */
    private void setState(Session s, ServerData.User u, int state) {
        if (s == null || !s.states.containsKey(u.id) || s.states.get(u.id) >= PTTSessionNotification.MINIMAL_NEGATIVE_RESPONSE) {
            return;
        }
        s.states.put(u.id, state);
        for (Map.Entry<Integer, Integer> m : s.states.entrySet()) {
            Connection member = server.online(m.getKey());
            if (member != null && member.user != u && m.getValue() < PTTSessionNotification.MINIMAL_NEGATIVE_RESPONSE) {
                member.send(notification(s, u, state));
            }
        }
        if (state >= PTTSessionNotification.MINIMAL_NEGATIVE_RESPONSE) {
            endIfAlone(s);
        }
    }

    /** Ends a session of more than one member in which only one is left. */
    private void endIfAlone(Session s) {
        List<Integer> remaining = new ArrayList<Integer>();
        for (Map.Entry<Integer, Integer> m : s.states.entrySet()) {
            if (m.getValue() < PTTSessionNotification.MINIMAL_NEGATIVE_RESPONSE) {
                remaining.add(m.getKey());
            }
        }
        if (s.states.size() > 1 && remaining.size() < 2) {
            sessions.remove(s.id);
            for (Integer id : remaining) {
                Connection member = server.online(id);
                if (member != null) {
                    if (member.call != null && member.call.sessionId == s.id) {
                        stopCall(member);
                    }
                    // the member's own hang-up ends the session at its client
                    member.send(notification(s, member.user, PTTSessionNotification.RESPONSE_HANGUP));
                }
            }
        }
    }

    private boolean active(Session s, int userId) {
        Integer state = s.states.get(userId);
        return state != null && state > 1 && state < PTTSessionNotification.MINIMAL_NEGATIVE_RESPONSE;
    }

    /** 46: invite (0) or remove (1) a user; start (3) or stop (4) the remote call of a member. */
    private void modifySession(Connection c, PTTSessionModify p) {
        Session s = sessions.get(p.getSessionId());
        ServerData.User u = server.data.users.get(p.getUserId());
        if (s == null || u == null || !s.states.containsKey(c.user.id)) {
            return;
        }
        Connection target = server.online(u.id);
        switch (p.getOperation()) {
        case PTTSessionModify.OPERATION_INVITE:
            if (target != null && u.customerId == c.user.customerId
                    && (!s.states.containsKey(u.id) || s.states.get(u.id) >= PTTSessionNotification.MINIMAL_NEGATIVE_RESPONSE)) {
                s.states.put(u.id, 0);
                PTTSessionRequest r = new PTTSessionRequest(s.type, s.id, server.data.descriptor(s.originator, true));
                if (s.create.getTopic() != null) {
                    r.setTopic(s.create.getTopic());
                }
                r.setRemoteCall(s.create.isRemoteCallAllowed());
                target.send(r);
                for (Map.Entry<Integer, Integer> m : s.states.entrySet()) {
                    Connection member = server.online(m.getKey());
                    if (m.getKey() != u.id) {
                        target.send(notification(s, server.data.users.get(m.getKey()), m.getValue()));
                        if (member != null) {
                            member.send(notification(s, u, 0));
                        }
                    }
                }
            }
            break;
        case PTTSessionModify.OPERATION_REMOVE:
            if (target != null && s.states.containsKey(u.id)) {
                target.send(new PTTSessionModify(s.id, PTTSessionModify.OPERATION_REMOVE, u.id));
            }
            setState(s, u, PTTSessionNotification.RESPONSE_REMOVED);
            break;
        case PTTSessionModify.OPERATION_START_REMOTE_CALL:
        case PTTSessionModify.OPERATION_STOP_REMOTE_CALL:
            // the member's own client starts or stops its call when it hears of state 3 or 4
            if (s.create.isRemoteCallAllowed() && s.states.containsKey(u.id)) {
                PTTSessionNotification n = notification(s, u, p.getOperation());
                for (Integer id : s.states.keySet()) {
                    Connection member = server.online(id);
                    if (member != null && member != c) {
                        member.send(n);
                    }
                }
            }
            break;
        }
    }

    /** A client that goes ends its call and leaves its sessions. */
    void loggedOut(Connection c) {
        stopCall(c);
        for (Connection o : server.loggedIn()) {
            if (o.call != null) {
                o.call.listeners.remove(c);
            }
        }
        for (Session s : new ArrayList<Session>(sessions.values())) {
            setState(s, c.user, PTTSessionNotification.RESPONSE_TIMEOUT_OFFLINE);
        }
    }
}
