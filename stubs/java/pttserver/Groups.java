// Stands in for the PTT server, which is not in the tree: groups, memberships, users and statuses,
// what a client learns after its login, and what the others learn when someone comes, goes or changes.
package pttserver;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SearchGroupResultDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SearchUserResultDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTClientLeft;
import de.zaldevex.telco.voip.protocol.packets.PTTClientListRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTClientListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupMembersRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupMembersResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequestNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupSwitchRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMyGroupNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStatusListMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateCurrentGroup;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupMemberRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMyGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUserChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUserResponse;
import de.zaldevex.telco.voip.protocol.packets.SimpleResponse;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Groups, members, users and statuses. Result codes are those of PTTErrorCodes: 0 ok, 1 awaiting
 * confirmation, 2 refused, 11 name in use, 21 no such group, 22 no such user, 30 not allowed,
 * 50 bad request.
 */
class Groups {

    private static final Log log = LogFactory.getLog(Groups.class);

    private final PTTServer server;
    private final ServerData data;

    Groups(PTTServer server) {
        this.server = server;
        this.data = server.data;
    }

    void handle(Connection c, PTTPacket p) {
        switch (p.getCode()) {
        case 20:
            c.send(clientList(((PTTClientListRequest) p).getGroupId()));
            break;
        case 22:
            c.send(myGroups(c.user));
            break;
        case 27:
            switchGroup(c, (PTTGroupSwitchRequest) p);
            break;
        case 52:
            switchStatus(c, (PTTSwitchStatusRequest) p);
            break;
        case 100:
            updateGroup(c, (PTTUpdateGroupRequest) p);
            break;
        case 102:
            searchGroups(c, (PTTSearchGroupRequest) p);
            break;
        case 104:
            ServerData.Group g = visibleGroup(c.user, ((PTTGroupRequest) p).getGroupId());
            PTTGroupResponse r = new PTTGroupResponse();
            r.setGroup(g != null ? descriptor(g) : new GroupDescriptor(((PTTGroupRequest) p).getGroupId(), c.user.customerId, ""));
            c.reply(p, r);
            break;
        case 106:
            updateMyGroup(c, (PTTUpdateMyGroupRequest) p);
            break;
        case 109:
            members(c, (PTTGroupMembersRequest) p);
            break;
        case 111:
            updateMember(c, (PTTUpdateGroupMemberRequest) p);
            break;
        case 120:
            searchUsers(c, (PTTSearchUserRequest) p);
            break;
        case 122:
            PTTUserRequest ur = (PTTUserRequest) p;
            ServerData.User u = data.users.get(ur.getUserId());
            PTTUserResponse resp = new PTTUserResponse();
            if (u != null && u.customerId == c.user.customerId) {
                c.buddies.add(u.id);
                resp.setUser(data.descriptor(u, server.online(u.id) != null));
            } else {
                resp.setUser(new ClientDescriptor(ur.getUserId(), c.user.customerId, 0, 0, "", ""));
            }
            c.reply(p, resp);
            break;
        default:
            log.warn("client " + c.clientId + ": packet " + p.getCode() + " is not handled");
        }
    }

    /** What a client is told after its login, and what the others learn of it. */
    void loggedIn(Connection c) {
        ServerData.User u = c.user;
        ServerData.Group current = data.groups.get(u.groupId);
        if (current == null || !mayEnter(u, current)) {
            u.groupId = 0;
        }
        c.send(new PTTStatusListMessage(data.statusVersion, data.statusList()));
        c.send(myGroups(u));
        c.send(new PTTUpdateCurrentGroup(currentGroup(u)));
        c.send(clientList(u.groupId));
        PTTGroupRequestNotification requests = new PTTGroupRequestNotification();
        for (ServerData.Group g : data.groups.values()) {
            if (ServerData.status(g, u.id) == 5) {
                c.send(clientList(g.id));
            }
            if (data.manages(u, g)) {
                for (Map.Entry<Integer, GroupRightsDescriptor> m : g.members.entrySet()) {
                    if (m.getValue().getStatus() == 1) {
                        requests.addRequest(data.descriptor(data.users.get(m.getKey()), server.online(m.getKey()) != null),
                                new GroupMemberDescriptor(g.id, m.getKey(), new GroupRightsDescriptor(m.getValue())));
                    }
                }
            }
        }
        c.send(requests);
        changed(u, null);
    }

    void loggedOut(Connection c) {
        ServerData.User u = c.user;
        left(u, u.groupId, true);
        PTTUserChanged gone = new PTTUserChanged();
        gone.setClientDescriptor(data.descriptor(u, false));
        for (Connection b : server.loggedIn()) {
            if (b.buddies.contains(u.id) && !watches(b, u.groupId)) {
                b.send(gone);
            }
        }
    }

    private void switchGroup(Connection c, PTTGroupSwitchRequest p) {
        ServerData.User u = c.user;
        int result = 0;
        if (p.getGroupId() != 0) {
            ServerData.Group g = data.groups.get(p.getGroupId());
            if (g == null || g.customerId != u.customerId) {
                result = 21;
            } else if (!mayEnter(u, g)) {
                result = 30;
            } else if (ServerData.status(g, u.id) != 3 && ServerData.status(g, u.id) != 5) {
                // a public group takes anyone who switches to it as a participant
                g.members.put(u.id, participant());
                c.send(myGroup(g, u));
            }
        }
        if (result == 0) {
            moveTo(c, p.getGroupId(), p, new SimpleResponse(28, 0, result));
        } else {
            c.reply(p, new SimpleResponse(28, 0, result));
        }
    }

    void moveTo(Connection c, int groupId) {
        moveTo(c, groupId, null, null);
    }

    /**
     * Puts the client into the group (0: none): the members of both groups are told first, then
     * the client gets the response to its request, if any, its new group and the group's members.
     */
    private void moveTo(Connection c, int groupId, PTTPacket request, PTTPacket response) {
        ServerData.User u = c.user;
        int old = u.groupId;
        u.groupId = groupId;
        if (old != groupId) {
            left(u, old, false);
        }
        changed(u, c);
        if (request != null) {
            c.reply(request, response);
        }
        c.send(new PTTUpdateCurrentGroup(currentGroup(u)));
        c.send(clientList(groupId));
    }

    private void switchStatus(Connection c, PTTSwitchStatusRequest p) {
        ServerData.User u = c.user;
        int statusId = p.getStatusId() == 1 ? u.userStatusId : p.getStatusId();
        if (statusId != 0 && data.statuses.containsKey(statusId)) {
            u.statusId = statusId;
            if (statusId >= 20) {
                u.userStatusId = statusId;
            }
            c.reply(p, new PTTSwitchStatusMessage(PTTSwitchStatusMessage.SWITCH_ACCEPTED, statusId));
            changed(u, c);
        } else {
            c.reply(p, new PTTSwitchStatusMessage(PTTSwitchStatusMessage.SWITCH_REJECTED, u.statusId));
        }
    }

    private void updateGroup(Connection c, PTTUpdateGroupRequest p) {
        ServerData.User u = c.user;
        GroupDescriptor d = p.getGroup();
        PTTUpdateGroupResponse r = new PTTUpdateGroupResponse();
        r.setGroup(d);
        ServerData.Group g = p.getAction() == PTTUpdateGroupRequest.ACTION_NEW ? null : data.groups.get(d.getGroupId());
        String name = d.getGroupName() == null ? "" : d.getGroupName().trim();
        ServerData.Group sameName = data.group(u.customerId, name);
        if (p.getAction() == PTTUpdateGroupRequest.ACTION_NEW) {
            if (name.length() == 0 || d.getType() > 3) {
                r.setResult(50);
            } else if (sameName != null) {
                r.setResult(11);
            } else {
                g = new ServerData.Group();
                g.id = data.nextId(data.groups);
                g.customerId = u.customerId;
                g.ownerId = u.id;
                g.name = name;
                g.type = d.getType();
                set(g, d);
                GroupRightsDescriptor owner = participant();
                owner.setOperator(true);
                g.members.put(u.id, owner);
                data.groups.put(g.id, g);
                r.setResult(0);
                r.setGroup(descriptor(g));
                c.send(myGroup(g, u));
            }
        } else if (g == null || g.customerId != u.customerId) {
            r.setResult(21);
        } else if (!data.manages(u, g)) {
            r.setResult(30);
        } else if (p.getAction() == PTTUpdateGroupRequest.ACTION_UPDATE) {
            if (name.length() > 0 && sameName != null && sameName != g) {
                r.setResult(11);
            } else {
                if (name.length() > 0) {
                    g.name = name;
                }
                if (d.typeSet() && d.getType() <= 3) {
                    g.type = d.getType();
                }
                if (d.getNewOwnerId() > 0 && ServerData.status(g, d.getNewOwnerId()) == 3) {
                    g.ownerId = d.getNewOwnerId();
                }
                set(g, d);
                r.setResult(0);
                r.setGroup(descriptor(g));
                PTTGroupChanged changed = new PTTGroupChanged();
                changed.setGroupDescriptor(descriptor(g));
                for (Connection m : server.loggedIn()) {
                    if (m != c && (ServerData.status(g, m.user.id) != 0 || m.user.groupId == g.id)) {
                        m.send(changed);
                    }
                }
            }
        } else if (p.getAction() == PTTUpdateGroupRequest.ACTION_DELETE) {
            r.setGroup(descriptor(g));
            for (Connection m : server.loggedIn()) {
                if (g.members.containsKey(m.user.id)) {
                    PTTMyGroupNotification gone = new PTTMyGroupNotification();
                    gone.setPartialUpdate(true);
                    gone.addGroup(descriptor(g), new GroupRightsDescriptor(0), data.settings(g, m.user.id));
                    m.send(gone);
                }
            }
            for (Connection m : inGroup(g.id)) {
                m.user.groupId = 0;
                m.send(new PTTUpdateCurrentGroup(currentGroup(m.user)));
            }
            for (ServerData.User m : data.users.values()) {
                if (m.groupId == g.id) {
                    m.groupId = 0;
                }
            }
            data.groups.remove(g.id);
            r.setResult(0);
        } else {
            r.setResult(50);
        }
        c.reply(p, r);
    }

    /** Takes the flags a client set in the descriptor. */
    private static void set(ServerData.Group g, GroupDescriptor d) {
        if (d.voiceModeratedSet()) g.voiceModerated = d.isVoiceModerated();
        if (d.textModeratedSet()) g.textModerated = d.isTextModerated();
        if (d.positionModeratedSet()) g.positionModerated = d.isPositionModerated();
        if (d.temporarySet()) g.temporary = d.isTemporary();
        if (d.awesomeSet()) g.duplex = d.isAwesome();
    }

    private void searchGroups(Connection c, PTTSearchGroupRequest p) {
        String text = p.getSearchText() == null ? "" : p.getSearchText().replace("*", "").toLowerCase();
        PTTSearchGroupResponse r = new PTTSearchGroupResponse();
        for (ServerData.Group g : data.groups.values()) {
            if (visibleGroup(c.user, g.id) != null && g.name.toLowerCase().contains(text)) {
                ServerData.User owner = data.users.get(g.ownerId);
                if (p.hasFlag(PTTSearchGroupRequest.FLAG_REQUEST_OWNER) && owner != null) {
                    r.addResult(new SearchGroupResultDescriptor(descriptor(g), data.descriptor(owner, server.online(owner.id) != null)));
                } else {
                    r.addResult(new SearchGroupResultDescriptor(descriptor(g)));
                }
            }
        }
        c.reply(p, r);
    }

    /**
     * 106: the client's own membership. Status -1 changes the settings only, 0 leaves, 1 asks to
     * join (at once for a public group, else the managers decide), 3 takes an invitation, 5
     * subscribes to a group's members.
     */
    private void updateMyGroup(Connection c, PTTUpdateMyGroupRequest p) {
        ServerData.User u = c.user;
        ServerData.Group g = data.groups.get(p.getGroupId());
        int current = ServerData.status(g, u.id);
        int result = 0;
        int status = current;
        if (g == null || g.customerId != u.customerId) {
            result = 2;
        } else if (p.getStatus() == -1) {
            if (current == 0) {
                result = 2;
            } else {
                data.settings(g, u.id).update(p.getSettings());
            }
        } else if (p.getStatus() == 0) {
            status = 0;
        } else if (p.getStatus() == 1 || p.getStatus() == 3) {
            if (current == 3 || current == 5) {
                // 3 ends a subscription
                status = p.getStatus() == 3 ? 3 : current;
            } else if (current == 2) {
                status = 3; // an invitation is taken in any group type
            } else if (current == 4 || g.type >= 2 || (p.getStatus() == 3 && g.type != 0)) {
                result = 2;
            } else if (g.type == 0) {
                status = 3;
            } else {
                status = 1; // requested: the managers decide; the request itself went through (0)
            }
        } else if (p.getStatus() == 5 && (current == 3 || current == 5)) {
            status = 5;
        } else {
            result = 2;
        }
        c.reply(p, new SimpleResponse(107, 0, result));
        if (status != 0 && p.getStatus() != -1) {
            data.settings(g, u.id).update(p.getSettings());
        }
        if (status != current) {
            setStatus(g, u, status);
            if (status == 5) {
                c.send(clientList(g.id));
            }
            if (status == 0 && u.groupId == g.id) {
                moveTo(c, 0);
            }
        }
    }

    /**
     * 111: a manager invites (2), admits (3), bans or refuses (4), removes (0) or sets rights; a
     * moderator, or anyone in a group of type 0, only invites.
     */
    private void updateMember(Connection c, PTTUpdateGroupMemberRequest p) {
        GroupMemberDescriptor m = p.getMember();
        ServerData.Group g = data.groups.get(m.getGroupId());
        ServerData.User target = data.users.get(m.getUserId());
        int result = 0;
        if (g == null || g.customerId != c.user.customerId) {
            result = 21;
        } else if (target == null || target.customerId != g.customerId) {
            result = 22;
        } else if (!data.manages(c.user, g) && !mayInvite(c.user, g, target, m.getRights())) {
            result = 30;
        }
        c.reply(p, new SimpleResponse(112, 0, result));
        if (result != 0) {
            return;
        }
        int current = ServerData.status(g, target.id);
        int status = m.getRights().statusSet() ? m.getRights().getStatus() : current;
        if (status == 2 && (current == 3 || current == 5)) {
            status = current;
        }
        if (status != current) {
            setStatus(g, target, status);
        }
        GroupRightsDescriptor rights = g.members.get(target.id);
        if (rights != null && rights.update(m.getRights())) {
            rights.setStatus(status);
            Connection t = server.online(target.id);
            if (t != null) {
                t.send(myGroup(g, target));
            }
            if (t != null && target.groupId == g.id) {
                changed(target, null);
            }
        }
        Connection t = server.online(target.id);
        if (t != null && target.groupId == g.id && (status == 0 || status == 4)) {
            moveTo(t, 0);
        }
    }

    /**
     * Sets a membership status and tells the user, and the managers when a request comes or goes.
     */
    private void setStatus(ServerData.Group g, ServerData.User u, int status) {
        int old = ServerData.status(g, u.id);
        if (status == 0) {
            g.members.remove(u.id);
        } else {
            GroupRightsDescriptor r = g.members.get(u.id);
            if (r == null) {
                r = participant();
                g.members.put(u.id, r);
            }
            r.setStatus(status);
        }
        Connection c = server.online(u.id);
        if (c != null) {
            PTTMyGroupNotification n = new PTTMyGroupNotification();
            n.setPartialUpdate(true);
            n.addGroup(descriptor(g), status == 0 ? new GroupRightsDescriptor(0) : new GroupRightsDescriptor(g.members.get(u.id)),
                    data.settings(g, u.id));
            c.send(n);
        }
        if (old == 1 || status == 1) {
            PTTGroupRequestNotification n = new PTTGroupRequestNotification();
            n.setPartialUpdate(true);
            n.addRequest(data.descriptor(u, c != null), new GroupMemberDescriptor(g.id, u.id, new GroupRightsDescriptor(status)));
            for (Connection m : server.loggedIn()) {
                if (m.user != u && data.manages(m.user, g)) {
                    m.send(n);
                }
            }
        }
    }

    private void members(Connection c, PTTGroupMembersRequest p) {
        PTTGroupMembersResponse r = new PTTGroupMembersResponse();
        ServerData.Group g = visibleGroup(c.user, p.getGroupId());
        if (g != null) {
            for (Map.Entry<Integer, GroupRightsDescriptor> m : g.members.entrySet()) {
                ServerData.User u = data.users.get(m.getKey());
                if (u != null && (p.getUserId() <= 0 || p.getUserId() == u.id)) {
                    r.addMember(new GroupMemberDescriptor(g.id, u.id, new GroupRightsDescriptor(m.getValue())));
                    r.addUser(data.descriptor(u, server.online(u.id) != null));
                }
            }
        }
        c.reply(p, r);
    }

    private void searchUsers(Connection c, PTTSearchUserRequest p) {
        String text = p.getSearchtext() == null ? "" : p.getSearchtext().replace("*", "").toLowerCase();
        PTTSearchUserResponse r = new PTTSearchUserResponse();
        for (ServerData.User u : data.users.values()) {
            if (u.customerId == c.user.customerId
                    && (u.username.toLowerCase().contains(text) || u.alias.toLowerCase().contains(text))) {
                boolean online = server.online(u.id) != null;
                if (p.hasFlag(PTTSearchUserRequest.FLAG_REQUEST_POSITION) && u.position != null) {
                    r.addResult(new SearchUserResultDescriptor(data.descriptor(u, online), u.position));
                } else {
                    r.addResult(new SearchUserResultDescriptor(data.descriptor(u, online)));
                }
            }
        }
        c.reply(p, r);
    }

    /**
     * Tells the members of the user's group and those who asked for the user (its buddies) what
     * the user looks like now; not the given connection.
     */
    void changed(ServerData.User u, Connection not) {
        PTTUserChanged p = new PTTUserChanged();
        p.setClientDescriptor(data.descriptor(u, true));
        ServerData.Group g = data.groups.get(u.groupId);
        if (g != null) {
            p.setRightsDescriptor(rights(g, u.id));
            p.setReferencedGroup(u.customerId, g.id);
        }
        for (Connection c : server.loggedIn()) {
            if (c != not && c.user != u && (watches(c, u.groupId) || c.buddies.contains(u.id))) {
                c.send(p);
            }
        }
    }

    /** Tells the members of the group that the user has left it, or gone offline. */
    private void left(ServerData.User u, int groupId, boolean offline) {
        if (groupId == 0) {
            return;
        }
        PTTClientLeft p = new PTTClientLeft(u.id, u.customerId, groupId);
        if (offline) {
            p.setStatus(0);
        }
        for (Connection c : server.loggedIn()) {
            if (c.user != u && watches(c, groupId)) {
                c.send(p);
            }
        }
    }

    /** A client watches the members of its current group and of the groups it subscribed to. */
    boolean watches(Connection c, int groupId) {
        return groupId != 0 && (c.user.groupId == groupId || ServerData.status(data.groups.get(groupId), c.user.id) == 5);
    }

    /** The logged-in clients in the group. */
    List<Connection> inGroup(int groupId) {
        List<Connection> l = new ArrayList<Connection>();
        for (Connection c : server.loggedIn()) {
            if (groupId != 0 && c.user.groupId == groupId) {
                l.add(c);
            }
        }
        return l;
    }

    /** An invitation and nothing more, from a moderator or from anyone in a group of type 0, to a user not banned. */
    private boolean mayInvite(ServerData.User u, ServerData.Group g, ServerData.User target, GroupRightsDescriptor r) {
        GroupRightsDescriptor own = g.members.get(u.id);
        return r.getStatus() == 2 && !r.operatorSet() && !r.moderatorSet() && !r.mutedSet()
                && ServerData.status(g, target.id) != 4 && mayEnter(u, g)
                && (g.type == 0 || (own != null && own.isModerator()));
    }

    private boolean mayEnter(ServerData.User u, ServerData.Group g) {
        int status = ServerData.status(g, u.id);
        return g.customerId == u.customerId && (status == 3 || status == 5 || (g.type == 0 && status != 4));
    }

    /** A group the user may see: of his customer and not locked, unless he belongs to it. */
    private ServerData.Group visibleGroup(ServerData.User u, int groupId) {
        ServerData.Group g = data.groups.get(groupId);
        if (g == null || g.customerId != u.customerId || (g.type == 2 && ServerData.status(g, u.id) == 0)) {
            return null;
        }
        return g;
    }

    GroupDescriptor descriptor(ServerData.Group g) {
        return data.descriptor(g, inGroup(g.id).size());
    }

    private GroupDescriptor currentGroup(ServerData.User u) {
        ServerData.Group g = data.groups.get(u.groupId);
        return g == null ? new GroupDescriptor(0, u.customerId, "") : descriptor(g);
    }

    private static GroupRightsDescriptor participant() {
        GroupRightsDescriptor r = new GroupRightsDescriptor(3);
        r.setOperator(false);
        r.setModerator(false);
        r.setMuted(false);
        return r;
    }

    GroupRightsDescriptor rights(ServerData.Group g, int userId) {
        GroupRightsDescriptor r = g.members.get(userId);
        return r == null ? participant() : new GroupRightsDescriptor(r);
    }

    /** 21: the clients in the group. */
    private PTTClientListResponse clientList(int groupId) {
        PTTClientListResponse r = new PTTClientListResponse(groupId);
        ServerData.Group g = data.groups.get(groupId);
        for (Connection c : inGroup(groupId)) {
            r.addClient(data.descriptor(c.user, true), rights(g, c.user.id));
        }
        return r;
    }

    /** 108 with all groups the user has a membership in. */
    private PTTMyGroupNotification myGroups(ServerData.User u) {
        PTTMyGroupNotification n = new PTTMyGroupNotification();
        n.setPartialUpdate(false);
        for (ServerData.Group g : data.groups.values()) {
            if (g.members.containsKey(u.id)) {
                n.addGroup(descriptor(g), new GroupRightsDescriptor(g.members.get(u.id)), data.settings(g, u.id));
            }
        }
        return n;
    }

    /** 108 with one group. */
    private PTTMyGroupNotification myGroup(ServerData.Group g, ServerData.User u) {
        PTTMyGroupNotification n = new PTTMyGroupNotification();
        n.setPartialUpdate(true);
        n.addGroup(descriptor(g), rights(g, u.id), data.settings(g, u.id));
        return n;
    }

    /** The members of the group who are logged in, as a set of connections. */
    Set<Connection> watchers(int groupId) {
        Set<Connection> s = new LinkedHashSet<Connection>();
        for (Connection c : server.loggedIn()) {
            if (watches(c, groupId)) {
                s.add(c);
            }
        }
        return s;
    }
}
