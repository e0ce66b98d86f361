// Stands in for the PTT server, which is not in the tree: the customers, users, groups, memberships
// and statuses it keeps, read from a plain properties file (stubs/pttserver-data.properties).
package pttserver;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTVersion;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The server's data. Read once from the properties; what changes while the server runs is kept in
 * memory only.
 */
class ServerData {

    static class User {
        int id, customerId;
        String username, alias, md5Password, imsi;
        /** the password as an IMSI login sends it, known when the file gives it in plain text */
        String imsiPassword;
        Set<Integer> rights = new HashSet<Integer>();
        /** the group the user is in, also kept between logins */
        int groupId;
        /** the status the user is shown with while logged in; user statuses are kept between logins */
        int statusId = 20;
        /** the last status of 20 and above the user chose, which status 1 returns to */
        int userStatusId = 20;
        PositionDescriptor position;
        final List<PositionDescriptor> track = new ArrayList<PositionDescriptor>();
    }

    static class Group {
        int id, customerId, type, ownerId;
        String name;
        boolean duplex, voiceModerated, textModerated, positionModerated, temporary;
        final Map<Integer, GroupRightsDescriptor> members = new TreeMap<Integer, GroupRightsDescriptor>();
        final Map<Integer, GroupSettingsDescriptor> settings = new TreeMap<Integer, GroupSettingsDescriptor>();
    }

    final Map<Integer, String> customers = new TreeMap<Integer, String>();
    final Map<Integer, User> users = new TreeMap<Integer, User>();
    final Map<Integer, Group> groups = new TreeMap<Integer, Group>();
    final Map<Integer, StatusDescriptor> statuses = new TreeMap<Integer, StatusDescriptor>();
    int statusVersion;
    /** client type id to the version and download address of its software update */
    final Map<Integer, String[]> updates = new TreeMap<Integer, String[]>();

    ServerData(Properties p) {
        statusVersion = Integer.parseInt(p.getProperty("statusversion", "1").trim());
        for (String key : p.stringPropertyNames()) {
            String[] k = key.split("\\.");
            if (k.length != 2 || !k[1].matches("\\d+")) {
                continue;
            }
            int id = Integer.parseInt(k[1]);
            String[] v = p.getProperty(key).split(",");
            for (int i = 0; i < v.length; i++) {
                v[i] = v[i].trim();
            }
            if (k[0].equals("customer")) {
                customers.put(id, v[0]);
            } else if (k[0].equals("status")) {
                statuses.put(id, new StatusDescriptor(id, Integer.parseInt(v[0]), Integer.parseInt(v[1]), v[2]));
            } else if (k[0].equals("user")) {
                User u = new User();
                u.id = id;
                u.customerId = Integer.parseInt(v[0]);
                u.username = v[1];
                u.md5Password = md5Password(v[2], v[1]);
                u.alias = v[3];
                for (String r : v[4].split("\\s+")) {
                    u.rights.add(Integer.valueOf(r));
                }
                if (v.length > 5 && !MD5.isMD5String(v[2])) {
                    u.imsi = v[5];
                    u.imsiPassword = md5Password(v[2], v[5]);
                }
                users.put(id, u);
            } else if (k[0].equals("group")) {
                Group g = new Group();
                g.id = id;
                g.customerId = Integer.parseInt(v[0]);
                g.name = v[1];
                g.type = Integer.parseInt(v[2]);
                g.ownerId = Integer.parseInt(v[3]);
                g.duplex = v.length > 4 && v[4].equals("duplex");
                groups.put(id, g);
            } else if (k[0].equals("update")) {
                updates.put(id, v);
            }
        }
        for (String key : p.stringPropertyNames()) {
            if (!key.startsWith("member.")) {
                continue;
            }
            Group g = groups.get(Integer.valueOf(key.substring(7)));
            for (String entry : p.getProperty(key).split(",")) {
                String[] e = entry.trim().split(":");
                GroupRightsDescriptor r = new GroupRightsDescriptor(3);
                r.setOperator(false);
                r.setModerator(false);
                r.setMuted(false);
                for (int i = 1; i < e.length; i++) {
                    if (e[i].equals("op")) r.setOperator(true);
                    else if (e[i].equals("mod")) r.setModerator(true);
                    else if (e[i].equals("muted")) r.setMuted(true);
                    else r.setStatus(Integer.parseInt(e[i]));
                }
                g.members.put(Integer.valueOf(e[0]), r);
            }
        }
        // a user starts in the first group he is a participant of
        for (Group g : groups.values()) {
            for (Map.Entry<Integer, GroupRightsDescriptor> m : g.members.entrySet()) {
                User u = users.get(m.getKey());
                if (u != null && u.groupId == 0 && m.getValue().getStatus() == 3) {
                    u.groupId = g.id;
                }
            }
        }
    }

    /** The software update for a client of the given type and version, or null if it has the newest. */
    SoftwareUpdateDescriptor update(PTTClientType type, PTTVersion version) {
        String[] u = updates.get(type.getId());
        if (u == null || !version.lowerThan(u[0])) {
            return null;
        }
        SoftwareUpdateDescriptor d = new SoftwareUpdateDescriptor();
        d.version = u[0];
        d.downloadUrl = u[1];
        return d;
    }

    /** The password as the clients send it: MD5(password + lower-case name), unless already so. */
    static String md5Password(String password, String name) {
        return MD5.isMD5String(password) ? password : MD5.getMD5HexAscii(password + name.toLowerCase());
    }

    int nextId(Map<Integer, ?> map) {
        return map.isEmpty() ? 1 : ((TreeMap<Integer, ?>) map).lastKey() + 1;
    }

    User user(int customerId, String name) {
        for (User u : users.values()) {
            if (u.customerId == customerId && u.username.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    int customerId(String name) {
        for (Map.Entry<Integer, String> c : customers.entrySet()) {
            if (c.getValue().equalsIgnoreCase(name)) {
                return c.getKey();
            }
        }
        return -1;
    }

    Group group(int customerId, String name) {
        for (Group g : groups.values()) {
            if (g.customerId == customerId && g.name.equalsIgnoreCase(name)) {
                return g;
            }
        }
        return null;
    }

    /** The membership status of the user in the group, 0 if none. */
    static int status(Group g, int userId) {
        GroupRightsDescriptor r = g == null ? null : g.members.get(userId);
        return r == null ? 0 : r.getStatus();
    }

    /** Owners, operators and admins manage a group. */
    boolean manages(User u, Group g) {
        GroupRightsDescriptor r = g.members.get(u.id);
        return g.ownerId == u.id || (r != null && r.isOperator()) || (u.rights.contains(1) && u.customerId == g.customerId);
    }

    ClientDescriptor descriptor(User u, boolean online) {
        return new ClientDescriptor(u.id, u.customerId, online ? u.groupId : 0, online ? u.statusId : 0, u.username, u.alias);
    }

    GroupDescriptor descriptor(Group g, int onlineCount) {
        GroupDescriptor d = new GroupDescriptor(g.id, g.customerId, g.name);
        d.setOwnerId(g.ownerId);
        d.setType(g.type);
        d.setVoiceModerated(g.voiceModerated);
        d.setTextModerated(g.textModerated);
        d.setPositionModerated(g.positionModerated);
        d.setIsTemporary(g.temporary);
        d.setIsAwesome(g.duplex);
        d.onlineMemberCount = onlineCount;
        return d;
    }

    GroupSettingsDescriptor settings(Group g, int userId) {
        GroupSettingsDescriptor s = g.settings.get(userId);
        if (s == null) {
            s = new GroupSettingsDescriptor();
            s.setFavourite(false);
            s.setExpanded(false);
            g.settings.put(userId, s);
        }
        return s;
    }

    StatusDescriptor[] statusList() {
        return statuses.values().toArray(new StatusDescriptor[0]);
    }
}
