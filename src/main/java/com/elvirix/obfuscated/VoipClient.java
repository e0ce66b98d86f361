package com.elvirix.obfuscated;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * One simulated user: its own state objects, queues of incoming and outgoing packets, and a buffer
 * of bytes not yet parsed into frames.
 */
public class VoipClient implements ConnectionCallback {

	private String host = null;
	private int port = -1;
	public String customer = null;
	public String user = null;
	public String password = null;
	public int userId;

	public java.net.Socket socket = null;

	public java.io.InputStream in = null;
	public java.io.OutputStream out = null;

	/**
	 * Partial payloads, keyed by header[3], held until the last fragment arrives.
	 */
	private HashMap<Integer, ByteArrayOutputStream> fragments = new HashMap<Integer, ByteArrayOutputStream>();

	public java.util.LinkedList<Packet> incoming = null;
	public java.util.LinkedList<Packet> outgoing = null;

	public State state = null;

	ConnectionCallback listener = null;

	public SelectionKey selectionKey;

	public SocketChannel channel = null;

	int retryCount = 0;

	public long lastActivity = 0;

	Vector<Vector<byte[]>> voiceData = null;

	public ByteBuffer buffer = null;

	/**
	 * Starts at 2048 bytes and grows when a feed doesn't fit; readLength counts the unparsed bytes
	 * held.
	 */
	byte[] readBuffer = new byte[2048];
	int readLength = 0;

	int messageCounter = 0;

	public VoipClient(String host, int port, String customer, String user, String password, ConnectionCallback listener, PacketWriteThread writer, SelectorReadThread selectorT, Vector<Integer> groups,
			Vector<Vector<byte[]>> voiceData) {
		this.host = host;
		this.port = port;
		this.customer = customer;
		this.user = user;
		this.password = password;
		this.incoming = new java.util.LinkedList<Packet>();
		this.outgoing = new java.util.LinkedList<Packet>();
		this.listener = listener;
		this.writerThread = writer;
		this.actions = new Vector<Action>();
		this.groups = groups;
		this.selectorThread = selectorT;
		this.voiceData = voiceData;

		if (voiceData == null) {
			throw new RuntimeException("predefined voice data is null");
		}

	}

	public State connect() {

		synchronized (this) {
			try {

				InetAddress addr = InetAddress.getByName(host);

				channel = SocketChannel.open();
				channel.configureBlocking(false);

				SocketAddress remote = new InetSocketAddress(addr, port);

				channel.connect(remote);
				// register blocks while another thread is inside select on the same selector, so
				// the selector thread is paused around it.
				selectorThread.pause();
				selectionKey = channel.register(ClientDispatcher.selector, SelectionKey.OP_READ | SelectionKey.OP_CONNECT, this);

			} catch (UnknownHostException e) {
				e.printStackTrace();
				return disconnectedState;
			} catch (IOException e1) {
				e1.printStackTrace();
				return disconnectedState;
			}
		}
		selectorThread.resumeReading();
		return connectedState;
	}

	public State handleAuthResponse(Packet packet) {

		int responseCode;

		try {

			responseCode = WireFormat.readSignedInt(packet.payloadInput);

			// Any code other than 1 leaves the client connected, so loggedIn transitions never
			// fire for it.
			if (responseCode != PTTLoginResponse.RESULT_OK) {
				System.out.println("Authentication failed or user already logged in.");
				return connectedState;
			}

			WireFormat.readVarInt(packet.payloadInput);
			// One value is skipped before the user id.
			userId = WireFormat.readSignedInt(packet.payloadInput);

			return loggedInState;

		} catch (IOException e) {
			e.printStackTrace();
			return connectedState;
		}

	}

	public State handleChallenge(Packet challenge) {

		try {

			// Challenge fields are read in order; only the salt is used.
			WireFormat.readString(challenge.payloadInput);
			WireFormat.readSignedInt(challenge.payloadInput);
			WireFormat.readSignedInt(challenge.payloadInput);
			WireFormat.readSignedInt(challenge.payloadInput);
			int salt = WireFormat.readSignedInt(challenge.payloadInput);
			WireFormat.readSignedLong(challenge.payloadInput);

			Packet response = new Packet(PTTProtocol.PTT_LOGIN_REQUEST);

			ProtoWriter.writeSInt32(response.payloadStream, 2);
			ProtoWriter.writeSInt32(response.payloadStream, 0);
			ProtoWriter.writeSInt32(response.payloadStream, 30);
			ProtoWriter.writeSInt32(response.payloadStream, 1);
			ProtoWriter.writeVarint64(response.payloadStream, 19L);
			ProtoWriter.writeSInt32(response.payloadStream, 1);
			ProtoWriter.writeSInt32(response.payloadStream, 3);
			// customer
			ProtoWriter.writeString(response.payloadStream, customer);
			// user
			ProtoWriter.writeString(response.payloadStream, user);
			// md5 challenge_response
			ProtoWriter.writeString(response.payloadStream, MD5.getMD5HexAscii(password + salt));

			sendPacket(response);
		} catch (IOException e1) {
			e1.printStackTrace();
			return connectedState;
		}

		return waitLoginState;

	}

	public void feedBytes(byte[] bytes, int size) throws IOException {

		/*
		 * check if there's enough space in the read-buffer, if not we have to
		 * grow it to guarantee that we hopefully can read complete frames
		 */
		if (readBuffer.length - readLength < size) {

			byte[] tmp = new byte[readLength + size];

			System.arraycopy(readBuffer, 0, tmp, 0, readLength);

			readBuffer = tmp;
		}

		/*
		 * copy all freshly read bytes into the read-buffer
		 */
		System.arraycopy(bytes, 0, readBuffer, readLength, size);

		readLength += size;

		/*
		 * wrap the readBuffer with a ByteArrayInputStream and parse the frames
		 */
		ByteArrayInputStream bin = new ByteArrayInputStream(readBuffer, 0, readLength);

		// On false nothing moves, so an incomplete frame is parsed again after the next feed. On
		// true the unread tail is moved to the front.
		if (this.parseFrames(bin)) {

			/*
			 * compact the buffer to make enough space for the next read feed
			 */
			System.arraycopy(readBuffer, readLength - bin.available(), readBuffer, 0, bin.available());
			readLength = bin.available();
		}
	}

	private boolean parseFrames(ByteArrayInputStream bin) throws IOException {

		// ByteArrayInputStream ignores the read limit, so reset always returns to this frame's
		// start.
		bin.mark(0);
		int type;
		int size;

		/*
		 * take the packet type
		 */
		try {
			type = WireFormat.readVarInt(bin);
		} catch (EOFException eof) {

			bin.reset();
			return false;
		}

		/*
		 * take the packet length
		 */
		try {
			size = WireFormat.readVarInt(bin);
		} catch (EOFException eof) {

			bin.reset();
			return false;
		}

		/*
		 * if we don't have enough bytes available, reset buffer and return false
		 */
		if (bin.available() < size) {

			bin.reset();
			return false;
		}

		/*
		 * ok, parse the packet
		 */
		Packet p = MessageCodec.readPacket(type, size, bin, fragments);

		// A null packet, a non-final fragment, ends parsing for this feed; the bytes after it stay
		// buffered until the next one.
		if (p != null) {

			enqueueIncoming(p);

			// The nested result is ignored because the compaction in feedBytes works from
			// bin.available().
			if (bin.available() > 0)
				this.parseFrames(bin);

		}

		return true;
	}

	public void enqueueIncoming(Packet packet) {

		synchronized (incoming) {
			this.incoming.add(packet);
		}
		// Tells the dispatcher that this client has a packet waiting.
		listener.onClosed(this);

	}

	public Packet takeIncoming() {

		synchronized (incoming) {

			if (!incoming.isEmpty()) {

				final Packet p = this.incoming.getFirst();
				incoming.removeFirst();
				return p;
			}

		}

		return null;
	}

	private void sendPacket(Packet p) {

		synchronized (outgoing) {
			this.outgoing.add(p);
		}

		// The client is queued once per packet for the writer thread.
		synchronized (writerThread.writeQueue) {
			this.writerThread.writeQueue.add(this);
			this.writerThread.writeQueue.notifyAll();
		}
	}

	public Packet takeOutgoing() {
		synchronized (outgoing) {
			if (outgoing.isEmpty())
				return null;
			Packet first = this.outgoing.getFirst();
			this.outgoing.removeFirst();
			return first;
		}
	}

	public boolean isInState(State state) {
		return state.equals(this.state);
	}

	/**
	 * schedules the earliest transition of the current state
	 */
	public synchronized void scheduleNext(java.util.Timer timer) {

		Action next = null;
		long time = Long.MAX_VALUE;

		// getDelay returns an absolute epoch time and draws a new random value on each call; the
		// earliest wins. A state with no transitions schedules nothing, and the client stays idle.
		synchronized (state.transitions) {

			if (!state.transitions.isEmpty()) {

				for (final Action action : state.transitions) {
					long nextTime = action.getDelay();

					if (time > nextTime) {
						next = action;
						time = nextTime;
					}
				}

				if (next != null) {
					timer.schedule(next.createTimerTask(this), new Date(time));
				}
			}
		}
	}

	public State sendPositionUpdate() {
		try {
			final Packet packet = new Packet(PTTProtocol.PTT_POSITION_UPDATE);

			ProtoWriter.writeSInt32(packet.payloadStream, 1);
			ProtoWriter.writeUInt64(packet.payloadStream, System.currentTimeMillis());
			ProtoWriter.writeUInt32(packet.payloadStream, 4);

			// Random coordinates: the first in 12 to 112, the second in 40 to 70.
			PositionDescriptor posRequest = new PositionDescriptor(1, 12 + Math.random() * 100, 40 + Math.random() * 30);
			ProtoWriter.writeMessage(packet.payloadStream, posRequest);

			this.sendPacket(packet);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return this.state;
	}

	public State sendStartCall() {
		try {
			final Packet packet = new Packet(PTTProtocol.PTT_STARTCALL_REQUEST);

			ProtoWriter.writeSInt32(packet.payloadStream, 0);
			ProtoWriter.writeSInt32(packet.payloadStream, 0);

			this.sendPacket(packet);
		} catch (IOException e) {
			e.printStackTrace();
			return this.state;
		}
		return this.waitStartCallState;
	}

	public void setState(State state) {
		// Locks the client, as Action.execute does while it sends a request and sets its state.
		synchronized (this) {
			this.state = state;
		}
	}

	public State handleGroupSwitchResponse(Packet p) {
		try {
			WireFormat.readSignedInt(p.payloadInput);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return this.loggedInState;
	}

	/**
	 * Created per client; because equality uses the name, any State with the same name matches.
	 */
	public State disconnectedState = new State("disconnected");
	public State connectedState = new State("connected");
	public State loggedInState = new State("loged in");
	public State waitLoginState = new State("wait for log in response");
	public State waitGroupSwitchState = new State("wait for switch group response");
	public State waitStartCallState = new State("wait for start call response");
	public State speakingState = new State("speaking");

	// the packet writer
	PacketWriteThread writerThread;

	private Vector<Action> actions;

	private Vector<Integer> groups;

	SelectorReadThread selectorThread;

	public void startActions(java.util.Timer timer) {

		// Must come before scheduleNext, which reads state.transitions.
		this.state = this.disconnectedState;

		// These actions are built only for their constructors' side effects; no reference is kept
		// here.
		new ConnectAction(this, "connect", timer, this, disconnectedState);

		new GroupSwitchAction(this, "groupswitch", timer, this, loggedInState);

		new PositionUpdateAction(this, "position update", timer, this, loggedInState);

		new StartCallAction(this, "send start call request", timer, this, loggedInState);

	}

	@Override
	public void onClosed(VoipClient c) {
		// NOP
	}

	synchronized int nextMessageId() {
		// Wraps at 14 bits: ids run 1 to 16383, then 16383 + 1 gives 0.
		messageCounter = (++messageCounter) & 0x3fff;
		return messageCounter;
	}

	public State handleStartCallResponse(Packet p) {
		try {
			int response = WireFormat.readSignedInt(p.payloadInput);

			if (response == 1) {

				int idx = (int) ((voiceData.size() * Math.random()));
				for (byte[] b : voiceData.get(idx)) {
					// Each voice chunk goes in its own code 14 packet with a new message id and no
					// request id; a code 15 packet follows the last chunk.
					Packet packet = new Packet(PTTProtocol.PTT_VOICEDATA, nextMessageId(), -1);
					ProtoWriter.writeSInt32(packet.payloadStream, 0);
					ProtoWriter.writeRawBytes(packet.payloadStream, b);
					this.sendPacket(packet);
				}

				Packet packet = new Packet(PTTProtocol.PTT_CALL_FINISHED);
				ProtoWriter.writeSInt32(packet.payloadStream, 0);
				ProtoWriter.writeSInt32(packet.payloadStream, 0);
				this.sendPacket(packet);

			} else {

				System.out.println(user + " call refused.");

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return this.loggedInState;
	}

	public State sendGroupSwitch() {

		try {
			// Uniform index from 0 to size - 1; an empty groups vector makes get throw.
			final int idx = (int) (Math.random() * groups.size());
			final Packet packet = new Packet(PTTProtocol.PTT_GROUP_SWITCH_REQUEST);

			ProtoWriter.writeSInt32(packet.payloadStream, groups.get(idx));

			sendPacket(packet);

			return this.waitGroupSwitchState;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return this.state;
	}
}
