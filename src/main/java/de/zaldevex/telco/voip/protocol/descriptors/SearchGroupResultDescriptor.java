/*
 * Pairs a found group with an optional owner ClientDescriptor. The owner travels on the wire only
 * when FLAG_OWNER_CLIENT_DESCRIPTOR_SET is set in flags, which setOwner keeps in step with the
 * owner field. readData and writeData test the same flag after the same group-then-flags order.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SearchGroupResultDescriptor extends DescriptorBlock implements NoObfuscate {
	
	public GroupDescriptor group;
	
	private int flags;
	private ClientDescriptor owner;
	
	public static final int	FLAG_OWNER_CLIENT_DESCRIPTOR_SET = 0x01;
	
	public SearchGroupResultDescriptor() {
		
	}
	
	public SearchGroupResultDescriptor(GroupDescriptor group) {
		this.group = group;
	}
	
	public SearchGroupResultDescriptor(GroupDescriptor group, ClientDescriptor owner) {
		this.group = group;
		setOwner(owner);
	}

	@Override
	public void readData(InputStream in) throws IOException {
		// Group first, flags second, because the flags decide whether an owner block follows.
		group = (GroupDescriptor) WireFormat.readDescriptor(in, new GroupDescriptor());
		flags = WireFormat.readVarInt(in);
		if(hasFlag(FLAG_OWNER_CLIENT_DESCRIPTOR_SET))
			owner = (ClientDescriptor) WireFormat.readDescriptor(in, new ClientDescriptor());
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		ProtoWriter.writeMessage(out, group);
		ProtoWriter.writeUInt32(out, flags);
		if(hasFlag(FLAG_OWNER_CLIENT_DESCRIPTOR_SET))
			ProtoWriter.writeMessage(out, owner);
	}
	
	@Override
	public String toString() {
		return "<SearchGroupResultDescriptor group=\"" + group.getGroupName() + "\"/>";
	}
	
	public ClientDescriptor getOwner() {
		// Gives null whenever the flag is clear, even if an owner object is stored.
		if(hasFlag(FLAG_OWNER_CLIENT_DESCRIPTOR_SET)) {
			return owner;
		} else {
			return null;
		}
	}
	
	public void setOwner(ClientDescriptor owner) {
		// A non-null owner sets the flag and a null one clears it, so flag and field change
		// together.
		if(owner != null) {
			setFlag(FLAG_OWNER_CLIENT_DESCRIPTOR_SET);
			this.owner = owner;
		} else {
			unsetFlag(FLAG_OWNER_CLIENT_DESCRIPTOR_SET);
			this.owner = null;
		}
	}

	public boolean hasFlag(int flag) {
		return ((flags & flag) == flag);
	}
	
	public void setFlag(int flag) {
		flags |= flag;
	}

	/**
	 * Clears only the given bits, e.g. flags 0x03 with 0x01 removed leaves 0x02.
	 */
	public void unsetFlag(int flag) {
		flags &= ~flag;
	}
}
