// Stands in for the PTT server, which is not in the tree: the admin calls (packets 40 and 41) that
// the project's code makes through ProxyFactory, on the same data as the rest of the server.
package pttserver;

import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTBye;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeResult;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessDeniedException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.CallDataTO;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.ObjectNotExistsException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UniqueKeyViolationException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.WaypointTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A 40 names an interface of protocol.rmi.interfaces, a method and its Java-serialized arguments.
 * The method of the same name and arity in the nested class of the same name answers; a 41 with
 * result 1 carries its return value, result 2 the exception it threw.
 */
class Admin {

    private static final Log log = LogFactory.getLog(Admin.class);

    private final PTTServer server;
    private final Map<String, Object> interfaces = new HashMap<String, Object>();
    /** the connection whose call runs; calls run one at a time under the server's lock */
    private Connection caller;

    Admin(PTTServer server) {
        this.server = server;
        interfaces.put("UserSession", new UserSession());
        interfaces.put("UserEditor", new UserEditor());
    }

    void invoke(Connection c, PTTInvokeRequest p) {
        int result = PTTInvokeResult.RESULT_NORMAL;
        Object value;
        try {
            Object[] args = (Object[]) new ObjectInputStream(new ByteArrayInputStream(p.getArgs())).readObject();
            if (args == null) {
                args = new Object[0];
            }
            Object target = interfaces.get(p.getIntf());
            Method method = null;
            for (Method m : target == null ? new Method[0] : target.getClass().getDeclaredMethods()) {
                if (m.getName().equals(p.getMethod()) && m.getParameterTypes().length == args.length) {
                    method = m;
                }
            }
            if (method == null) {
                throw new UnsupportedOperationException(p.getIntf() + "." + p.getMethod() + " is not offered");
            }
            caller = c;
            value = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            result = PTTInvokeResult.RESULT_EXCEPTION;
            value = e.getCause();
        } catch (Exception e) {
            result = PTTInvokeResult.RESULT_EXCEPTION;
            value = e;
        }
        if (result != PTTInvokeResult.RESULT_NORMAL) {
            log.info(p.getIntf() + "." + p.getMethod() + " failed: " + value);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ObjectOutputStream o = new ObjectOutputStream(out);
            o.writeObject(value);
            o.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        c.send(new PTTInvokeResult(p.hasPacketId() ? p.getId() : 0, result, out.toByteArray()));
    }

    private ServerData.User admin() throws AccessDeniedException {
        if (!caller.user.rights.contains(1)) {
            throw new AccessDeniedException();
        }
        return caller.user;
    }

    private ServerData.User user(int userId) throws AccessDeniedException, ObjectNotExistsException {
        ServerData.User u = server.data.users.get(userId);
        if (u == null || u.customerId != admin().customerId) {
            throw new ObjectNotExistsException(ObjectNotExistsException.USER);
        }
        return u;
    }

    private UserTO transfer(ServerData.User u) {
        UserTO t = new UserTO();
        t.setUserId(u.id);
        t.setUsername(u.username);
        t.setAlias(u.alias);
        t.setActiveGroupId(u.groupId);
        t.setImsi(u.imsi);
        t.addRightCodes(u.rights);
        return t;
    }

    /** protocol.rmi.interfaces.UserSession */
    class UserSession {
        public Set<Integer> getRightCodes() {
            return new HashSet<Integer>(caller.user.rights);
        }

        /** The recorded calls (see Recordings.search); status and statement are not kept. */
        public List<CallDataTO> searchCalls(int person, int status, int statement, int[] types, int resultCount, Date from, Date to) {
            return server.recordings.search(caller.user, person, types, resultCount, from, to);
        }

        /** Plays a recorded call back to the caller; see Recordings.replay. */
        public int requestReplay(int recordingId, long callId) {
            return server.recordings.replay(caller, callId);
        }
    }

    /** protocol.rmi.interfaces.UserEditor */
    class UserEditor {
        public List<UserTO> getAllUsers() throws AccessDeniedException {
            return getAllUsers(admin().customerId);
        }

        public List<UserTO> getAllUsers(int customerId) throws AccessDeniedException {
            List<UserTO> l = new ArrayList<UserTO>();
            for (ServerData.User u : server.data.users.values()) {
                if (u.customerId == customerId && customerId == admin().customerId) {
                    l.add(transfer(u));
                }
            }
            return l;
        }

        public UserTO getUser(int userId) throws AccessDeniedException, ObjectNotExistsException {
            return transfer(user(userId));
        }

        /** The password is taken as the clients send it (see ServerData.md5Password). */
        public int createUser(UserTO t) throws AccessDeniedException, UniqueKeyViolationException {
            ServerData.User a = admin();
            if (t.getUsername() == null || t.getPassword() == null || server.data.user(a.customerId, t.getUsername()) != null) {
                throw new UniqueKeyViolationException(UniqueKeyViolationException.USER_NAME);
            }
            ServerData.User u = new ServerData.User();
            u.id = server.data.nextId(server.data.users);
            u.customerId = a.customerId;
            u.username = t.getUsername();
            u.alias = t.getAlias() != null ? t.getAlias() : t.getUsername();
            u.md5Password = ServerData.md5Password(t.getPassword(), t.getUsername());
            u.rights.add(3);
            if (t.getRightCodes() != null) {
                u.rights.addAll(t.getRightCodes());
            }
            ServerData.Group g = server.data.groups.get(t.getActiveGroupId());
            if (g != null && g.customerId == a.customerId) {
                g.members.put(u.id, server.groups.rights(g, u.id));
                u.groupId = g.id;
            }
            server.data.users.put(u.id, u);
            return u.id;
        }

        /** The user's positions from .. to, the last resultCount of them (0: all). */
        public List<WaypointTO> getWaypoints(int userId, int resultCount, Date from, Date to)
                throws AccessDeniedException, ObjectNotExistsException {
            ServerData.User u = server.data.users.get(userId);
            if (u == null || u.customerId != caller.user.customerId) {
                throw new ObjectNotExistsException(ObjectNotExistsException.USER);
            }
            if (u != caller.user && !caller.user.rights.contains(1) && !caller.user.rights.contains(2)) {
                throw new AccessDeniedException();
            }
            List<WaypointTO> l = new ArrayList<WaypointTO>();
            for (PositionDescriptor p : u.track) {
                if ((from == null || p.getTimestamp() >= from.getTime()) && (to == null || p.getTimestamp() <= to.getTime())) {
                    WaypointTO w = new WaypointTO();
                    w.setUserId(u.id);
                    w.setLatitude(p.getLatitude());
                    w.setLongitude(p.getLongitude());
                    w.setTimestamp(new Date(p.getTimestamp()));
                    l.add(w);
                }
            }
            return resultCount > 0 && l.size() > resultCount ? new ArrayList<WaypointTO>(l.subList(l.size() - resultCount, l.size())) : l;
        }

        public List<WaypointTO> getWaypoints(int userId, Date from, Date to) throws AccessDeniedException, ObjectNotExistsException {
            return getWaypoints(userId, 0, from, to);
        }

        public void deleteUser(int userId) throws AccessDeniedException, ObjectNotExistsException {
            ServerData.User u = user(userId);
            Connection c = server.online(u.id);
            if (c != null) {
                c.send(new PTTBye(PTTBye.BYE_KICKED, "user deleted"));
                server.disconnected(c);
                c.close();
            }
            server.data.users.remove(u.id);
            for (ServerData.Group g : server.data.groups.values()) {
                g.members.remove(u.id);
                g.settings.remove(u.id);
            }
        }
    }
}
