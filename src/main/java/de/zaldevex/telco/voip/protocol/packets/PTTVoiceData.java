/*
 * Carries one chunk of voice data for a call: the call id as a signed int followed by the raw
 * bytes with no length prefix. The decoder therefore takes everything after the call id as data.
 * The packet is sent at high priority.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTVoiceData extends PTTPrebuiltPacket {
	private byte[] data;
	private int callId;

	public PTTVoiceData() {

	}

	public PTTVoiceData(int callId, byte[] data) {
		this.callId = callId;
		this.data = data;
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		this.callId = WireFormat.readSignedInt(in);
		// Because there is no length field, the data must be the last item in the payload, and
		// readAll takes whatever input remains.
		data = WireFormat.readAll(in);
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, this.callId);
		ProtoWriter.writeRawBytes(out, data);
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
		invalidatePayload();
	}

	public int getCallId() {
		return callId;
	}

	public void setCallId(int callId) {
		this.callId = callId;
		invalidatePayload();
	}

	@Override
	public String toString() {
		// Only the data length is shown, never the bytes; a packet with no data prints len=null.
		return data == null ? "<PTTVoiceData len=null/>" : "<PTTVoiceData len=" + data.length + "/>";
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_VOICEDATA;
	}

	@Override
	public int getPriority() {
		return PRIORITY_HIGH;
	}
}
