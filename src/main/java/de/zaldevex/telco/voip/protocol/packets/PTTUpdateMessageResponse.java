/*
 * Answers a message submission with either two ids or a failure reason. RESULT_OK comes from
 * PTTErrorCodes, and the result decides which tail follows: on success the root and message ids,
 * otherwise a text reason. The two constructors match these two cases, and setPayload branches on
 * the result it has just read, mirroring writePayload.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p><b>Code:</b> 82.<p>
 * <p>Response on {@link PTTSubmitMessageRequest}.<p>
 */
public class PTTUpdateMessageResponse extends PTTPrebuiltPacket implements PTTErrorCodes {

	/** Message result */
	private int result;
	/** Root message id */
	private int rootId;
	/** Message id */
	private int messageId;
	
	/** Error reason */
	private String failureReason;

	@Override
	public int getCode() {
		return PTTProtocol.PTT_SUBMIT_MESSAGE_RESPONSE;
	}

	public PTTUpdateMessageResponse() {}
	
	/**
	 * For answers that are not successes; rejects a negative request id or result, and leaves both
	 * ids at 0. PTTSubmitMessageRequest.newResponse uses this constructor with an empty reason.
	 */
	public PTTUpdateMessageResponse(int requestId, int result, String failureReason) {
		if (requestId < 0) throw new IllegalArgumentException("negative request id");
		if (result < 0) throw new IllegalArgumentException("wrong result code");
		this.setRequestId(requestId);
		this.result = result;
		this.failureReason = failureReason;
	}

	/**
	 * For success; the result is fixed to RESULT_OK, negative ids are rejected, and failureReason
	 * stays null.
	 */
	public PTTUpdateMessageResponse(int requestId, int rootId, int messageId) {
		if (requestId < 0) throw new IllegalArgumentException("negative request id");
		if (rootId < 0 || messageId < 0) throw new IllegalArgumentException("wrong message id");
		
		this.setRequestId(requestId);
		this.result = RESULT_OK;
		this.rootId = rootId;
		this.messageId = messageId;
	}
	
	public boolean isSuccessful() {
		return result == RESULT_OK;
	}
	
	public String getFailureReason() {
		return failureReason;
	}
	
	public int getMessageId() {
		return messageId;
	}
	
	public int getRootId() {
		return rootId;
	}

	@Override
	public void setPayload(SliceableInputStream payload) throws IOException {
		result = WireFormat.readSignedInt(payload);
		// Branching on the value just read keeps the reader in step with the writer; a failure
		// result is followed by a string, not ids.
		if (isSuccessful()) {
			rootId = WireFormat.readSignedInt(payload);
			messageId = WireFormat.readSignedInt(payload);
		} else {
			failureReason = WireFormat.readString(payload);
		}
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, result);
		// Any non-zero result carries the failure reason. Result 0 carries the two ids.
		if (result != RESULT_OK) {
			ProtoWriter.writeString(out, failureReason);
		} else {
			ProtoWriter.writeSInt32(out, rootId);
			ProtoWriter.writeSInt32(out, messageId);
		}
	}

}
