/*
 * Asks for the client list of one group, identified by a signed group id that is the only payload
 * field. The no-arg constructor leaves the id at 0 until setGroupId or setPayload fills it.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTClientListRequest extends PTTPrebuiltPacket {
	private int groupId;
	
	public PTTClientListRequest() {
	}

	public PTTClientListRequest(int groupId) {
		this.groupId = groupId;
	}

	public void setPayload(SliceableInputStream data) throws IOException {
		groupId = WireFormat.readSignedInt(data);
		
		invalidatePayload();
	}

	public void writePayload(OutputStream data) throws IOException {
		ProtoWriter.writeSInt32(data, groupId);
	}
	
	public int getGroupId() {
		return groupId;
	}
	
	public void setGroupId(int groupId) {
		this.groupId = groupId;
		
		invalidatePayload();
	}

	public int getCode() {
		return PTTProtocol.PTT_CLIENT_LIST_REQUEST;
	}
}
