/*
 * Carries a root id, a message id and a parameter list, written as two signed ints followed by the
 * list and read back in the same order. The fields are set only by the constructor or by decoding,
 * and decoding invalidates the prebuilt payload. newResponse answers with an update-message
 * response tied to this packet's id.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterList;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateRecipientInfoRequest extends PTTPrebuiltPacket {
	private int messageId, rootId;
	/**
	 * The list starts empty so that a packet made with the no-argument constructor has a target
	 * for readParams during decoding.
	 */
	private ParameterList params = new ParameterList();

	public PTTUpdateRecipientInfoRequest() {
	}

	/**
	 * The argument order is root id first, then message id. A null list is rejected, so params is
	 * never null.
	 */
	public PTTUpdateRecipientInfoRequest(int rootId, int messageId, ParameterList params) {
		if (params == null) {
			throw new IllegalArgumentException("params is null");
		}
		this.rootId = rootId;
		this.messageId = messageId;
		this.params = params;
	}

	public int getMessageId() {
		return messageId;
	}

	public ParameterList getParams() {
		return params;
	}

	public int getRootId() {
		return rootId;
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		rootId = WireFormat.readSignedInt(in);
		messageId = WireFormat.readSignedInt(in);
		params.readParams(in);
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, rootId);
		ProtoWriter.writeSInt32(out, messageId);
		params.writeParams(out);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_UPDATE_RECIPIENT_INFO_REQ;
	}

	public PTTUpdateMessageResponse newResponse(int result) {
		// The reply carries this packet's id, the given result and an empty string.
		return new PTTUpdateMessageResponse(getId(), result, "");
	}

}
