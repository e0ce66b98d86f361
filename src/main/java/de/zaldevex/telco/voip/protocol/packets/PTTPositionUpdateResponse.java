/*
 * Answers a position update with a result code and, only when that code is RESULT_OK, a position
 * descriptor. The constructor picks the code from the descriptor: null yields
 * ERROR_POSITION_UNKNOWN and no position, anything else yields RESULT_OK. setPayload and
 * writePayload share one layout: the signed code first, then the descriptor if the code is OK.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTPositionUpdateResponse extends PTTPrebuiltPacket implements PTTErrorCodes {

	private int result; // 0=OK
	private PositionDescriptor position;

	public PTTPositionUpdateResponse() {
	}

	public PTTPositionUpdateResponse(int requestId, PositionDescriptor p) {
		setRequestId(requestId);
		if (p == null) {
			result = ERROR_POSITION_UNKNOWN;
		} else {
			result = RESULT_OK;
			this.position = p;
		}
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		result = WireFormat.readSignedInt(in); // error code
		// A non-OK code means the payload ends after the code, so position stays null.
		if (result == RESULT_OK) {
			position = new PositionDescriptor();
			WireFormat.readDescriptor(in, position);
		}
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		// Writing is refused with IllegalStateException unless the base class reports this as a
		// response packet.
		if (!isResponsePacket()) {
			throw new IllegalStateException();
		}
		ProtoWriter.writeSInt32(out, result); // error code
		// Error responses carry only the code.
		if (result != RESULT_OK) {
			return;
		}
		ProtoWriter.writeMessage(out, position);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_POSITION_UPDATE_RESP;
	}

	// Getter/Setter -------------------------------------------------------
	/**
	 * @return the descriptor
	 */
	public PositionDescriptor getPosition() {
		return position;
	}

}// PTTPositionUpdateResponse
