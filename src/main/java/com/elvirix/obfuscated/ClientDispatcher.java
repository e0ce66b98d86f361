package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

/**
 * handles multiple clients in a non-blocking way
 * 
 * 
 */
public class ClientDispatcher implements ConnectionCallback, Runnable {

	/**
	 * the number of clients to run
	 */
	private int clientCount;

	/**
	 * a reference to all client instances
	 */
	private VoipClient[] clients = null;

	/**
	 * holder for pending clients waiting to process something.
	 */
	private LinkedList<VoipClient> pendingClients = null;

	/**
	 * Selector for non blocking io
	 */
	public static Selector selector;

	/**
	 * waits for clients which are ready to read something
	 */
	private SelectorReadThread selectorThread = null;

	/**
	 * Vector with loaded users which will be simulated, vector has
	 * Users as elements
	 */
	private Vector<UserTO> users = null;

	/**
	 * Vector with group id's the clients switch between, vector has
	 * Integer as elements
	 */
	private Vector<Integer> groupIds = null;

	/**
	 * a single timer object used to run all tasks
	 */
	private java.util.Timer timer = null;

	/**
	 * flag for ending loop
	 */
	private boolean stopped = false;

	/**
	 * containing thread
	 */
	private Thread thread = null;

	/**
	 * Must hold host, port and customer; port must parse as an integer or createClients throws.
	 */
	private Properties config;

	/**
	 * vector containing voice data for predefined calls
	 */
	Vector<Vector<byte[]>> voiceData = null;

	PacketWriteThread writerThread = null;

	/**
	 * constructor
	 * 
	 * @param users
	 *            vector of users
	 * @param groupIds
	 *            vector of group_id's
	 * @param config
	 *            global configuration
	 * @param voiceData
	 *            voice data for predefined calls
	 */
	public ClientDispatcher(Vector<UserTO> users, Vector<Integer> groupIds, Properties config, Vector<Vector<byte[]>> voiceData) {

		this.groupIds = groupIds;
		this.users = users;
		this.clientCount = users.size();
		this.config = config;
		this.timer = new java.util.Timer("Timer Task");
		this.pendingClients = new LinkedList<VoipClient>();
		this.voiceData = voiceData;

		try {
			// The selector is static and shared by every dispatcher, so it is opened once. If
			// opening fails the error is only printed and selector stays null.
			if (selector == null) {
				selector = SelectorProvider.provider().openSelector();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		thread = new Thread(this);
		// The dispatch loop starts here, so clients are created on this new thread, not the
		// caller's.
		thread.start();
	}

	/**
	 * implementation for a Runnable
	 */
	@Override
	public void run() {

		// Both threads exist before createClients because every client keeps references to them.
		selectorThread = new SelectorReadThread(selector);
		writerThread = new PacketWriteThread();

		createClients();

		// start actions for each client
		for (int i = 0; i < clientCount; i++) {
			// startActions sets each client to disconnected and registers its actions; all of that
			// must happen before scheduleNext reads the state's transitions.
			clients[i].startActions(timer);
		}

		// schedule each client
		for (final VoipClient c : clients) {
			c.scheduleNext(timer);
		}

		// wait for io events and handle packets
		while (!stopped) {

			// take the next active client
			final VoipClient c = this.takeNextClient();

			// client is not null if it has something to process
			if (c != null) {

				// getting a packet from the input queue
				final Packet p = c.takeIncoming();

				// handle packet, then schedule the client's next action
				switch (p.getCode()) {
				case PTTProtocol.PTT_SERVER_GREETING:
					c.setState(c.handleChallenge(p));
					c.scheduleNext(this.timer);
					break;
				case PTTProtocol.PTT_LOGIN_RESPONSE:
					c.setState(c.handleAuthResponse(p));
					c.scheduleNext(this.timer);
					break;
				case PTTProtocol.PTT_GROUP_SWITCH_RESPONSE:
					c.setState(c.handleGroupSwitchResponse(p));
					c.scheduleNext(this.timer);
					break;
				case PTTProtocol.PTT_STARTCALL_RESPONSE:
					c.setState(c.handleStartCallResponse(p));
					c.scheduleNext(this.timer);
					break;
				default:
					break;
				}
			}

			// wait for a client with pending work
			synchronized (pendingClients) {
				// Waits only on an empty queue. onClosed and shutdown notify under the same lock,
				// and stopped is set under it too, so the loop sees the flag after waking.
				if (pendingClients.isEmpty()) {
					try {
						pendingClients.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}

		}

	}

	/**
	 * creates clients from the user vector
	 */
	private void createClients() {

		String host = config.getProperty("host");
		int port = Integer.parseInt(config.getProperty("port"));
		String customer = config.getProperty("customer");

		clients = new VoipClient[clientCount];

		for (int i = 0; i < clientCount; i++) {
			clients[i] = new VoipClient(host, port, customer, users.elementAt(i).getUsername(), users.elementAt(i).getPassword(), this, writerThread, selectorThread, groupIds, voiceData);
		}

	}

	/**
	 * callback for clients
	 */
	@Override
	public void onClosed(VoipClient c) {
		// Called from VoipClient.enqueueIncoming once per received packet.
		synchronized (pendingClients) {
			pendingClients.add(c);
			pendingClients.notifyAll();
		}
	}

	/**
	 * shuts down this task
	 */
	public void shutdown() {

		// The worker threads are interrupted first, then the loop is woken so it can see stopped.
		selectorThread.interrupt();
		writerThread.interrupt();

		synchronized (pendingClients) {
			stopped = true;
			pendingClients.notifyAll();
		}
		// Cancelling the timer stops any further scheduled actions from firing.
		this.timer.cancel();

	}

	/**
	 * @return return client with pending activity
	 */
	private VoipClient takeNextClient() {
		synchronized (pendingClients) {
			if (!pendingClients.isEmpty()) {
				final VoipClient c = pendingClients.getFirst();
				pendingClients.removeFirst();
				return c;
			}
		}
		return null;
	}
}
