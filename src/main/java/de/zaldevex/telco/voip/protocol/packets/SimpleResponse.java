/*
 * A generic reply whose packet code is chosen at construction and whose payload is a single signed
 * result value; PTTUpdateMyGroupRequest.newResponse builds one this way. isOk accepts both
 * RESULT_OK and RESULT_AWAITING_CONFIRMATION.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class SimpleResponse extends PTTPrebuiltPacket implements PTTErrorCodes {
	/**
	 * The result stays at -1 until it is given to the constructor, set or decoded.
	 */
	private int result = -1;
	/**
	 * getCode returns this stored code, so one class can serve as the reply to different request
	 * types.
	 */
	private int code;

	public SimpleResponse(int code) {
		this.code = code;
	}

	public SimpleResponse(int code, int requestId) {
		this.code = code;
		setRequestId(requestId);
	}

	public SimpleResponse(int code, int requestId, int result) {
		this.code = code;
		setRequestId(requestId);
		this.result = result;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
		invalidatePayload();
	}

	public boolean isOk() {
		// A result that is awaiting confirmation counts as success here, just as RESULT_OK does;
		// every other value counts as failure.
		return result == RESULT_OK || result == RESULT_AWAITING_CONFIRMATION;
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, result);
	}

	@Override
	public int getCode() {
		return code;
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		// The result is read back with readSignedInt, matching the writeSInt32 used in
		// writePayload.
		result = WireFormat.readSignedInt(in);
	}

	@Override
	public String toString() {
		// Prints the code and the result as attribute-style text for logging.
		return "<SimpleResponse code=\"" + code + "\" result=\"" + result + "\" />";
	}
}
