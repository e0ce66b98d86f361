package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTCodec;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This packet is used to initialize a call or start a media exchange between different participants.<br>
 * 
 * The method for sending the data depends on whether it is a multicast or unicast, which is specified in the flags of this packet.
 */
public class PTTStartCallRequest extends PTTPrebuiltPacket {

	/**
	 * PCM/AMR Codec identification number
	 */
	public final static int CODEC_AMR = 1;

	/**
	 * Speex Codec identification number
	 */
	public final static int CODEC_SPEEX = 0;

	/**
	 * Codec field is set, if not given defaults to {@link PTTCodec#DEFAULT_CODEC}
	 */
	public final static int FLAG_CODEC_SET = (1 << 1);

	/**
	 * Originator field is set
	 */
	public final static int FLAG_ORIGINATOR_SET = (1 << 3);

	/**
	 * Originator ClientDescriptor field is set
	 */
	public final static int FLAG_ORIGINATOR_DESCRIPTOR_SET = (1 << 8);

	/**
	 * Receiver list is set
	 */
	public final static int FLAG_RECEIVERS_SET = (1 << 2);

	/**
	 * Server call ID is set
	 */
	public final static int FLAG_SERVER_CALLID_SET = (1 << 0);

	/**
	 * Session ID is set
	 */
	public final static int FLAG_SESSION_SET = (1 << 4);

	/**
	 * Unique Client Call ID is set
	 */
	public final static int FLAG_CLIENT_CALLID_SET = (1 << 5);

	/**
	 * Currently talking user is set
	 */
	public final static int FLAG_SPEAKER_SET = (1 << 6);

	/**
	 * the server provides a timestamp for this call start
	 */
	public final static int FLAG_START_CALL_SERVER_TIME_SET = (1 << 7);

	/**
	 * Multicast to a group
	 */
	public final static int TYPE_GROUP_BROADCAST = 0;

	/**
	 * Direct Unicast to 1 end point
	 */
	public final static int TYPE_DIRECT_UNICAST = 1;

	/**
	 * Takes over the sessions input streams and forwards all media to this session user.
	 */
	public final static int TYPE_DIRECT_DISPATCHER_BROADCAST = 2;

	/**
	 * Multicast to all participants of a session
	 */
	public final static int TYPE_SESSION_BROADCAST = 3;

	/**
	 * Playback of a session recording to one client
	 */
	public final static int TYPE_REPLAY = 4;

	/**
	 * Only TYPE_SESSION_BROADCAST counts as a session call. Every other type, including
	 * TYPE_REPLAY and unknown values, is standalone.
	 */
	public static boolean isSessionCall(int type) {
		return (type == TYPE_SESSION_BROADCAST);
	}

	public static boolean isStandaloneCall(int type) {
		return !isSessionCall(type);
	}

	/*
	 * Unique ID that identifies the Call and correlates the PTTStartCallResponse Originator has set this field.
	 */
	private int clientCallId;

	// this field is used to transfer the codec to be used
	private int codec;

	// this field is used to transfer the codec parameters
	private String codecParams;

	// Packet content flags
	private int flags;

	private int numReceiverIds;

	private ClientDescriptor originator;

	// the originating user id
	private int originatorId;

	// Server call ID.
	private int serverCallId;

	// the session id, available only, if flag set
	private int sessionId;

	// the user currently talking in this media stream
	private String speaker;

	// The time the server issued the call
	private long startCallServerTime;

	// Call type
	private int type = TYPE_GROUP_BROADCAST;

	/**
	 * Stays null until receivers are set or read from the wire.
	 */
	private int[] receiverIds = null;

	public PTTStartCallRequest() {
	}

	public PTTStartCallRequest(int type) {
		this.type = type;
	}

	/**
	 * Goes through setCodec, so FLAG_CODEC_SET is set. The one-argument constructor leaves
	 * getCodec on the default codec.
	 */
	public PTTStartCallRequest(int type, int codecNo, String codecParams) {
		this.type = type;
		setCodec(codecNo, codecParams);
	}

	public int getClientCallId() {
		return clientCallId;
	}

	public int getType() {
		return type;
	}

	public int[] getReceiverIds() {
		return receiverIds;
	}

	public int getSessionId() {
		return sessionId;
	}

	public int getOriginatorId() {
		return originatorId;
	}

	public int getFlags() {
		return flags;
	}

	public int getServerCallId() {
		return serverCallId;
	}

	public String getCodecParams() {
		return codecParams;
	}

	public int getNumReceiverIds() {
		return numReceiverIds;
	}


	/**
	 * Stores the id without setting FLAG_ORIGINATOR_SET, so it is written only if that flag is set
	 * some other way. setOriginator(int) sets both.
	 */
	public void setOriginatorId(int originatorId) {
		this.originatorId = originatorId;
		this.invalidatePayload();
	}

	/**
	 * Sets no flag, so getCodec keeps returning DEFAULT_CODEC and nothing is written unless
	 * FLAG_CODEC_SET is set.
	 */
	public void setCodec(int codecNo) {
		this.codec = codecNo;
		this.invalidatePayload();
	}

	public void setCodecParams(String codecParams) {
		this.codecParams = codecParams;
		this.invalidatePayload();
	}

	public void setType(int type) {
		this.type = type;
		this.invalidatePayload();
	}

	public void setFlags(int flags) {
		this.flags = flags;
		this.invalidatePayload();
	}

	/**
	 * Must not exceed receiverIds.length while FLAG_RECEIVERS_SET is set, since writePayload
	 * indexes the array up to this count.
	 */
	public void setNumReceiverIds(int numReceiverIds) {
		this.numReceiverIds = numReceiverIds;
		this.invalidatePayload();
	}

	/**
	 * Neither sets FLAG_RECEIVERS_SET nor updates numReceiverIds; setReceivers does both.
	 */
	public void setReceiverIds(int[] receiverIds) {
		this.receiverIds = receiverIds;
		this.invalidatePayload();
	}

	@Override
	public void setPayload(SliceableInputStream inputStream) throws IOException {
		type = WireFormat.readSignedInt(inputStream);
		// Optional fields follow in ascending bit order, from FLAG_SERVER_CALLID_SET (bit 0) to
		// FLAG_ORIGINATOR_DESCRIPTOR_SET (bit 8), and writePayload keeps the same order. Fields
		// whose flag is clear keep their previous values.
		flags = WireFormat.readVarInt(inputStream);
		if (hasFlag(FLAG_SERVER_CALLID_SET)) {
			serverCallId = WireFormat.readSignedInt(inputStream);
		}
		if (hasFlag(FLAG_CODEC_SET)) {
			codec = WireFormat.readSignedInt(inputStream);
			// Codec number and parameters travel as one pair under a single flag.
			codecParams = WireFormat.readString(inputStream);
		}
		if (hasFlag(FLAG_RECEIVERS_SET)) {
			numReceiverIds = WireFormat.readVarInt(inputStream);
			receiverIds = readReceiverIds(inputStream, numReceiverIds);
		}
		if (hasFlag(FLAG_ORIGINATOR_SET)) {
			originatorId = WireFormat.readSignedInt(inputStream);
		}
		if (hasFlag(FLAG_SESSION_SET)) {
			sessionId = WireFormat.readSignedInt(inputStream);
		}
		if (hasFlag(FLAG_CLIENT_CALLID_SET)) {
			clientCallId = WireFormat.readSignedInt(inputStream);
		}
		if (hasFlag(FLAG_SPEAKER_SET)) {
			speaker = WireFormat.readString(inputStream);
		}
		if (hasFlag(FLAG_START_CALL_SERVER_TIME_SET)) {
			startCallServerTime = WireFormat.readSignedLong(inputStream);
		}
		if (hasFlag(FLAG_ORIGINATOR_DESCRIPTOR_SET)) {
			originator = new ClientDescriptor();
			WireFormat.readDescriptor(inputStream, originator);
		}
		invalidatePayload();
	}

	/**
	 * Grows as ids arrive, up to exactly count; e.g. count 40 gives 16, 32, 40. Zero yields an
	 * empty array and a negative count is rejected.
	 */
	private static int[] readReceiverIds(SliceableInputStream inputStream, int count) throws IOException {
		if (count < 0) {
			throw new IOException("invalid receiver count: " + count);
		}
		int[] ids = new int[Math.min(count, 16)];
		for (int i = 0; i < count; i++) {
			if (i == ids.length) {
				ids = Arrays.copyOf(ids, (ids.length > count / 2) ? count : ids.length * 2);
			}
			ids[i] = WireFormat.readSignedInt(inputStream);
		}
		return ids;
	}

	@Override
	public void writePayload(OutputStream outputStream) throws IOException {
		ProtoWriter.writeSInt32(outputStream, type);
		ProtoWriter.writeUInt32(outputStream, flags);
		if (hasFlag(FLAG_SERVER_CALLID_SET)) {
			ProtoWriter.writeSInt32(outputStream, serverCallId);
		}
		if (hasFlag(FLAG_CODEC_SET)) {
			ProtoWriter.writeSInt32(outputStream, codec);
			ProtoWriter.writeString(outputStream, codecParams);
		}
		if (hasFlag(FLAG_RECEIVERS_SET)) {
			ProtoWriter.writeUInt32(outputStream, numReceiverIds);
			for (int i = 0; i < numReceiverIds; i++) {
				ProtoWriter.writeSInt32(outputStream, receiverIds[i]);
			}
		}
		if (hasFlag(FLAG_ORIGINATOR_SET)) {
			ProtoWriter.writeSInt32(outputStream, originatorId);
		}
		if (hasFlag(FLAG_SESSION_SET)) {
			ProtoWriter.writeSInt32(outputStream, sessionId);
		}
		if (hasFlag(FLAG_CLIENT_CALLID_SET)) {
			ProtoWriter.writeSInt32(outputStream, clientCallId);
		}
		if (hasFlag(FLAG_SPEAKER_SET)) {
			ProtoWriter.writeString(outputStream, speaker);
		}
		if (hasFlag(FLAG_START_CALL_SERVER_TIME_SET)) {
			ProtoWriter.writeVarint64(outputStream, startCallServerTime);
		}
		if (hasFlag(FLAG_ORIGINATOR_DESCRIPTOR_SET)) {
			ProtoWriter.writeMessage(outputStream, originator);
		}
	}

	public void setServerCallId(int serverCallId) {
		this.serverCallId = serverCallId;
		setFlag(FLAG_SERVER_CALLID_SET);
		this.invalidatePayload();
	}

	public void setClientCallId(int clientCallId) {
		this.clientCallId = clientCallId;
		setFlag(FLAG_CLIENT_CALLID_SET);
		this.invalidatePayload();
	}

	/**
	 * The time the server issued the call
	 */
	public long getStartCallServerTime() {
		return startCallServerTime;
	}

	/**
	 * Sets the session Call Flag and associates the call with a session given by its session id
	 */
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
		setFlag(FLAG_SESSION_SET);
		this.invalidatePayload();
	}

	/**
	 * The time the server issued the call
	 */
	public void setStartCallServerTime(long startCallServerTime) {
		this.startCallServerTime = startCallServerTime;
		setFlag(FLAG_START_CALL_SERVER_TIME_SET);
		this.invalidatePayload();
	}

	/**
	 * Sets the codec to use and the specified parameters.
	 * 
	 * @see PTTStartCallRequest#CODEC_SPEEX
	 */
	public void setCodec(int codec, String codecParams) {
		this.codec = codec;
		this.codecParams = codecParams;
		setFlag(FLAG_CODEC_SET);
		this.invalidatePayload();

	}

	/**
	 * Sets the codec to use with the given parameters.
	 */
	public void setCodec(PTTCodec codecInfo) {
		// A null codecInfo throws NullPointerException before any field changes.
		this.codec = codecInfo.codecNo;
		this.codecParams = codecInfo.codecParams;
		setFlag(FLAG_CODEC_SET);
		this.invalidatePayload();
	}

	public String getSpeaker() {
		return speaker;
	}

	public void setSpeaker(String speaker) {
		this.speaker = speaker;
		// Both null and the empty string clear FLAG_SPEAKER_SET, so no speaker is sent, yet the
		// field still holds what was passed.
		if ((speaker != null) && (speaker.length() != 0)) {
			setFlag(FLAG_SPEAKER_SET);
		} else {
			unsetFlag(FLAG_SPEAKER_SET);
		}
		this.invalidatePayload();
	}

	/**
	 * 
	 * Set the receiving recipients for this call. Depending on the Call Type this can be a user or a group.
	 * 
	 * @param receivers List of Receivers
	 * @see #setType(int)
	 */
	public void setReceivers(int[] receivers) {
		// The array is kept, not copied, so later changes to it alter what is written. A null
		// array throws NullPointerException.
		this.numReceiverIds = receivers.length;
		this.receiverIds = receivers;
		setFlag(FLAG_RECEIVERS_SET);
		this.invalidatePayload();
	}

	/**
	 * Sets the originating user Id (who initiated the transmission)
	 */
	public void setOriginator(int originatorId) {
		this.originatorId = originatorId;
		setFlag(FLAG_ORIGINATOR_SET);
		this.invalidatePayload();
	}

	/**
	 * Returns the codec for the current call or, if no codec is set, the {@link PTTCodec#DEFAULT_CODEC}.
	 * 
	 * @return the current configured {@link PTTCodec} for this call
	 * @see PTTCodec#DEFAULT_CODEC
	 */
	public PTTCodec getCodec() {
		// A new PTTCodec is built on every call while the flag is set.
		if (hasFlag(FLAG_CODEC_SET)) {
			return new PTTCodec(codec, codecParams);
		}
		return PTTCodec.DEFAULT_CODEC;
	}

	public int getCodecId() {
		return getCodec().codecNo;
	}

	/**
	 * Creates a response to this request, carrying the server call ID if set.
	 */
	public PTTStartCallResponse newReponse(boolean isOnline) {
		// The call id is copied only when the server call id flag is set; otherwise setCallId is
		// not called.
		PTTStartCallResponse response = new PTTStartCallResponse(isOnline, type);
		if (hasFlag(FLAG_SERVER_CALLID_SET)) {
			response.setCallId(serverCallId);
		}
		return response;
	}

	/**
	 * True only if every bit in flag is set; a flag of 0 always matches.
	 */
	public boolean hasFlag(int flag) {
		return ((flags & flag) == flag);
	}

	public void setFlag(int flag) {
		flags |= flag;
		this.invalidatePayload();
	}

	public void unsetFlag(int flag) {
		flags &= ~flag;
		this.invalidatePayload();
	}

	public ClientDescriptor getOriginator() {
		return originator;
	}

	public void setOriginator(ClientDescriptor originator) {
		// null clears FLAG_ORIGINATOR_DESCRIPTOR_SET so no descriptor is written; setPayload
		// likewise reads one only when that flag is set.
		if (originator != null) {
			setFlag(FLAG_ORIGINATOR_DESCRIPTOR_SET);
		} else {
			unsetFlag(FLAG_ORIGINATOR_DESCRIPTOR_SET);
		}
		this.originator = originator;
		this.invalidatePayload();
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_STARTCALL_REQUEST;
	}

	@Override
	public int getPriority() {
		return PRIORITY_HIGH;
	}
}
