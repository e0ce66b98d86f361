/*
 * Sends a message descriptor together with its parts as one payload. Unlike the prebuilt packets,
 * it builds the payload stream on demand: the descriptor's bytes come first, then the parts' own
 * stream, chained. Decoding reads the descriptor and passes the rest of the same stream to the
 * parts object.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageParts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p><b>Code:</b> 81.<p>
 * <p><b>Priority:</b> 2.<p>
 * <p>Submits a message together with its parts.<p>
 */
public class PTTSubmitMessageRequest extends PTTPacket {

	/** Message body */
	private MessageDescriptor message = null;
	/** Message parts */
	private MessageParts parts = new MessageParts();
	
	@Override
	public int getCode() {
		return PTTProtocol.PTT_SUBMIT_MESSAGE_REQUEST;
	}

	@Override
	public int getPriority() {
		return PRIORITY_LOW;
	}

	public PTTSubmitMessageRequest() {
	}
	
	/**
	 * Rejects null so that getPayload has a message to serialize; the no-argument constructor is
	 * for decoding.
	 */
	public PTTSubmitMessageRequest(MessageDescriptor message) {
		if (message == null) throw new IllegalArgumentException("message is null");
		this.message = message;
	}
	
	public MessageDescriptor getMessage() {
		return message;
	}

	@Override
	public InputStream getPayload() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		message.writeTo(bout);
		
		return new ChainedInputStream(
			new ByteArrayInputStream(bout.toByteArray()),
			parts.getPayload()
		);
	}

	@Override
	public void setPayload(SliceableInputStream payload) throws IOException {
		message = new MessageDescriptor();
		message.readFrom(payload);
		
		// Must follow readFrom, since the parts start where the descriptor ends in the stream.
		parts.setPayload(payload);
	}

	public void close() {
		this.parts.close();
	}
	
	public MessageParts getParts() {
		return parts;
	}

	/**
	 * Answers with this packet's id as the request id and an empty failure reason; the response
	 * constructor throws IllegalArgumentException for a negative code, so newResponse(-1) fails.
	 */
	public PTTUpdateMessageResponse newResponse(int requestResultCode) {		
		return new PTTUpdateMessageResponse(getId(), requestResultCode, "");
	}
}
