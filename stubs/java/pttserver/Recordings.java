// Stands in for the PTT server, which is not in the tree: the calls it records (who spoke, to whom,
// when, and the voice), found again by UserSession.searchCalls and played back to a client on
// UserSession.requestReplay as a call of type 4.
package pttserver;

import de.zaldevex.telco.voip.protocol.PTTCodec;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.CallDataTO;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.GroupTO;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The recorded calls, in the order they began; kept in memory only. */
class Recordings {

    static class Recording {
        final CallDataTO data = new CallDataTO();
        ServerData.User caller;
        PTTCodec codec;
        /** the users who took part, the caller and the listeners */
        final Set<Integer> parties = new HashSet<Integer>();
        final List<byte[]> voice = new ArrayList<byte[]>();
    }

    /** replays are numbered apart from the live calls, so that a client never has both ids at once */
    private int nextReplayId = 1000000;
    private final PTTServer server;
    private final List<Recording> recordings = new ArrayList<Recording>();
    private final Map<Calls.Call, Recording> running = new IdentityHashMap<Calls.Call, Recording>();

    Recordings(PTTServer server) {
        this.server = server;
    }

    /** A call has been announced to its listeners. */
    void started(Calls.Call call, PTTStartCallRequest announce) {
        Recording r = new Recording();
        r.caller = call.caller.user;
        r.codec = announce.getCodec();
        r.parties.add(r.caller.id);
        r.data.setCustomerId(r.caller.customerId);
        r.data.setCallId(call.id);
        r.data.setType(call.type);
        r.data.setStartTime(System.currentTimeMillis());
        r.data.setSender(new UserTO(server.data.descriptor(r.caller, true)));
        r.data.setReceivers(new ArrayList<UserTO>());
        for (Connection l : call.listeners) {
            r.parties.add(l.user.id);
            r.data.addReceiver(new UserTO(server.data.descriptor(l.user, true)));
        }
        ServerData.Group g = server.data.groups.get(call.groupId);
        if (g != null) {
            GroupTO t = new GroupTO();
            t.setGroupId(g.id);
            t.setName(g.name);
            t.setType(g.type);
            r.data.setGroup(t);
        }
        recordings.add(r);
        running.put(call, r);
    }

    void voice(Calls.Call call, byte[] data) {
        Recording r = running.get(call);
        if (r != null) {
            r.voice.add(data);
        }
    }

    /**
     * The calls of the caller's customer that he took part in (an admin or dispatcher: all of them),
     * made by person if that is a user id, of the given types (none: all), begun from .. to, the
     * last resultCount of them (0: all). The stand-in keeps no status or statement of a call.
     */
    List<CallDataTO> search(ServerData.User caller, int person, int[] types, int resultCount, Date from, Date to) {
        boolean all = caller.rights.contains(1) || caller.rights.contains(2);
        List<CallDataTO> l = new ArrayList<CallDataTO>();
        for (Recording r : recordings) {
            long t = r.data.getStartTime();
            if (r.caller.customerId == caller.customerId && (all || r.parties.contains(caller.id))
                    && (person <= 0 || r.caller.id == person) && hasType(types, r.data.getType())
                    && (from == null || t >= from.getTime()) && (to == null || t <= to.getTime())) {
                l.add(r.data);
            }
        }
        return resultCount > 0 && l.size() > resultCount ? new ArrayList<CallDataTO>(l.subList(l.size() - resultCount, l.size())) : l;
    }

    private static boolean hasType(int[] types, int type) {
        if (types == null || types.length == 0) {
            return true;
        }
        for (int t : types) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays the call callId back to c under a new call id, which it returns. The stand-in keeps one
     * recording a call, so the call id alone names it. The replay starts once the answer to this
     * request has gone out, as the client registers its export with that answer.
     */
    int replay(final Connection c, long callId) {
        Recording found = null;
        for (CallDataTO d : search(c.user, 0, null, 0, null, null)) {
            if (d.getCallId() == callId) {
                found = recording(d);
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no recorded call " + callId);
        }
        final Recording r = found;
        final int replayId = nextReplayId++;
        new Thread("PTTServer replay " + replayId) {
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (server) {
                    PTTStartCallRequest start = new PTTStartCallRequest(PTTStartCallRequest.TYPE_REPLAY);
                    start.setServerCallId(replayId);
                    start.setOriginator(r.caller.id);
                    start.setOriginator(server.data.descriptor(r.caller, true));
                    start.setCodec(r.codec);
                    c.send(start);
                    for (byte[] v : r.voice) {
                        c.send(new PTTVoiceData(replayId, v));
                    }
                    c.send(new PTTStopCall(PTTStartCallRequest.TYPE_REPLAY, replayId));
                }
            }
        }.start();
        return replayId;
    }

    private Recording recording(CallDataTO data) {
        for (Recording r : recordings) {
            if (r.data == data) {
                return r;
            }
        }
        return null;
    }
}
