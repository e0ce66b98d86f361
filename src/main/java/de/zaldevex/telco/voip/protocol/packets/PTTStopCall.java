/*
 * Tells the peer that a call has ended, giving the call type and optionally the call id. The flag
 * word decides whether the id is on the wire: encoding writes the type, the flags and, if the id
 * bit is set, the id, and decoding reads them in the same order.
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
 * <p><b>Code:</b> 15.<p>
 * <p>Ends a call.
 */
public class PTTStopCall extends PTTPrebuiltPacket {
		
	/** Call type */
	private int type;
	/** Options flag */
	private int flags;
	/** Call id */
	private int callId;
	
	/** Call id flag */
	public static final int FLAG_CALLID_SET = 1 << 0;

	public PTTStopCall(int type, int callId) {
		this.type = type;
		// A negative id means none: new PTTStopCall(2, -1) writes type 2 and flags 0 with no id,
		// and getCallId stays 0.
		if (callId >= 0) {
			setCallId(callId);
		}
	}
	
	public PTTStopCall() {
		type = 0;
		flags = 0;
	}

	public int getType() {
		return type;
	}
	
	public int getFlags() {
		return flags;
	}
	
	public int getCallId() {
		return callId;
	}
	
	@Override
	public void setPayload(SliceableInputStream payload) throws IOException {
		type = WireFormat.readSignedInt(payload);
		flags = WireFormat.readVarInt(payload);
		if (hasFlag(FLAG_CALLID_SET)) {
			callId = WireFormat.readSignedInt(payload);
		}
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, type);
		ProtoWriter.writeUInt32(out, flags);
		if (hasFlag(FLAG_CALLID_SET)) {
			ProtoWriter.writeSInt32(out, callId);
		}
	}
	
	public void setCallId(int callId) {
		this.callId = callId;
		setFlag(FLAG_CALLID_SET);
		invalidatePayload();
	}

	/**
	 * Requires every bit of the argument to be set; hasFlag(0) is always true.
	 */
	public boolean hasFlag(int flag) {
		return (flags & flag) == flag;
	}

	public void setFlag(int flag) {
		flags |= flag;
	}

	public void unsetFlag(int flag) {
		flags &= ~flag;
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_CALL_FINISHED;
	}

}
