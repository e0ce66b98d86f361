/*
 * Pairs a found client with an optional PositionDescriptor. The position travels on the wire only
 * when FLAG_POSITION_SET is set in flags, which setPosition keeps in step with the position field.
 * readData and writeData test the same flag after the same client-then-flags order.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SearchUserResultDescriptor extends DescriptorBlock implements NoObfuscate {
	
	public ClientDescriptor client;
	
	private int flags;
	private PositionDescriptor position;
	
	public static final int FLAG_POSITION_SET = 0x01;
	
	public SearchUserResultDescriptor() {
	}
	
	public SearchUserResultDescriptor(ClientDescriptor client) { 
		this.client = client;
	}

	public SearchUserResultDescriptor(ClientDescriptor client, PositionDescriptor position) {
		this.client = client;
		setPosition(position);
	}

	@Override
	public void readData(InputStream in) throws IOException {
		// Client first, flags second, because the flags decide whether a position block follows.
		client = (ClientDescriptor) WireFormat.readDescriptor(in, new ClientDescriptor());
		flags = WireFormat.readVarInt(in);
		if(hasFlag(FLAG_POSITION_SET))
			position = (PositionDescriptor) WireFormat.readDescriptor(in, new PositionDescriptor());
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		ProtoWriter.writeMessage(out, client);
		ProtoWriter.writeUInt32(out, flags);
		if(hasFlag(FLAG_POSITION_SET))
			ProtoWriter.writeMessage(out, position);
	}
	
	@Override
	public String toString() {
		return "<SearchUserResultDescriptor user=\"" + client.username + "\"/>";
	}
	
	public PositionDescriptor getPosition() {
		// Gives null whenever the flag is clear, even if a position object is stored.
		if (hasFlag(FLAG_POSITION_SET))
			return position;
		else
			return null;
	}

	public void setPosition(PositionDescriptor position) {
		// A non-null position sets the flag and a null one clears it, so flag and field change
		// together.
		if (position != null) {
			setFlag(FLAG_POSITION_SET);
			this.position = position;
		} else {
			unsetFlag(FLAG_POSITION_SET);
			this.position = null;
		}
	}

	public boolean hasFlag(int flag) {
		return ((flags & flag) == flag);
	}

	public void setFlag(int flag) {
		flags |= flag;
	}

	public void unsetFlag(int flag) {
		// Clears only the given bits, e.g. flags 0x01 with 0x01 removed leaves 0.
		flags &= ~flag;
	}
}
