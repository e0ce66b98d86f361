package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Two-field payload, session id then response code, in the same order for read and write.
 * getPriority is not overridden here, so the inherited value applies.
 */
public class PTTSessionResponse extends PTTPrebuiltPacket {

	/**
	 * Packet response for Access granted and server exclusively assigning the talk and receiving rights to the user
	 */
	public final static int RESPONSE_ACK = 1;

	/**
	 * Packet response for Busy
	 */
	public final static int RESPONSE_BUSY = 11;

	/**
	 * Packet response for Access denied
	 */
	public final static int RESPONSE_DENIED = 10;

	/**
	 * Packet response for A call has been hanged up
	 */
	public final static int RESPONSE_HANGUP = 12;

	/**
	 * Packet response for Not supported. Not supported function requested in query flags, e.g. SOS (start / stop)
	 */
	public final static int RESPONSE_NOT_SUPPORTED = 13;

	/**
	 * Packet response for Access granted. Callee is not busy for current notification flags
	 */
	public final static int RESPONSE_OKAY = 2;

	private int sessionId;

	private int response;

	public PTTSessionResponse() {
	}

	/**
	 * response is normally one of the RESPONSE_ constants, which share their values with those in
	 * PTTSessionNotification.
	 */
	public PTTSessionResponse(int sessionId, int response) {
		this.sessionId = sessionId;
		this.response = response;
	}

	public int getSessionId() {
		return sessionId;
	}

	public int getResponse() {
		return response;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
		invalidatePayload();
	}

	/**
	 * Not range-checked; any int is written as given.
	 */
	public void setResponse(int response) {
		this.response = response;
		invalidatePayload();
	}

	@Override
	public void setPayload(SliceableInputStream inputStream) throws IOException {
		sessionId = WireFormat.readSignedInt(inputStream);
		response = WireFormat.readSignedInt(inputStream);
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream outputStream) throws IOException {
		ProtoWriter.writeSInt32(outputStream, sessionId);
		ProtoWriter.writeSInt32(outputStream, response);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_SESSION_RESPONSE;
	}
}
