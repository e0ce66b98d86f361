/*
 * Announces a change to a user: the user id, a bit mask, and then only the parts whose bits are
 * set. Those parts always come in this order: status, client descriptor, rights, position, avatar
 * and group reference. Each setter for an optional part stores the value and sets its bit through
 * setFlag, which also invalidates the prebuilt payload. setPayload reads the mask and decodes only
 * the flagged parts. No method clears a bit, so a part stays in every later encoding once it has
 * been set.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUserChanged extends PTTPrebuiltPacket {
	/**
	 * The bits are distinct powers of two; for example, a status change plus a new avatar gives a
	 * mask of 1 | 16 = 17.
	 */
	public final static int FLAG_STATUS = 1;
	
	public final static int FLAG_CLIENTDESCRIPTOR = 2;
	
	public final static int FLAG_RIGHTSDESCRIPTOR = 4;
	
	public final static int FLAG_POSITIONDESCRIPTOR = 8;
	
	public final static int FLAG_AVATAR = 16;
	
	public final static int FLAG_GROUP_REFERENCE = 32;
	
	/**
	 * This mask of present optional parts travels directly after the user id.
	 */
	private int flags;
	
	private int userId;
	/**
	 * These values stay at -1 until they are set. setPayload does not reset parts whose bits are
	 * clear, so those keep whatever they held before.
	 */
	private int status = -1;
	private ClientDescriptor clientDescriptor;
	private GroupRightsDescriptor rightsDescriptor;
	private PositionDescriptor positionDescriptor;
	private byte[] avatar;
	private int customerId = -1, groupId = -1;
	
	public PTTUserChanged() {
		
	}

	/**
	 * Returns true only when every bit of the argument is set; a combined query such as 3 needs
	 * both the status bit and the client bit.
	 */
	public boolean hasFlag(int flag) {
		return (flags & flag) == flag;
	}
	
	private void setFlag(int flag) {
		flags |= flag;
		invalidatePayload();
	}
	
	/**
	 * @return the userId
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(int userId) {
		this.userId = userId;
		invalidatePayload();
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
		setFlag(FLAG_STATUS);
	}

	public ClientDescriptor getClientDescriptor() {
		return clientDescriptor;
	}
	
	/**
	 * Besides storing the descriptor, this copies its user id and current status into the packet.
	 * setStatus raises the status bit as well, so a client descriptor always travels together with
	 * a status.
	 */
	public void setClientDescriptor(ClientDescriptor clientDescriptor) {
		if (clientDescriptor == null) {
			throw new IllegalArgumentException("null client");
		}
		this.clientDescriptor = clientDescriptor;
		setUserId(clientDescriptor.userId);
		setStatus(clientDescriptor.currentStatusId);
		setFlag(FLAG_CLIENTDESCRIPTOR);
	}

	public GroupRightsDescriptor getRightsDescriptor() {
		return rightsDescriptor;
	}
	/**
	 * A null argument throws before the bit is set, so the rights bit is never on without a
	 * descriptor; the position and avatar setters follow the same rule.
	 */
	public void setRightsDescriptor(GroupRightsDescriptor rightsDescriptor) {
		if (rightsDescriptor == null) {
			throw new NullPointerException("GroupRightsDescriptor is null");
		}
		this.rightsDescriptor = rightsDescriptor;
		setFlag(FLAG_RIGHTSDESCRIPTOR);
	}

	public PositionDescriptor getPositionDescriptor() {
		return positionDescriptor;
	}
	public void setPositionDescriptor(PositionDescriptor position) {
		if (position == null) {
			throw new NullPointerException("PositionDescriptor is null");
		}
		this.positionDescriptor = position;
		setFlag(FLAG_POSITIONDESCRIPTOR);
	}
	
	public byte[] getAvatar() {
		return avatar;
	}

	public void setAvatar(byte[] avatar) {
		if (avatar == null) {
			throw new NullPointerException("Avatar is null");
		}
		// The array reference is stored as given, and writePayload later emits its current
		// contents.
		this.avatar = avatar;
		setFlag(FLAG_AVATAR);
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		userId = WireFormat.readSignedInt(in);
		// The mask follows the user id and decides every read below, so this order must match
		// writePayload exactly.
		flags = WireFormat.readVarInt(in);
		if (hasFlag(FLAG_STATUS)) {
			status = WireFormat.readSignedInt(in);
		}
		if (hasFlag(FLAG_CLIENTDESCRIPTOR)) {
			clientDescriptor = (ClientDescriptor)WireFormat.readDescriptor(in, new ClientDescriptor());
		}
		if (hasFlag(FLAG_RIGHTSDESCRIPTOR)) {
			rightsDescriptor = (GroupRightsDescriptor)WireFormat.readDescriptor(in, new GroupRightsDescriptor());
		}
		if (hasFlag(FLAG_POSITIONDESCRIPTOR)) {
			positionDescriptor = (PositionDescriptor)WireFormat.readDescriptor(in, new PositionDescriptor());
		}
		if (hasFlag(FLAG_AVATAR)) {
			int avatarLength = WireFormat.readVarInt(in);
			// The length is checked against the bytes still available before any are read. A
			// negative or oversized value fails with IOException; for example, a length of 500
			// with 200 bytes left throws.
			if (avatarLength < 0 || avatarLength > in.available()) {
				throw new IOException("invalid avatar length: " + avatarLength);
			}
			avatar = WireFormat.readBytes(in, avatarLength);
		}
		if (hasFlag(FLAG_GROUP_REFERENCE)) {
			customerId = WireFormat.readSignedInt(in);
			groupId = WireFormat.readSignedInt(in);
		}
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, userId);
		ProtoWriter.writeSInt32(out, flags);
		if (hasFlag(FLAG_STATUS)) {
			ProtoWriter.writeSInt32(out, status);
		}
		if (hasFlag(FLAG_CLIENTDESCRIPTOR)) {
			ProtoWriter.writeMessage(out, clientDescriptor);
		}
		if (hasFlag(FLAG_RIGHTSDESCRIPTOR)) {
			ProtoWriter.writeMessage(out, rightsDescriptor);
		}
		if (hasFlag(FLAG_POSITIONDESCRIPTOR)) {
			ProtoWriter.writeMessage(out, positionDescriptor);
		}
		if (hasFlag(FLAG_AVATAR)) {
			// The avatar is written as a length followed by the raw bytes, which is the layout the
			// length check in setPayload expects.
			ProtoWriter.writeUInt32(out, avatar.length);
			ProtoWriter.writeRawBytes(out, avatar);
		}
		if (hasFlag(FLAG_GROUP_REFERENCE)) {
			ProtoWriter.writeSInt32(out, customerId);
			ProtoWriter.writeSInt32(out, groupId);
		}
	}
	
	public int getCustomerId() {
		return customerId;
	}
	
	public int getGroupId() {
		return groupId;
	}
	
	/**
	 * Customer and group are stored together under a single bit and written as two signed ints,
	 * customer first.
	 */
	public void setReferencedGroup(int customer, int group) {
		this.customerId = customer;
		this.groupId = group;
		setFlag(FLAG_GROUP_REFERENCE);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_USER_CHANGED;
	}

}
