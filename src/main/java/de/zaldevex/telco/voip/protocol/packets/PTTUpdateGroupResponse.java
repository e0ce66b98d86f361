/*
 * Answers a group manipulation request with a result code and, optionally, the resulting group. A
 * flag word records whether a group follows: setGroup sets or clears the bit together with the
 * field, encoding writes the group only when the bit is set, and decoding reads it only then. The
 * result starts at -1, so isOk is false until setResult or decoding supplies 0.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p><b>Code:</b> 101.<p>
 * <p>Group manipulation response.</p>
 */
public class PTTUpdateGroupResponse extends PTTPrebuiltPacket implements PTTErrorCodes {
	
	public static final int RESULT_OK = 0;
	public static final int RESULT_AWAITING_CONFIRMATION = 1;
	
	/**
	 * Only bit 0 is used; with flags 1 the descriptor follows the flag word.
	 */
	private static final int FLAG_GROUP_DESCRITOR_SET = 0x00000001;

	/** Request result */
	private int result = -1;
	
	/** Group data */
	private GroupDescriptor group = null;
	
	/** Meta flags */
	private int flags;
	
	public PTTUpdateGroupResponse() {}

	/**
	 * Only the request id is set here; the result stays -1 until setResult is called.
	 */
	public PTTUpdateGroupResponse(int requestId) {
		setRequestId(requestId);
	}
	
	public GroupDescriptor getGroup() {
		return group;
	}

	/** 
	 * Sets the group; null clears it and its flag.
	 * 
	 * @param group
	 */
	public void setGroup(GroupDescriptor group) {
		if (group != null) { 
			setFlag(FLAG_GROUP_DESCRITOR_SET);
			
			this.group = group; 
		} else {
			unsetFlag(FLAG_GROUP_DESCRITOR_SET);
			this.group = null;
		}
	}

	public int getResult() {
		return result;
	}
	
	public boolean isOk() {
		return result == RESULT_OK;
	}

	public void setResult(int result) {
		this.result = result;
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, result);
		ProtoWriter.writeSInt32(out, flags);
		
		if (hasFlag(FLAG_GROUP_DESCRITOR_SET))
			ProtoWriter.writeMessage(out, group);
	}

	@Override
	public void setPayload(SliceableInputStream payload) throws IOException  {
		result = WireFormat.readSignedInt(payload);
		flags = WireFormat.readVarInt(payload);
		
		// When the bit is clear, group keeps whatever value it held before decoding, which is null
		// for a newly made instance.
		if (hasFlag(FLAG_GROUP_DESCRITOR_SET)) {
			group = (GroupDescriptor) WireFormat.readDescriptor(payload, new GroupDescriptor());
		}
		
		invalidatePayload();
	}
	
	/**
	 * True only when every bit of the argument is set.
	 */
	public boolean hasFlag(int flag) {
		return (this.flags & flag) == flag;
	}
	
	public void setFlag(int flag) {
		this.flags |= flag;
		invalidatePayload();
	}
	
	public void unsetFlag(int flag) {
		this.flags &= ~flag;
		invalidatePayload();
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_UPDATE_GROUP_RESPONSE;
	}
	
}
