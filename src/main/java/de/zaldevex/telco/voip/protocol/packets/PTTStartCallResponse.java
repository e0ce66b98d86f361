/*
 * Carries the answer to a call start request: a yes/no result, a type, and optionally an assigned
 * call id and a failure reason. Encoding writes the result, the type and a varint flag word, then
 * the call id and the reason only if their bits are set in the flags. Decoding reads the same
 * fields in the same order and uses the flags it has just read to decide whether the optional
 * fields follow. setCallId and setReason set the matching bit, so a value given through them is
 * always written.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p><b>Code:</b> 13.<p>
 * <p>Response to a call start request.
 */
public class PTTStartCallResponse extends PTTPrebuiltPacket {
	
	/** Response */
	public static final boolean RESULT_OKAY = true;
	public static final boolean RESULT_DENIED = false;
	
	/** Fail reason codes */
	public static final int REASON_UNKNOWN = 0;
	public static final int REASON_GROUP_BUSY = 1;
	public static final int REASON_MAX_DELAY = 2;
	public static final int REASON_NO_RECEIVER_FOUND = 3;
	public static final int REASON_NO_GROUP = 4;
	public static final int REASON_MUTED = 5;
	public static final int REASON_ALREADY_ACTIVE = 6;
	public static final int REASON_DENIED = 7;
	
	/**
	 * Bit values combined in flags; with both set, flags is 3 and the call id is read and written
	 * before the reason.
	 */
	public static final int FLAG_CALLID_SET = 1 << 0;
	public static final int FLAG_REASON_SET = 1 << 1;
	
	/** request result */
	private boolean result;
	/** response type */
	private int type;
	/** assigned call id */
	private int callId;
	/** fail reason */
	private int reason;
	/** options flag */
	private int flags;
	
	/**
	 * Leaves flags at 0, so a response built here carries no call id or reason until setCallId or
	 * setReason is called.
	 */
	public PTTStartCallResponse(boolean result, int type) {
		this.result = result;
		this.type = type;
	}

	public PTTStartCallResponse() {	}

	@Override
	public void setPayload(SliceableInputStream payload) throws IOException {
		result = WireFormat.readBoolean(payload);
		type = WireFormat.readSignedInt(payload);
		flags = WireFormat.readVarInt(payload);
		
		if (hasFlag(FLAG_CALLID_SET)) {
			callId = WireFormat.readSignedInt(payload);
		}
		
		if (hasFlag(FLAG_REASON_SET)) {
			reason = WireFormat.readSignedInt(payload);
		}
		
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeBool(out, result);
		ProtoWriter.writeSInt32(out, type);
		ProtoWriter.writeUInt32(out, flags);
		
		if (hasFlag(FLAG_CALLID_SET)) {
			ProtoWriter.writeSInt32(out, callId);
		}
		
	    if (hasFlag(FLAG_REASON_SET)){
	    	ProtoWriter.writeSInt32(out, reason);
	    
	    }
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_STARTCALL_RESPONSE;
	}
	
	public void setCallId(int send) {
		setFlag(FLAG_CALLID_SET);
		this.callId = send;
		invalidatePayload();
	}
	
	public void setReason (int reason) {
		setFlag(FLAG_REASON_SET);
		this.reason = reason;
		invalidatePayload();
	}
	
	public int getType() {
		return type;
	}

	public boolean isOK() {
		return result;
	}

	public int getCallId() {
		return callId;
	}

	/**
	 * True only when every bit of the argument is set: with flags 1, hasFlag(3) is false;
	 * hasFlag(0) is always true.
	 */
	public boolean hasFlag(int flag) {
		return (flags & flag) == flag;
	}

	public void setFlag(int flag) {
		flags |= flag;
		invalidatePayload();
	}

	/**
	 * Clearing a bit drops that field from the encoding, but the stored value is kept and its
	 * getter still returns it.
	 */
	public void unsetFlag(int flag) {
		flags &= ~flag;
		invalidatePayload();
	}

	public int getReason() {
		return reason;
	}
}
