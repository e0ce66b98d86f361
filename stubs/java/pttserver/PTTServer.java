// Stands in for the PTT server, which is not in the tree: a small server on localhost that speaks the
// client's protocol with the project's own packet classes. Started by main, or in-process by tests.
package pttserver;

import de.zaldevex.telco.voip.protocol.packets.PTTBye;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The stand-in PTT server. Usage: {@code PTTServer [port [data file]]}, or the system properties
 * {@code pttserver.port} (default 4374) and {@code pttserver.data} (default
 * stubs/pttserver-data.properties). It listens on the loopback address only; port 0 takes a free
 * port.
 */
public class PTTServer {

    private static final Log log = LogFactory.getLog(PTTServer.class);

    public static final int DEFAULT_PORT = 4374;
    public static final String DEFAULT_DATA = "stubs/pttserver-data.properties";

    final ServerData data;
    final Groups groups;
    final Calls calls;
    final Messages messages;
    final Locations locations;
    final Admin admin;
    final Recordings recordings;

    /** the connections, logged in or not */
    final List<Connection> connections = new ArrayList<Connection>();

    private final int requestedPort;
    private ServerSocket serverSocket;
    private DatagramSocket udpSocket;
    private int nextClientId = 1000;

    public PTTServer(File dataFile, int port) throws IOException {
        this(load(new InputStreamReader(new FileInputStream(dataFile), "UTF-8")), port);
    }

    public PTTServer(Reader dataFile, int port) throws IOException {
        this(load(dataFile), port);
    }

    public PTTServer(Properties data, int port) {
        this.data = new ServerData(data);
        this.requestedPort = port;
        this.groups = new Groups(this);
        this.calls = new Calls(this);
        this.messages = new Messages(this);
        this.locations = new Locations(this);
        this.admin = new Admin(this);
        this.recordings = new Recordings(this);
    }

    private static Properties load(Reader in) throws IOException {
        Properties p = new Properties();
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    /** Opens the port and accepts clients on a thread of its own; returns the bound port. */
    public synchronized int start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread("PTTServer accept") {
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        Socket s = serverSocket.accept();
                        s.setTcpNoDelay(true);
                        Connection c;
                        synchronized (PTTServer.this) {
                            c = new Connection(PTTServer.this, s, nextClientId++);
                            connections.add(c);
                        }
                        new Thread(c, "PTTServer client " + c.clientId).start();
                    } catch (IOException e) {
                        if (!serverSocket.isClosed()) {
                            log.warn("accept failed", e);
                        }
                    }
                }
            }
        };
        accept.start();
        // the clients send call starts and wake-ups by UDP too; they are not needed here, so the
        // port only takes them in
        try {
            udpSocket = new DatagramSocket(getPort(), InetAddress.getLoopbackAddress());
            Thread udp = new Thread("PTTServer UDP") {
                public void run() {
                    DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                    while (!udpSocket.isClosed()) {
                        try {
                            udpSocket.receive(p);
                        } catch (IOException e) {
                            // closed
                        }
                    }
                }
            };
            udp.setDaemon(true);
            udp.start();
        } catch (IOException e) {
            log.warn("UDP port " + getPort() + " is taken: " + e);
        }
        return getPort();
    }

    /** The bound port, or the requested one before start. */
    public int getPort() {
        return serverSocket == null ? requestedPort : serverSocket.getLocalPort();
    }

    /** Closes the port and says Bye to every client. */
    public void stop() throws IOException {
        List<Connection> all;
        synchronized (this) {
            serverSocket.close();
            if (udpSocket != null) {
                udpSocket.close();
            }
            all = new ArrayList<Connection>(connections);
            for (Connection c : all) {
                c.send(new PTTBye(PTTBye.BYE_SERVER_SHUTDOWN, "server stopped"));
                disconnected(c);
            }
        }
        for (Connection c : all) {
            if (!c.isClosed()) {
                c.close();
            }
        }
    }

    /** Called once a connection ends or is replaced: the others learn that its user has gone. */
    void disconnected(Connection c) {
        if (!connections.remove(c)) {
            return;
        }
        if (c.user != null) {
            log.info(c.user.username + " (client " + c.clientId + ") logged out");
            calls.loggedOut(c);
            groups.loggedOut(c);
        }
    }

    /** The connection of a logged-in user, or null. */
    Connection online(int userId) {
        for (Connection c : connections) {
            if (c.user != null && c.user.id == userId) {
                return c;
            }
        }
        return null;
    }

    /** The logged-in connections. */
    List<Connection> loggedIn() {
        List<Connection> l = new ArrayList<Connection>();
        for (Connection c : connections) {
            if (c.user != null) {
                l.add(c);
            }
        }
        return l;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("pttserver.port", "" + DEFAULT_PORT));
        String file = args.length > 1 ? args[1] : System.getProperty("pttserver.data", DEFAULT_DATA);
        // logins and logouts on the console; without a log4j configuration the library's own
        // logging from warnings on
        if (!org.apache.log4j.Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            org.apache.log4j.BasicConfigurator.configure();
            org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.WARN);
        }
        org.apache.log4j.Logger.getLogger("pttserver").setLevel(org.apache.log4j.Level.INFO);
        PTTServer server = new PTTServer(new File(file), port);
        System.out.println("PTT stand-in server on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.start()
                + " with " + file + "; stop it with Ctrl-C");
    }
}
