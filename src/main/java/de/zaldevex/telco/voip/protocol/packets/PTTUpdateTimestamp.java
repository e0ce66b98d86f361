/*
 * Carries a single 64-bit timestamp, written with writeUInt64 and read back with readLong. Setting
 * or decoding the value invalidates the prebuilt payload so it gets re-encoded, and the packet is
 * sent at normal priority.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateTimestamp extends PTTPrebuiltPacket {
	/**
	 * Holds 0 until it is set or decoded.
	 */
	private long timestamp;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeUInt64(out, timestamp);
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		this.timestamp = WireFormat.readLong(in);
		invalidatePayload();
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_UPDATE_TIMESTAMP;
	}

	@Override
	public int getPriority() {
		return PRIORITY_NORMAL;
	}
}
