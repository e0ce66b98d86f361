/*
 * Drives one simulated push-to-talk client over a TCP socket as a timed state machine. start sets
 * the state to disconnected and creates tasks tied to client states. scheduleNextTask then puts
 * the earliest task of the current state on a Timer. Each step method (connect, disconnect, the
 * handle and send methods) returns the ClientState to move to next. Incoming packets go from
 * readPacket into incomingQueue and are announced to the listener, which takes them with
 * pollIncoming; outgoing packets are appended to outgoingQueue and the client is put on the shared
 * PacketWriterThread's writeQueue, while pollOutgoing hands the packets out. The socket fields,
 * setState and nextSequence share this client's monitor, while each queue is locked on itself.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.audio.J2SESpeexEncoder;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;
import de.zaldevex.telco.voip.stresstest.awesome.AwesomeTest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.Vector;

public class AwesomeVoipClient implements ConnectionListener {

	// conection data
	private String host = null;
	/**
	 * host and port are set only by the constructor, so every connect opens the same address.
	 */
	private int port = -1;

	// loging data
	public String customer = null;
	public String user = null;
	public String password = null;
	/**
	 * Filled from the login response by handleLoginResponse; it keeps its old value when login
	 * fails.
	 */
	public int userId;

	// net data
	public Socket socket = null;
	/**
	 * Along with socket, set by connect and cleared to null by disconnect, both while holding this
	 * client's monitor.
	 */
	public InputStream in = null;
	public OutputStream out = null;

	/**
	 * Handed to PacketCodec.readPacket on every call so the codec can keep data between reads;
	 * only readPacket uses it.
	 */
	private HashMap<Integer, ByteArrayOutputStream> partialPackets = new HashMap<Integer, ByteArrayOutputStream>();


	/**
	 * Each queue is used as its own lock; packets are appended at the end and taken from the
	 * front, so order is first in, first out.
	 */
	public LinkedList<AwesomePacket> incomingQueue = null;
	public LinkedList<AwesomePacket> outgoingQueue = null;

	/**
	 * Receives onConnectionReady once per queued incoming packet.
	 */
	ConnectionListener listener = null;

	/**
	 * Current step of the state machine; null until start sets it to disconnected, and
	 * scheduleNextTask reads its task list.
	 */
	public ClientState state = null;

	/**
	 * Last value handed out by nextSequence; stays within 0 to 16383.
	 */
	int sequence = 0;

	// states
	public ClientState disconnected = new ClientState("disconnected");
	public ClientState connected = new ClientState("connected");
	public ClientState loggedIn = new ClientState("loged in");
	public ClientState waitLoginResponse = new ClientState("wait for log in response");
	public ClientState waitGroupSwitchResponse = new ClientState("wait for switch group response");
	public ClientState waitStartCallResponse = new ClientState("wait for start call response");
	public ClientState speaking = new ClientState("speaking");

	PacketWriterThread writerThread;
	
	private Vector<ClientStateTask> tasks;
	
	/**
	 * Group ids from which sendGroupSwitch picks at random.
	 */
	private Vector<Integer> groups;
	

	public AwesomeVoipClient(String host, int port, String customer, String user, String password, ConnectionListener listener, PacketWriterThread writerThread, Vector<Integer> groups) {

		this.host = host;
		this.port = port;

		this.customer = customer;
		this.user = user;
		this.password = password;

		incomingQueue = new LinkedList<AwesomePacket>();
		outgoingQueue = new LinkedList<AwesomePacket>();

		this.listener = listener;
		
		this.writerThread = writerThread;
		
		this.tasks = new Vector<ClientStateTask>();
		
		this.groups = groups;
	}

	/**
	 * Closes input, output and socket in that order; the finally clears all three even when a
	 * close throws, and the result is the disconnected state either way.
	 */
	public ClientState disconnect() {

		synchronized (this) {
			try {
				in.close();
				out.close();
				socket.close();
				// connection closed now state is disconnected
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				in = null;
				out = null;
				socket = null;
			}
		}

		return disconnected;
	}

	/**
	 * Any failure opening the socket or its streams keeps the client disconnected; the buffered
	 * output needs a flush before written bytes reach the socket.
	 */
	public ClientState connect() {
		System.out.println(this.user + ": open socket");
		synchronized (this) {
			try {
				socket = new Socket(host, port);
				in = new BufferedInputStream(socket.getInputStream());
				out = new BufferedOutputStream(socket.getOutputStream());
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return disconnected;
			} catch (IOException e) {
				e.printStackTrace();
				return disconnected;
			}
		}

		// connection successed, state is connected now.
		return connected;
	}

	/**
	 * Reads a signed int result code, skips one varint, then reads the user id; any result other
	 * than PTTLoginResponse.RESULT_OK, or a read error, falls back to connected.
	 */
	public ClientState handleLoginResponse(AwesomePacket ap) {

		try {
			int responseCode = WireFormat.readSignedInt(ap.payloadStream);
			if (responseCode != PTTLoginResponse.RESULT_OK) {
				System.out.println("Authentication failed or user already logged in.");
				return this.connected;
			}
			
			// skip the next value
			WireFormat.readVarInt(ap.payloadStream);

			userId = WireFormat.readSignedInt(ap.payloadStream);
			
			System.out.println(user + " logged in with userId: " + this.userId);
			
			return loggedIn;
		} catch (IOException e) {
			e.printStackTrace();
			return this.connected;
		}
	}

	/**
	 * Consumes the challenge in field order: a string and three ints are skipped, the salt is
	 * read, and a trailing long is read and dropped. The password is sent as the MD5 hex of the
	 * password followed by the salt in decimal, so password "pw" with salt 42 hashes "pw42".
	 */
	public ClientState handleChallenge(AwesomePacket ap) {
		try {
			// skip the fields in front of the salt
			WireFormat.readString(ap.payloadStream);
			WireFormat.readSignedInt(ap.payloadStream);
			WireFormat.readSignedInt(ap.payloadStream);
			WireFormat.readSignedInt(ap.payloadStream);

			int salt = WireFormat.readSignedInt(ap.payloadStream);

			WireFormat.readSignedLong(ap.payloadStream);

			// send Login
			System.out.println(this.user + ": send login packet");
			
			AwesomePacket loginPacket = new AwesomePacket(PTTProtocol.PTT_LOGIN_REQUEST);

			ProtoWriter.writeSInt32(loginPacket.body, 2);

			ProtoWriter.writeSInt32(loginPacket.body, 0);

			ProtoWriter.writeSInt32(loginPacket.body, 30);

			ProtoWriter.writeSInt32(loginPacket.body, 1);

			ProtoWriter.writeVarint64(loginPacket.body, 19);

			ProtoWriter.writeSInt32(loginPacket.body, 1);

			ProtoWriter.writeSInt32(loginPacket.body, 3);

			// credentials, the password is hashed together with the salt
			ProtoWriter.writeString(loginPacket.body, this.customer);
			ProtoWriter.writeString(loginPacket.body, this.user);
			ProtoWriter.writeString(loginPacket.body, MD5.getMD5HexAscii(this.password + salt));

			sendPacket(loginPacket);

		} catch (IOException e) {
			e.printStackTrace();
			return this.connected;
		}

		// Success only means the login packet was queued; the reply is still to come.
		return this.waitLoginResponse;
	}

	/**
	 * A null result from the codec queues and announces nothing.
	 */
	public void readPacket() throws IOException {

		AwesomePacket pp = PacketCodec.readPacket(in, partialPackets);

		if (pp != null) {
			enqueueIncoming(pp);
		}
	}

	/**
	 * The listener is called after the queue lock is released, so other threads are not held up
	 * while it runs, and it finds the packet already queued.
	 */
	public void enqueueIncoming(AwesomePacket ap) {
		synchronized (incomingQueue) {
			incomingQueue.add(ap);
		}

		// inform listener that there is a packet to process
		listener.onConnectionReady(this);
	}

	/**
	 * Returns the oldest packet, or null when the queue is empty.
	 */
	public AwesomePacket pollIncoming() {
		synchronized (incomingQueue) {
			if(!incomingQueue.isEmpty()) {
				AwesomePacket pp = incomingQueue.getFirst();
				incomingQueue.removeFirst();
				return pp;
			}
		}
		return null;
	}

	// put outgoint packets into outgoingQueue
	private void sendPacket(AwesomePacket ap) {

		// The packet is queued before the client goes on writeQueue, so whoever takes the client
		// from writeQueue finds the packet already there; one client entry is added per packet.
		synchronized (outgoingQueue) {
			outgoingQueue.add(ap);
		}

		// for offthread writing

		synchronized (writerThread.writeQueue) {
			writerThread.writeQueue.add(this);
			// Wakes every thread waiting on writeQueue; notifyAll must be called while holding its
			// monitor.
			writerThread.writeQueue.notifyAll();
		}
	}

	// get outgoint packets from outgoingQueue
	public AwesomePacket pollOutgoing() {
		// LinkedList.getFirst throws NoSuchElementException on an empty queue, so this may be
		// called only once per packet added by sendPacket.
		AwesomePacket ap = null;

		synchronized (outgoingQueue) {
			ap = outgoingQueue.getFirst();
			outgoingQueue.removeFirst();
		}

		return ap;
	}

	/**
	 * Compares by ClientState.equals, which matches states by the hash of their names.
	 */
	public boolean isCurrentState(ClientState state) {
		return state.equals(this.state);
	}

	/**
	 * Schedules only the one task of the current state with the smallest nextTime; each nextTime
	 * call draws a new random delay, so the time kept for the winner is the one handed to the
	 * timer. For times now+5000 and now+2000 the second task runs in two seconds. With no tasks
	 * nothing is scheduled.
	 */
	public void scheduleNextTask(Timer timer) {
		if (!this.state.tasks.isEmpty()) {
			long nextTime = Long.MAX_VALUE;
			ClientStateTask next = null;

			for (ClientStateTask a : this.state.tasks) {
				long at = a.nextTime();
				if (nextTime > at) {
					nextTime = at;
					next = a;
				}
			}

			if (next != null) {
				timer.schedule(next.toTask(this), new Date(nextTime));
			}
		}

	}

	/**
	 * Sends a random position and leaves the state unchanged, also on a write error; the
	 * descriptor's second argument falls in [12, 112) and its third in [40, 70).
	 */
	public ClientState sendPositionUpdate() {
		System.out.println(this.user + ": send position update");
		try {
			AwesomePacket ap = new AwesomePacket(PTTProtocol.PTT_POSITION_UPDATE);
			ProtoWriter.writeSInt32(ap.body, 1);
			ProtoWriter.writeUInt64(ap.body, System.currentTimeMillis());
			ProtoWriter.writeUInt32(ap.body, 4);
			// random position
			ProtoWriter.writeMessage(ap.body, new PositionDescriptor(1, 12 + Math.random() * 100, 40 + Math.random() * 30));
			
			this.sendPacket(ap);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return state;
	}

	/**
	 * Moves to waitStartCallResponse once the request is queued; on a write error the state stays
	 * as it is.
	 */
	public ClientState sendStartCallRequest() {
		System.out.println(this.user + ": sends startcallrequest");
		try {

			AwesomePacket ap = new AwesomePacket(PTTProtocol.PTT_STARTCALL_REQUEST);

			ProtoWriter.writeSInt32(ap.body, 0);
			ProtoWriter.writeSInt32(ap.body, 0);
			
			this.sendPacket(ap);

		} catch (IOException e) {
			e.printStackTrace();
			return this.state;
		}

		return this.waitStartCallResponse;
	}

	/**
	 * Locks the client, as ClientStateTask.fire does while it moves the client on.
	 */
	public void setState(ClientState newState) {
		// Uses this client's monitor, the same one held by connect, disconnect and nextSequence.
		synchronized(this) {
			System.out.println(this.user + " switch from " + this.state + " to " + newState);
			this.state = newState;
		}
	}

	/**
	 * Result 0 is logged as success and anything else as failure, yet the client returns to
	 * loggedIn in every case, including a read error.
	 */
	public ClientState handleGroupSwitchResponse(AwesomePacket ap) {
		try {
			int responseCode = WireFormat.readSignedInt(ap.payloadStream);
			if (responseCode == 0) {
				System.out.println(this.user + " switched group");
				
			} else {
				System.out.println(this.user + " groupswitch not successed.");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return this.loggedIn;
	}
	
	/**
	 * Wraps within 14 bits: after 16383 the next value is 16384 & 0x3fff = 0. Being synchronized,
	 * two concurrent calls get different numbers.
	 */
	synchronized int nextSequence() {
		return (this.sequence = (++this.sequence) & 0x3fff);
	}

	/**
	 * Response 1 streams a whole audio file: it is encoded and queued in one loop without pacing,
	 * each packet with a fresh sequence number, then PTT_CALL_FINISHED follows. Any other code, or
	 * a read or encoding error, still ends in loggedIn.
	 */
	public ClientState handleCallResponse(AwesomePacket ap) {
		try {
			int responseCode = WireFormat.readSignedInt(ap.payloadStream);
			if (responseCode == 1) {
				System.out.println(this.user + " call accepted");
				
				// pick a random audio file
				File aFile = AwesomeTest.waveFiles[(int) (AwesomeTest.waveFiles.length * Math.random())];
				
				// The index above is (int)(length * random), in 0..length-1: with 4 files and
				// random 0.9 it is 3; waveFiles must not be empty.
				FileInputStream waveStream = new FileInputStream(aFile);
				try {
					J2SESpeexEncoder encoder = new J2SESpeexEncoder(waveStream);
					
					byte[] speexPacket;

					// encode and send the complete file
					while((speexPacket = encoder.getNextPacket()) != null) {
						AwesomePacket aUdpPacket = new AwesomePacket(PTTProtocol.PTT_VOICEDATA, this.nextSequence(), -1);
						
						ProtoWriter.writeSInt32(aUdpPacket.body, 0);
						
						ProtoWriter.writeRawBytes(aUdpPacket.body, speexPacket);
						
						this.sendPacket(aUdpPacket);
						
					}
					
					encoder.stopEncoder();
				} finally {
					// The file is closed even if encoding throws; stopEncoder runs only when the
					// loop completes.
					waveStream.close();
				}
				
				// finish the transmission
				AwesomePacket stopSending = new AwesomePacket(PTTProtocol.PTT_CALL_FINISHED);
				ProtoWriter.writeSInt32(stopSending.body, 0);
				ProtoWriter.writeSInt32(stopSending.body, 0);
				
				this.sendPacket(stopSending);
				
			} else {
				System.out.println(this.user + " call refused.");
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return this.loggedIn;
	}

	/**
	 * Picks an index in 0..size-1; with an empty groups list, groups.get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public ClientState sendGroupSwitch() {
		System.out.println(this.user + ": switch group");
		try {
			int n = (int) (Math.random() * groups.size());
			
			AwesomePacket ap = new AwesomePacket(PTTProtocol.PTT_GROUP_SWITCH_REQUEST);
			ProtoWriter.writeSInt32(ap.body, groups.get(n));
			
			this.sendPacket(ap);
			
		} catch (IOException e) {
			e.printStackTrace();
			return this.state;
		}
		
		return this.waitGroupSwitchResponse;
	}

	/**
	 * Sets the starting state and creates the tasks: connect for disconnected, disconnect for
	 * connected, and group switch, position update and start call for loggedIn. Each task gets
	 * this client twice and the shared timer.
	 */
	public void start(Timer timer) {
		this.state = this.disconnected;
		
		new ConnectTask(this, "connect", timer, this, this.disconnected);
		new DisconnectTask(this, "disconnect", timer, this, this.connected);
		new GroupSwitchTask(this, "groupswitch", timer, this, this.loggedIn);
		new PositionUpdateTask(this, "position update", timer, this, this.loggedIn);
		new StartCallTask(this, "send start call request", timer, this, this.loggedIn);
		
	}

	/**
	 * Calls are ignored here; events go to the listener passed to the constructor.
	 */
	@Override
	public void onConnectionReady(AwesomeVoipClient connection) {
		// nothing to do
	}

}
