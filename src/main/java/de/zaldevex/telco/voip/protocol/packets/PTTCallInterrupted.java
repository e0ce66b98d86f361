/*
 * Tells a client its call was interrupted, carrying one signed reason code that setPayload reads
 * and writePayload writes. getReasonCode returns the raw code and getReason turns it into text.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTCallInterrupted extends PTTPrebuiltPacket {
	private int reason;
	
	/**
	 * Reason codes; the no-arg constructor leaves reason at 0, which matches none of them.
	 */
	public static final int INTERRUPT_BUSY    = 1;
	public static final int INTERRUPT_ADMIN   = 2;
	public static final int INTERRUPT_SWITCH  = 3;
	public final static int INTERRUPT_TIMEOUT = 4;
	public final static int REASON_MAX_DELAY = 5;
	
	public PTTCallInterrupted() {
	}
	
	public PTTCallInterrupted(int reason) {
		this.reason = reason;
	}
	
	public void setPayload(SliceableInputStream data) throws IOException {
		reason = WireFormat.readSignedInt(data);
		
		invalidatePayload();
	}

	public void writePayload(OutputStream data) throws IOException {
		ProtoWriter.writeSInt32(data, reason);
	}
	
	public int getReasonCode() {
		return reason;
	}
	
	/**
	 * Only the busy, admin and switch codes have their own text; INTERRUPT_TIMEOUT,
	 * REASON_MAX_DELAY and every other value, including 0, give "unknown reason".
	 */
	public String getReason() {
		switch (reason) {
			case INTERRUPT_BUSY:
				return "line is busy";
			
			
			case INTERRUPT_ADMIN:
				return "interrupted by admin";
				
			case INTERRUPT_SWITCH:
				return "switched group";
				
			default:
				return "unknown reason";
		}
	}
	
	public int getCode() {
		return PTTProtocol.PTT_CALL_INTERRUPTED;
	}
}
