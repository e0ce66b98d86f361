/*
 * Requests a user by id, with an optional customer id. The payload is the user id, a flag mask,
 * and the customer id only when its bit is set. setCustomerId sets that bit, and setFlag and
 * unsetFlag let callers change it directly; every change invalidates the prebuilt payload. When
 * decoding, a mask that cannot be read counts as zero, so a payload holding only the user id is
 * accepted.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUserRequest extends PTTPrebuiltPacket {
	private static final int FLAG_CUSTOMERID_SET = 1;
	
	private int flags;
	
	/**
	 * The customer id stays at -1 until it is set or decoded with its flag.
	 */
	private int userId, customerId = -1;

	public PTTUserRequest() {
	}

	/**
	 * @return the userId
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * @return the customerId
	 */
	public int getCustomerId() {
		return customerId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(int userId) {
		this.userId = userId;
		invalidatePayload();
	}

	/**
	 * @param customerId the customerId to set
	 */
	public void setCustomerId(int customerId) {
		setFlag(FLAG_CUSTOMERID_SET);
		this.customerId = customerId;
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, userId);
		ProtoWriter.writeUInt32(out, flags);
		if (hasFlag(FLAG_CUSTOMERID_SET)) {
			ProtoWriter.writeSInt32(out, customerId);
		}
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		userId = WireFormat.readSignedInt(in);
		// If reading the mask throws IOException, for example because the payload ends right after
		// the user id, flags become 0 and no customer id is read.
		try {
			flags = WireFormat.readVarInt(in);
		} catch (IOException e) {
			flags = 0;
		}
		if (hasFlag(FLAG_CUSTOMERID_SET)) {
			customerId = WireFormat.readSignedInt(in);
		}
		invalidatePayload();
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) == flag;
	}

	public void setFlag(int flag) {
		this.flags |= flag;
		invalidatePayload();
	}

	/**
	 * Clearing FLAG_CUSTOMERID_SET stops the customer id from being written, but the stored value
	 * is left unchanged.
	 */
	public void unsetFlag(int flag) {
		this.flags &= (~flag);
		invalidatePayload();
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_USER_REQUEST;
	}
}
