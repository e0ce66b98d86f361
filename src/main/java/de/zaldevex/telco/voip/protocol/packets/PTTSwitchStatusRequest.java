/*
 * Asks to switch to a status id, with an optional status text. The payload is the signed id
 * followed by the text. Setters change either field after construction, and the one-argument
 * constructor leaves the text null.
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
 * <p><b>Code:</b> 52.<p>
 * <p>Status switch request.<p>
 */
public class PTTSwitchStatusRequest extends PTTPrebuiltPacket {
		
	/** Status to switch */
	private int statusId;
	/** Status text */
	private String statusText;
	
	public PTTSwitchStatusRequest() {}
	
	public PTTSwitchStatusRequest(int statusId) {
		this.statusId = statusId;
	}
	
	public PTTSwitchStatusRequest(int statusId, String statusText) {
		this.statusId = statusId;
		this.statusText = statusText;
	}

	@Override
	public void setPayload(SliceableInputStream payload) throws IOException {
		// The id is read before the text, matching writePayload; the text is always read, so a
		// sender must always write one.
		statusId = WireFormat.readSignedInt(payload);
		statusText = WireFormat.readString(payload);
		
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, statusId);
		ProtoWriter.writeString(out, statusText);
	}

	public int getStatusId() {
		return statusId;
	}
	
	/**
	 * Calls invalidatePayload after the change, as setPayload does after decoding.
	 */
	public void setStatusId(int statusId) {
		this.statusId = statusId;
		invalidatePayload();
	}
	
	public String getStatusText() {
		return statusText;
	}
	
	public void setStatusText(String statusText) {
		this.statusText = statusText;
		invalidatePayload();
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_SWITCH_STATUS_REQUEST;
	}
}
