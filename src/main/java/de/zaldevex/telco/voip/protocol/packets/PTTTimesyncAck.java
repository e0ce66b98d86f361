/*
 * Acknowledges a time sync by carrying one 64-bit round trip time, the only field of the payload;
 * setRtt changes it after construction.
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
 * <p><b>Code:</b> 9.<p>
 * <p>Timesync acknowledgement carrying the round trip time.
 */
public class PTTTimesyncAck extends PTTPrebuiltPacket {
	private long rtt;
	
	public PTTTimesyncAck(long rtt) {
		this.rtt = rtt;
	}

	public PTTTimesyncAck() {
		
	}
	
	public long getRtt() {
		return rtt;
	}

	public void setRtt(long rtt) {
		this.rtt = rtt;
		invalidatePayload();
	}

	@Override
	public void setPayload(SliceableInputStream payload) throws IOException {				
		// Decoding replaces rtt with the single long the payload holds; nothing else is read.
		rtt = WireFormat.readSignedLong(payload);
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeVarint64(out, rtt);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_TIMESYNC_ACK;
	}

}
