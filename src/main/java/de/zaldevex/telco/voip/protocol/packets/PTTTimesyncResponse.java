/*
 * Answers a time sync with the server time as a single 64-bit value, the payload's only field.
 * Unlike the ack it has no setter, so the value is fixed at construction or by decoding.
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
 * <p><b>Code:</b> 8.<p>
 * <p>Timesync response carrying the server time.<p>
 * 
 */
public class PTTTimesyncResponse extends PTTPrebuiltPacket {
    
	/** Server time */
	private long serverTime;
	
	public PTTTimesyncResponse(long serverTime) {
		this.serverTime = serverTime;
	}

	public PTTTimesyncResponse() {
		
	}
	
	public long getServerTime() {
		return serverTime;
	}

	@Override
	public void setPayload(SliceableInputStream payload) throws IOException {				
		serverTime = WireFormat.readSignedLong(payload);
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeVarint64(out, serverTime);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_TIMESYNC_RESPONSE;
	}

}
