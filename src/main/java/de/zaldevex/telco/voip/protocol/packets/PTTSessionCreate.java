/*
 * Carries a request to create a session: a type, a flag bitmask, and optionally a receiver list
 * and a topic. setPayload reads the type and flags first, then reads the receiver count and ids
 * only when the receivers bit is set, then the topic only when the topic bit is set. writePayload
 * emits the same fields in the same order, so the two methods must be changed together. Setters
 * and the flag helpers call invalidatePayload after changing any field.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class PTTSessionCreate extends PTTPrebuiltPacket {

	/**
	 * Bit masks within flags. The receivers and topic bits decide which optional fields follow on
	 * the wire, while auto accept and remote call are carried by the bit alone.
	 */
	private static final int FLAG_AUTO_ACCEPT = (1 << 2);

	private static final int FLAG_GROUP_SET = (1 << 4);

	private static final int FLAG_RECEIVERS_SET = (1 << 0);

	private static final int FLAG_REMOTE_CALL = (1 << 3);

	private static final int FLAG_TOPIC_SET = (1 << 1);

	private int flags = 0;

	private int groupId = -1;

	/**
	 * writePayload loops over this count rather than receiverIds.length. It must not exceed the
	 * array length, or writing throws ArrayIndexOutOfBoundsException.
	 */
	private int numReceiverIds;

	private int receiverIds[];

	private String topic;

	private int type;

	public PTTSessionCreate() {
	}

	public PTTSessionCreate(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	@Override
	public void setPayload(SliceableInputStream inputStream) throws IOException {
		// Field order and encodings mirror writePayload: a signed type, then an unsigned varint of
		// flags.
		type = WireFormat.readSignedInt(inputStream);
		flags = WireFormat.readVarInt(inputStream);
		if (hasFlag(FLAG_RECEIVERS_SET)) {
			numReceiverIds = WireFormat.readVarInt(inputStream);
			receiverIds = readReceiverIds(inputStream, numReceiverIds);
		}
		if (hasFlag(FLAG_TOPIC_SET)) {
			topic = WireFormat.readString(inputStream);
		}
		invalidatePayload();
	}

	/**
	 * Rejects a negative count. The initial buffer is capped at 16 so that a large declared count
	 * is not allocated before the ids actually arrive. The buffer doubles until it is more than
	 * half full, then jumps straight to count. For count 40 that is 16, then 32, then 40, so the
	 * returned length always equals count, and count 0 yields an empty array.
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

	public void setFlags(int flags) {
		this.flags = flags;
		invalidatePayload();
	}

	public void setNumReceiverIds(int numReceiverIds) {
		this.numReceiverIds = numReceiverIds;
		invalidatePayload();
	}

	public void setType(int type) {
		this.type = type;
		invalidatePayload();
	}

	public int getNumReceiverIds() {
		return numReceiverIds;
	}

	public int[] getReceiverIds() {
		return receiverIds;
	}

	@Override
	public void writePayload(OutputStream outputStream) throws IOException {
		ProtoWriter.writeSInt32(outputStream, type);
		ProtoWriter.writeUInt32(outputStream, flags);
		if (hasFlag(FLAG_RECEIVERS_SET)) {
			ProtoWriter.writeUInt32(outputStream, numReceiverIds);
			for (int i = 0; i < numReceiverIds; i++) {
				ProtoWriter.writeSInt32(outputStream, receiverIds[i]);
			}
		}
		if (hasFlag(FLAG_TOPIC_SET)) {
			ProtoWriter.writeString(outputStream, topic);
		}
	}

	/**
	 * Keeps a reference to the caller's array, takes the count from its length, and sets the
	 * receivers bit so the ids get written. A null array throws NullPointerException.
	 */
	public void setReceivers(int receivers[]) {
		this.numReceiverIds = receivers.length;
		this.receiverIds = receivers;
		setFlag(FLAG_RECEIVERS_SET);
		invalidatePayload();
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
		setFlag(FLAG_GROUP_SET);
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
		setFlag(FLAG_TOPIC_SET);
		invalidatePayload();
	}

	/**
	 * Sets the auto accept option for this session
	 */
	public void setAutoAccept(boolean autoAccept) {
		if (autoAccept) {
			setFlag(FLAG_AUTO_ACCEPT);
		} else {
			unsetFlag(FLAG_AUTO_ACCEPT);
		}
	}

	public boolean isAutoAccept() {
		return hasFlag(FLAG_AUTO_ACCEPT);
	}

	/**
	 * Sets whether this session can be changed to a remote call.
	 */
	public void setRemoteCall(boolean remoteCall) {
		if (remoteCall) {
			setFlag(FLAG_REMOTE_CALL);
		} else {
			unsetFlag(FLAG_REMOTE_CALL);
		}
	}

	public boolean isRemoteCallAllowed() {
		// An SOS session always allows remote calls, whatever the remote-call bit says.
		return (type == PTTSessionRequest.TYPE_SOS_SESSION) || hasFlag(FLAG_REMOTE_CALL);
	}

	public boolean hasFlag(int flag) {
		// True only if every bit in the mask is set. For example, mask 0b110 against flags 0b100
		// gives false.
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

	@Override
	public int getCode() {
		return PTTProtocol.PTT_SESSION_CREATE;
	}

	@Override
	public int getPriority() {
		return PRIORITY_HIGH;
	}
}
