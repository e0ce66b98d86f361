/*
 * Asks for a time sync. The packet has no payload, so both payload methods do nothing and the code
 * from getCode is all that identifies it.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p><b>Code:</b> 7.<p>
 * <p>Timesync request without payload.<p>
 */
public class PTTTimesyncRequest extends PTTPrebuiltPacket {

	public PTTTimesyncRequest() {}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_TIMESYNC_REQUEST;
	}

	/**
	 * Any bytes present are left unread.
	 */
	@Override
	public void setPayload(SliceableInputStream payload) throws IOException {
		// nothing here	
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		// nothing here
	}
}
