/*
 * Reports that a user left, with optional parts switched on by a flags bit mask. userId and flags
 * always lead the payload; FLAG_STATUS adds a status value, and FLAG_GROUP_REFERENCE adds a
 * customer id and a group id. setStatus and setReferencedGroup raise the matching flag themselves,
 * so the fields written always follow what was set. The constructors start unset values at -1.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTClientLeft extends PTTPrebuiltPacket {
	private int userId;
	private int flags;
	private int status;
	private int customerId;
	private int groupId;
	
	/**
	 * Bits in flags; each one decides whether its block follows userId and flags on the wire.
	 */
	public static final int FLAG_STATUS		= 0x1;
	public static final int FLAG_GROUP_REFERENCE   = 0x20;
	
	public PTTClientLeft() {
		flags = 0;
		status = -1;
		
		// default means "not set"
		userId = -1;
		customerId = -1;
		groupId = -1;
	}

	/**
	 * A groupId of 0 or below counts as no reference, so the flag stays clear and the customer and
	 * group ids are left out of the payload; status starts at -1 without FLAG_STATUS.
	 */
	public PTTClientLeft(int userId, int customersId, int groupId) {
		flags = 0;
		status = -1;
		
		this.userId = userId;
		this.customerId = customersId;
		this.groupId = groupId;
		
		// only set group reference, if one is set
		if (groupId > 0)
			setFlag(FLAG_GROUP_REFERENCE);
	}
	
	public boolean hasFlag(int flag) {
		return ((flags & flag) == flag);
	}
	
	/**
	 * Private, so a bit can only be raised along with the values it guards, through setStatus,
	 * setReferencedGroup or the constructor; no method clears a bit.
	 */
	private void setFlag(int flag) {
		flags |= flag;
		
		invalidatePayload();
	}
	
	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
		
		invalidatePayload();
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
		
		setFlag(FLAG_STATUS);
	}
	
	public void setPayload(SliceableInputStream data) throws IOException {
		userId = WireFormat.readSignedInt(data);
		try {
			flags = WireFormat.readVarInt(data);
		} catch (Exception e) {
			// flags are optional; if missing, they keep their current value
		}
		
		// Optional blocks are read in fixed order, status before group reference, matching
		// writePayload; flags 0x21 means a status, then a customer id, then a group id follow.
		if (hasFlag(FLAG_STATUS))
			status = WireFormat.readSignedInt(data);
		
		if (hasFlag(FLAG_GROUP_REFERENCE)) {
			customerId = WireFormat.readSignedInt(data);
			groupId = WireFormat.readSignedInt(data);
		}
		
		invalidatePayload();
	}

	public void writePayload(OutputStream data) throws IOException {
		ProtoWriter.writeSInt32(data, userId);
		ProtoWriter.writeSInt32(data, flags);
		
		if (hasFlag(FLAG_STATUS))
			ProtoWriter.writeSInt32(data, status);
		
		if (hasFlag(FLAG_GROUP_REFERENCE)) {
			ProtoWriter.writeSInt32(data, customerId);
			ProtoWriter.writeSInt32(data, groupId);
		}
	}

	public int getCustomerId() {
		return customerId;
	}

	public int getGroupId() {
		return groupId;
	}

	/**
	 * Raises FLAG_GROUP_REFERENCE whatever the ids are, unlike the constructor, which checks
	 * groupId > 0.
	 */
	public void setReferencedGroup(int customerId, int groupId) {
		this.customerId = customerId;
		this.groupId = groupId;
		
		setFlag(FLAG_GROUP_REFERENCE);
	}

	public int getCode() {
		return PTTProtocol.PTT_USER_LEFT;
	}
}
