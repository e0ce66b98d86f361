/*
 * Carries the descriptor of the user's current group as its whole payload. The constructor stores
 * a descriptor for sending, and decoding reads into a newly made GroupDescriptor that replaces the
 * old one.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p><b>Code:</b> 26.<p>
 * <p>Carries the descriptor of the user's current group.<p>
 */
public class PTTUpdateCurrentGroup extends PTTPrebuiltPacket {
	
	private GroupDescriptor descriptor;

	public PTTUpdateCurrentGroup(GroupDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public PTTUpdateCurrentGroup() {}
	
	public GroupDescriptor getDescriptor() {
		return descriptor;
	}

	@Override
	public void setPayload(SliceableInputStream payload) throws IOException {
		// Allocating here keeps a descriptor passed to the constructor from being changed by a
		// later decode.
		descriptor = new GroupDescriptor();
		WireFormat.readDescriptor(payload, descriptor);
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeMessage(out, descriptor);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_UPDATE_CURRENT_GROUP;
	}
}
