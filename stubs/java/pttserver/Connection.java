// Stands in for the PTT server, which is not in the tree: one client connection, its greeting, time
// sync, login, keep-alive and Bye, and the dispatch of each request to the part that answers it.
package pttserver;

import com.elvirix.obfuscated.BasePttSocket;
import com.elvirix.obfuscated.PacketFragment;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTAutoConfigRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTAutoConfigResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTBye;
import de.zaldevex.telco.voip.protocol.packets.PTTChangeNotificationSubscription;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTServerGreeting;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The server end of one client's socket. It reads with the library's own socket class, which also
 * answers keep-alive requests; every packet is handled under the server's lock.
 */
class Connection extends BasePttSocket implements Runnable {

    private static final Log log = LogFactory.getLog(Connection.class);

    final PTTServer server;
    /** sent in the greeting; the salt of the login and the client's id */
    final int clientId;
    /** the logged-in user, null before the login */
    ServerData.User user;
    /** the flags of the client's subscription (packet 32) */
    int subscriptions;
    /** the users whose state this client asked for (packet 122), its buddies */
    final Set<Integer> buddies = new HashSet<Integer>();
    /** the call this client is making */
    Calls.Call call;

    Connection(PTTServer server, Socket socket, int clientId) throws IOException {
        super(netSocket(socket));
        this.server = server;
        this.clientId = clientId;
        setName("client " + clientId);
    }

    private static PTTNetSocket netSocket(final Socket s) {
        return new PTTNetSocket() {
            public InputStream getInputStream() throws IOException {
                return s.getInputStream();
            }

            public OutputStream getOutputStream() throws IOException {
                return s.getOutputStream();
            }

            public String getRemoteSocketAddress() {
                return "" + s.getRemoteSocketAddress();
            }

            public void setUdpPort(int localPort) throws IOException {
                throw new IOException("no UDP on the server side");
            }

            public void sendUdpPacket(byte[] data) throws IOException {
                throw new IOException("no UDP on the server side");
            }

            public void startTls(boolean secure) throws IOException {
                throw new IOException("TLS is not offered");
            }

            public void close() throws IOException {
                s.close();
            }
        };
    }

    public void run() {
        try {
            send(new PTTServerGreeting(PTTProtocol.PTT_VERSIONMAJOR, PTTProtocol.PTT_VERSIONMINOR,
                    PTTProtocol.PTT_VERSIONBUILD, clientId, System.currentTimeMillis()));
            boolean open = true;
            while (open && !isClosed()) {
                PTTPacket p = readPacket();
                synchronized (server) {
                    open = handle(p);
                }
            }
        } catch (Exception e) {
            if (!isClosed()) {
                log.debug("connection " + clientId + " ended: " + e);
            }
        } finally {
            synchronized (server) {
                server.disconnected(this);
            }
            if (!isClosed()) {
                close();
            }
        }
    }

    /** Handles one packet; false ends the connection. */
    private boolean handle(PTTPacket p) throws IOException {
        switch (p.getCode()) {
        case 3: // keep-alive, answered by readPacket
        case 4:
        case 5: // the configure packet of a TLS start; TLS is not offered
        case 9: // time sync acknowledge
        case 13: // a listener's answer to a relayed call
            if (p.getCode() == 13 && user != null) {
                server.calls.listenerAnswer(this, (de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse) p);
            }
            return true;
        case 6:
            return false;
        case 7:
            send(new PTTTimesyncResponse(System.currentTimeMillis()));
            return true;
        case 1:
            return login((PTTLoginRequest) p);
        case 16:
            autoConfig((PTTAutoConfigRequest) p);
            return true;
        }
        if (user == null) {
            log.warn("client " + clientId + " sent packet " + p.getCode() + " before its login");
            return true;
        }
        switch (p.getCode()) {
        case 32:
            subscriptions = ((PTTChangeNotificationSubscription) p).getSubscriptions();
            return true;
        case 11:
        case 14:
        case 15:
        case 18:
        case 42:
        case 44:
        case 46:
            server.calls.handle(this, p);
            return true;
        case 35:
        case 70:
            server.locations.handle(this, p);
            return true;
        case 40:
            server.admin.invoke(this, (de.zaldevex.telco.voip.protocol.packets.PTTInvokeRequest) p);
            return true;
        case 81:
        case 88:
        case 89:
            server.messages.handle(this, p);
            return true;
        default:
            server.groups.handle(this, p);
            return true;
        }
    }

    private boolean login(PTTLoginRequest p) throws IOException {
        ServerData data = server.data;
        ServerData.User u = null;
        if (p.getLoginId() != null && p.getLoginId().length() > 0 && p.getUsername() == null) {
            // IMSI login: the id is MD5(imsi), the password is made with the lower-case IMSI
            for (ServerData.User c : data.users.values()) {
                if (c.imsi != null && MD5.getMD5HexAscii(c.imsi).equals(p.getLoginId())
                        && c.imsiPassword != null && MD5.getMD5HexAscii(c.imsiPassword + clientId).equals(p.getPassword())) {
                    u = c;
                }
            }
        } else if (p.getCustomer() != null && p.getUsername() != null) {
            ServerData.User c = data.user(data.customerId(p.getCustomer()), p.getUsername());
            if (c != null && MD5.getMD5HexAscii(c.md5Password + clientId).equalsIgnoreCase(p.getPassword())) {
                u = c;
            }
        }
        if (u == null) {
            log.info("login refused for " + p.getCustomer() + "/" + p.getUsername());
            send(new PTTLoginResponse(PTTLoginResponse.RESULT_WRONG_USER));
            return true; // the client closes the connection once it has read the refusal
        }
        Connection other = server.online(u.id);
        if (other != null) {
            if (other.clientId != p.getKickClientId()) {
                PTTLoginResponse r = new PTTLoginResponse(PTTLoginResponse.RESULT_ALREADY_LOGGED_IN);
                r.setLoggedInClientId(other.clientId);
                send(r);
                return true;
            }
            other.send(new PTTBye(PTTBye.BYE_KICKED, "logged in elsewhere"));
            server.disconnected(other);
            other.close();
        }
        if (p.hasFlag(PTTLoginRequest.FLAG_STATUS) && p.getFavoredStatusId() >= 20 && data.statuses.containsKey(p.getFavoredStatusId())) {
            u.userStatusId = p.getFavoredStatusId();
        }
        u.statusId = u.userStatusId;
        user = u;
        log.info(u.username + " (" + data.customers.get(u.customerId) + ") logged in as client " + clientId);
        send(new PTTLoginResponse(data.descriptor(u, true), data.customers.get(u.customerId), server.getPort(), data.update(p.getClientType(), p.getClientVersion())));
        server.groups.loggedIn(this);
        server.messages.loggedIn(this);
        return true;
    }

    /** Answers 16 for a user whose IMSI is known with the IMSI login data, else result 1. */
    private void autoConfig(PTTAutoConfigRequest p) throws IOException {
        for (ServerData.User u : server.data.users.values()) {
            if (u.imsiPassword != null && MD5.getMD5HexAscii(u.imsi).equals(p.getImsiMd5())) {
                PTTAutoConfigResponse r = new PTTAutoConfigResponse(p.hasPacketId() ? p.getId() : 0, 0);
                r.addParam(new ParameterDescriptor(13, "0"));
                r.addParam(new ParameterDescriptor(17, u.imsiPassword));
                send(r);
                return;
            }
        }
        send(new PTTAutoConfigResponse(p.hasPacketId() ? p.getId() : 0, 1));
    }

    /** Queues a packet; a closed connection drops it. */
    void send(PTTPacket p) {
        try {
            sendPacket(p);
        } catch (IOException e) {
            log.debug("client " + clientId + ": dropped packet " + p.getCode());
        }
    }

    /** Gives the response the id of the request, if it has one, and sends it. */
    void reply(PTTPacket request, PTTPacket response) {
        if (request.hasPacketId()) {
            response.setRequestId(request.getId());
        }
        send(response);
    }

    @Override
    public void onPacketQueued(PTTPacket packet) {
    }

    @Override
    public void onFragmentSent(PacketFragment fragment) {
    }

    @Override
    public void onPacketRead(PTTPacket packet) {
    }

    @Override
    public void onFragmentRead(PacketFragment fragment) {
    }
}
