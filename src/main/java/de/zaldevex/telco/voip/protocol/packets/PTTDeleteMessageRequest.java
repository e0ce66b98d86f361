/*
 * Asks to delete a message named by a root id and a message id, both signed ints sent in that
 * order. newResponse builds the matching reply packet.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTDeleteMessageRequest extends PTTPrebuiltPacket {
	private int rootId;
	private int messageId;
	
	public PTTDeleteMessageRequest() {
	}
	
	public PTTDeleteMessageRequest(int rootId, int messageId) {
		this.rootId = rootId;
		this.messageId = messageId;
	}
	
	public int getMessageId() {
		return messageId;
	}
	
	public int getRootId() {
		return rootId;
	}
	
	public void setPayload(SliceableInputStream data) throws IOException {
		rootId = WireFormat.readSignedInt(data);
		messageId = WireFormat.readSignedInt(data);
		
		invalidatePayload();
	}

	public void writePayload(OutputStream data) throws IOException {
		ProtoWriter.writeSInt32(data, rootId);
		ProtoWriter.writeSInt32(data, messageId);
	}
	
	/**
	 * The reply is a PTTUpdateMessageResponse carrying this request's getId(), the given status
	 * and an empty string, which ties the reply to this request.
	 */
	public PTTUpdateMessageResponse newResponse(int status) {
		return new PTTUpdateMessageResponse(getId(), status, "");
	}

	public int getCode() {
		return PTTProtocol.PTT_DELETE_MESSAGE_REQ;
	}	
}
