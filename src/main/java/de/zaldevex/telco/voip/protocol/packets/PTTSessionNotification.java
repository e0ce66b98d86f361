package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This packet will be sent whenever a session status changes. <br>
 * It informs all participants of a session about the session state, e.g.: <br>
 * <ul>
 * <li>Terminated by originator</li>
 * <li>A new user has joined</li>
 * <li>A session has been terminated</li>
 * </ul>
 */
public class PTTSessionNotification extends PTTPrebuiltPacket {

	/**
	 * Packet response for Access granted and server exclusively assigning the talk and receiving rights to the user
	 */
	public final static int RESPONSE_ACK = 1;

	/**
	 * Packet response for Busy
	 */
	public final static int RESPONSE_BUSY = 11;

	/**
	 * Packet response for Access denied
	 */
	public final static int RESPONSE_DENIED = 10;

	/**
	 * Lies at or above MINIMAL_NEGATIVE_RESPONSE (10), like DENIED through REMOVED. INVITED, ACK,
	 * OKAY and the SOS codes lie below it.
	 */
	public final static int RESPONSE_HANDLED = 17;

	/**
	 * Packet response for A call has been hanged up
	 */
	public final static int RESPONSE_HANGUP = 12;

	/**
	 * Response of a user to the invitation to join a session <br>
	 * NOTE! It MUST be sent automatically based on the default settings. No Telco user interaction is required. <br>
	 * Communication service MUST handle the user settings, but not the packet exchange.
	 */
	public final static int RESPONSE_INVITED = 0;

	/**
	 * Packet response for Not supported. Not supported function requested in query flags, e.g. SOS (start / stop)
	 */
	public final static int RESPONSE_NOT_SUPPORTED = 13;

	/**
	 * Packet response for Access granted. Callee is not busy for current notification flags
	 */
	public final static int RESPONSE_OKAY = 2;

	/**
	 * Response of a user to the invitation to join a session <br>
	 * if the client has explicitly refused this invitation.
	 */
	public final static int RESPONSE_REFUSED = 15;

	/**
	 * Packet response for This session has been deleted or user has been removed
	 */
	public final static int RESPONSE_REMOVED = 16;

	/**
	 * Packet response for Server offline
	 */
	public final static int RESPONSE_TIMEOUT_OFFLINE = 14;

	/**
	 * Notification that a user has triggered an SoS call start
	 */
	public final static int SOS_START_CALL = 3;

	/**
	 * Notification that a user has triggered an SoS call stop
	 */
	public final static int SOS_STOP_CALL = 4;

	/**
	 * The minimal negative response code
	 */
	public final static int MINIMAL_NEGATIVE_RESPONSE = 10;



	/**
	 * Indicates whether the ClientDescriptor is set
	 */
	public final static int FLAG_CLIENTDESCRIPTOR_SET = (1 << 0);

	/**
	 * Indicates whether the userID is set
	 */
	public final static int FLAG_BY_USERID_SET = (1 << 1);

	private int sessionId;

	private int userId;

	private int notification;

	private int flags = 0;

	private int byUserId;

	private ClientDescriptor clientDescriptor = null;

	public PTTSessionNotification() {
	}

	/**
	 * The third argument is stored as the notification code. Flags start at 0, so no optional
	 * field is sent until one is set.
	 */
	public PTTSessionNotification(int sessionId, int userId, int response) {
		this.sessionId = sessionId;
		this.userId = userId;
		this.notification = response;
	}

	@Override
	public void setPayload(SliceableInputStream inputStream) throws IOException {
		sessionId = WireFormat.readSignedInt(inputStream);
		userId = WireFormat.readSignedInt(inputStream);
		notification = WireFormat.readSignedInt(inputStream);
		// The flags decide which optional fields follow: the descriptor first, then byUserId,
		// matching writePayload. When a flag is clear, the old clientDescriptor or byUserId stays
		// as it was.
		flags = WireFormat.readVarInt(inputStream);
		if (hasFlag(FLAG_CLIENTDESCRIPTOR_SET)) {
			// A fresh descriptor is made for each read, so one handed out earlier is not
			// overwritten.
			clientDescriptor = new ClientDescriptor();
			WireFormat.readDescriptor(inputStream, clientDescriptor);
		}
		if (hasFlag(FLAG_BY_USERID_SET)) {
			byUserId = WireFormat.readSignedInt(inputStream);
		}
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream outputStream) throws IOException {
		ProtoWriter.writeSInt32(outputStream, sessionId);
		ProtoWriter.writeSInt32(outputStream, userId);
		ProtoWriter.writeSInt32(outputStream, notification);
		ProtoWriter.writeUInt32(outputStream, flags);
		if (hasFlag(FLAG_CLIENTDESCRIPTOR_SET)) {
			ProtoWriter.writeMessage(outputStream, clientDescriptor);
		}
		if (hasFlag(FLAG_BY_USERID_SET)) {
			ProtoWriter.writeSInt32(outputStream, byUserId);
		}
	}

	/**
	 * null clears FLAG_CLIENTDESCRIPTOR_SET so no descriptor is written; any other value sets it.
	 */
	public void setClientDescriptor(ClientDescriptor clientDescriptor) {
		this.clientDescriptor = clientDescriptor;
		if (clientDescriptor != null) {
			setFlag(FLAG_CLIENTDESCRIPTOR_SET);
		} else {
			unsetFlag(FLAG_CLIENTDESCRIPTOR_SET);
		}
		invalidatePayload();
	}

	/**
	 * Any value, 0 included, marks byUserId as present. Only unsetFlag or setFlags clears it
	 * again.
	 */
	public void setByUserId(int byUserId) {
		this.byUserId = byUserId;
		setFlag(FLAG_BY_USERID_SET);
		invalidatePayload();
	}

	public boolean hasFlag(int flag) {
		return ((flags & flag) == flag);
	}

	public void setFlag(int flag) {
		flags |= flag;
		invalidatePayload();
	}

	public void unsetFlag(int flag) {
		flags &= ~flag;
		invalidatePayload();
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
		invalidatePayload();
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
		invalidatePayload();
	}

	public int getNotification() {
		return notification;
	}

	public void setNotification(int response) {
		this.notification = response;
		invalidatePayload();
	}

	public int getFlags() {
		return flags;
	}

	/**
	 * Replaces all flag bits, so the optional fields written follow this value, not which setters
	 * were called.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
		invalidatePayload();
	}

	public ClientDescriptor getClientDescriptor() {
		return clientDescriptor;
	}

	public int getByUserId() {
		return byUserId;
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_SESSION_NOTIFICATION;
	}

	@Override
	public int getPriority() {
		return PRIORITY_LOW;
	}

}
