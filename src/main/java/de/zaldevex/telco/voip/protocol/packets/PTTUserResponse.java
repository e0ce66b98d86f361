/*
 * Answers a user request with a single client descriptor, which makes up the whole payload. The
 * int constructor ties the response to its request through setRequestId. Setting or decoding the
 * user invalidates the prebuilt payload.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUserResponse extends PTTPrebuiltPacket {
	private ClientDescriptor user;

	public PTTUserResponse(int id) {
		setRequestId(id);
	}
	
	public PTTUserResponse() {
	}

	/**
	 * @return the user
	 */
	public ClientDescriptor getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(ClientDescriptor user) {
		this.user = user;
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeMessage(out, this.user);
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		// Each decode allocates a fresh descriptor, so a descriptor obtained earlier from getUser
		// is not the one decoded into.
		this.user = new ClientDescriptor();
		WireFormat.readDescriptor(in, this.user);
		invalidatePayload();
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_USER_RESPONSE;
	}
}
