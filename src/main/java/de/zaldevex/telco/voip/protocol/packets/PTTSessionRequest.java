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
 * The PTTSessionRequest allows to create or join a new or existing session.
 */
public class PTTSessionRequest extends PTTPrebuiltPacket {

	private final static int FLAG_AUTO_ACCEPT = (1 << 2);

	private final static int FLAG_DUPLEX_MODE = (1 << 4);

	/*
	 * Set if the session should be created without any participant.
	 */
	private final static int FLAG_EMPTY_SESSION = (1 << 1);

	private final static int FLAG_GROUP_SET = (1 << 5);

	private final static int FLAG_REMOTE_CALL = (1 << 3);

	/**
	 * Bit layout belongs to this packet alone: FLAG_TOPIC_SET is bit 0 here but bit 1 in
	 * PTTSessionCreate.
	 */
	private final static int FLAG_TOPIC_SET = (1 << 0);

	/**
	 * Conference sessions with many participants. Can be changed to a remote call via a {@link PTTSessionModify} packet.
	 */
	public final static int TYPE_CONFERENCE_SESSION = 0;

	/**
	 * A speciality of a conference session which allows remote calls.
	 */
	public final static int TYPE_DISPATCHER_SESSION = 1;

	/**
	 * SoS session between a beacon phone and a dispatcher. This session allows only 2 participants and is always handled as a remote call.
	 */
	public final static int TYPE_SOS_SESSION = 2;

	private int flags = 0;

	private int groupId = -1;

	private ClientDescriptor originator;

	private int sessionId;

	private String topic;

	private int type;

	/**
	 * Left empty for setPayload to fill. writePayload always writes originator, so one must be
	 * present before writing.
	 */
	public PTTSessionRequest() {
	}

	public PTTSessionRequest(int type, int sessionId, ClientDescriptor originator) {
		// The originator is required because it is always serialized; negative type or session id
		// values are refused as well.
		if ((originator == null) || (type < 0) || (sessionId < 0)) {
			throw new IllegalArgumentException("invalid session request");
		}
		this.type = type;
		this.sessionId = sessionId;
		this.originator = originator;
	}

	@Override
	public void setPayload(SliceableInputStream inputStream) throws IOException {
		type = WireFormat.readSignedInt(inputStream);
		sessionId = WireFormat.readSignedInt(inputStream);
		// The originator is mandatory on the wire and comes before the flags. Topic, then group
		// id, follow only when flagged, and otherwise keep their previous values.
		originator = new ClientDescriptor();
		WireFormat.readDescriptor(inputStream, originator);
		flags = WireFormat.readVarInt(inputStream);
		if (hasFlag(FLAG_TOPIC_SET)) {
			topic = WireFormat.readString(inputStream);
		}
		if (hasFlag(FLAG_GROUP_SET)) {
			groupId = WireFormat.readSignedInt(inputStream);
		}
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream outputStream) throws IOException {
		ProtoWriter.writeSInt32(outputStream, type);
		ProtoWriter.writeSInt32(outputStream, sessionId);
		ProtoWriter.writeMessage(outputStream, originator);
		ProtoWriter.writeUInt32(outputStream, flags);
		if (hasFlag(FLAG_TOPIC_SET)) {
			ProtoWriter.writeString(outputStream, topic);
		}
		if (hasFlag(FLAG_GROUP_SET)) {
			ProtoWriter.writeSInt32(outputStream, groupId);
		}
	}

	public void setTopic(String topic) {
		this.topic = topic;
		setFlag(FLAG_TOPIC_SET);
	}

	/**
	 * Returns null whenever the flag is clear, even if a topic was stored earlier.
	 */
	public String getTopic() {
		if (hasFlag(FLAG_TOPIC_SET) && (topic != null)) {
			return this.topic;
		}
		return null;
	}

	/**
	 * Create a session without any participant.<br>
	 * only usefull for a TYPE_CONFERENCE request type.
	 */
	public void setEmptySession() {
		this.setFlag(FLAG_EMPTY_SESSION);
	}

	/**
	 * Whether this session should be created with no participants.
	 */
	public boolean isEmptySession() {
		return hasFlag(FLAG_EMPTY_SESSION);
	}

	/**
	 * A session with this flag set will forward all calls coming in for this session to the session participants.
	 */
	public boolean isAutoAccept() {
		return hasFlag(FLAG_AUTO_ACCEPT);
	}

	/**
	 * Sets the auto accept option for a session. If this option is selected all voice streams incoming for this session will be forwarded to the participants. <br/>
	 * <i>Note: this request option is not allowed for {@link PTTSessionRequest#TYPE_SOS_SESSION} sessions</i>
	 */
	public void setAutoAccept(boolean autoAccept) {
		if (autoAccept) {
			setFlag(FLAG_AUTO_ACCEPT);
		} else {
			unsetFlag(FLAG_AUTO_ACCEPT);
		}
	}

	/**
	 * Sets if the session should allow remote calls.
	 * 
	 * <i>Note: this request option is not allowed for {@link PTTSessionRequest#TYPE_SOS_SESSION} sessions</i>
	 * 
	 * @param remoteCall true if a remote call should be possible
	 */
	public void setRemoteCall(boolean remoteCall) {
		if (remoteCall) {
			setFlag(FLAG_REMOTE_CALL);
		} else {
			unsetFlag(FLAG_REMOTE_CALL);
		}
	}

	/**
	 * Whether this session allows remote calls. E.g. if this session is of type {@link PTTSessionRequest#TYPE_SOS_SESSION} there is no reason to be allowed to set
	 * {@link PTTSessionRequest#setRemoteCall(boolean)}
	 * 
	 * @return true if a remote call can be issued in this session
	 */
	public boolean isRemoteCallAllowed() {
		// An SOS-type session always allows remote calls, whatever FLAG_REMOTE_CALL says.
		return (type == PTTSessionRequest.TYPE_SOS_SESSION) || hasFlag(FLAG_REMOTE_CALL);
	}

	public void setDuplexMode(boolean require) {
		if (require) {
			setFlag(FLAG_DUPLEX_MODE);
		} else {
			unsetFlag(FLAG_DUPLEX_MODE);
		}
	}

	/**
	 * {@code true} if this session is requested or must be a duplex communication session or false if it should be simplex
	 */
	public boolean isDuplexMode() {
		return hasFlag(FLAG_DUPLEX_MODE);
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

	public int getType() {
		return type;
	}

	public int getSessionId() {
		return sessionId;
	}

	public ClientDescriptor getOriginator() {
		return originator;
	}

	/**
	 * A negative id clears the flag but leaves the old groupId stored; getGroupId then reports -1.
	 */
	public void setGroupId(int groupId) {
		if (groupId >= 0) {
			this.groupId = groupId;
			setFlag(FLAG_GROUP_SET);
		} else {
			unsetFlag(FLAG_GROUP_SET);
		}
	}

	public int getGroupId() {
		return hasFlag(FLAG_GROUP_SET) ? groupId : -1;
	}

	public int getFlags() {
		return flags;
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_SESSION_REQUEST;
	}

	@Override
	public int getPriority() {
		return PRIORITY_HIGH;
	}

}
