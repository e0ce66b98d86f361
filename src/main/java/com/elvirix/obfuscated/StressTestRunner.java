/*
 * Runs the stress test on its own thread, started by the constructor. It makes one client per
 * user, all sharing one writer thread and one Timer, and a reader thread polls all of them.
 * Clients report through onConnectionReady into readyQueue. The loop takes each client in turn,
 * hands its next incoming packet to the handler for that code, stores the returned state and
 * schedules the client's next task. When the queue is empty the loop waits on this object's
 * monitor, and onConnectionReady or shutdown wake it.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.util.LinkedList;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

/**
 * StressTestRunner
 * 
 * request handling server structure.
 * Creates all the clients and does the operation pre-scheduling and operation execution.
 * 
 */
public class StressTestRunner implements ConnectionListener, Runnable {

	private Vector<Integer> groupIds = null;

	private Vector<UserTO> users = null;

	private boolean stopRequested = false;

	private Thread thread = null;

	/**
	 * Element i belongs to users element i.
	 */
	private AwesomeVoipClient[] connections = null;

	private int userCount = 0;

	private LinkedList<AwesomeVoipClient> readyQueue = null;

	private PacketReaderThread readerThread = null;

	private Timer timer = null;

	private Properties configProps;

	/**
	 * constructor, starts thread
	 */
	public StressTestRunner(Vector<UserTO> users, Vector<Integer> groupIds, Properties configProps) {
		this.groupIds = groupIds;
		this.users = users;
		userCount = users.size();
		this.configProps = configProps;
		timer = new Timer("Timer Task");

		readyQueue = new LinkedList<AwesomeVoipClient>();

		// The thread starts after every field is set, because run reads them all.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * thread run
	 * 
	 * handles the received packet of every ready connection and waits
	 * whenever no connection is ready, until the test is stopped.
	 */
	@Override
	public void run() {

		createConnections();
		// Created after createConnections, since it iterates the filled array.
		readerThread = new PacketReaderThread(connections);

		// All clients start before any first task is scheduled.
		for (int i = 0; i < userCount; i++)
			connections[i].start(timer);

		for (AwesomeVoipClient c : connections)
			c.scheduleNextTask(timer);

		while (!stopRequested) {

			AwesomeVoipClient client = pollReadyConnection();
			if (client != null) {

				AwesomePacket p = client.pollIncoming();

				// A packet with an unlisted code is dropped, and that client gets no next task
				// from here.
				switch (p.getCode()) {
				case PTTProtocol.PTT_SERVER_GREETING:
					client.setState(client.handleChallenge(p));
					client.scheduleNextTask(timer);
					break;
				case PTTProtocol.PTT_LOGIN_RESPONSE:
					client.setState(client.handleLoginResponse(p));
					client.scheduleNextTask(timer);
					break;
				case PTTProtocol.PTT_STARTCALL_RESPONSE:
					client.setState(client.handleCallResponse(p));
					client.scheduleNextTask(timer);
					break;
				case PTTProtocol.PTT_GROUP_SWITCH_RESPONSE:
					client.setState(client.handleGroupSwitchResponse(p));
					client.scheduleNextTask(timer);
					break;

				default:
					break;
				}
			}

			// More queued clients skip the wait, so they are handled at once.
			synchronized (readyQueue) {
				if (!readyQueue.isEmpty()) {
					continue;
				}
			}

			// Sleeps until onConnectionReady or shutdown calls notifyAll on this object.
			synchronized (this) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * create clients
	 */
	private void createConnections() {
		String host = configProps.getProperty("host");
		int port = Integer.parseInt(configProps.getProperty("port"));
		String customer = configProps.getProperty("customer");

		connections = new AwesomeVoipClient[userCount];

		// One writer thread serves every client.
		PacketWriterThread writerThread = new PacketWriterThread();
		for (int i = 0; i < userCount; i++)
			connections[i] = new AwesomeVoipClient(host, port, customer, users.elementAt(i).getUsername(), users.elementAt(i).getPassword(), this, writerThread, groupIds);
	}

	@Override
	public void onConnectionReady(AwesomeVoipClient client) {
		// Appends under the queue lock, then wakes the run loop through this object's monitor.
		synchronized (readyQueue) {
			readyQueue.add(client);
		}

		synchronized (this) {
			this.notifyAll();
		}
	}

	/**
	 * stop test
	 */
	public void shutdown() {
		// Interrupting the reader ends its polling. The stop flag is set under this object's lock,
		// and the notify wakes the loop so it can exit.
		readerThread.interrupt();
		synchronized (this) {
			stopRequested = true;
			this.notifyAll();
		}
	}

	/**
	 * Poll a ready connection.
	 *
	 * @return the first ready connection or null if none is available
	 */
	private AwesomeVoipClient pollReadyConnection() {

		// Takes the oldest ready client, first in, first out.
		synchronized (readyQueue) {

			if (!readyQueue.isEmpty()) {
				AwesomeVoipClient c = readyQueue.getFirst();
				readyQueue.removeFirst();

				return c;
			}
		}

		return null;
	}

}
