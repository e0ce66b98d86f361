/*
 * Requests that a group be created, changed or deleted. The payload is the action as a signed int
 * followed by the group descriptor. Decoding reads both in that order, into a new descriptor.
 * newResponse builds a PTTUpdateGroupResponse that carries this packet's id as its request id and
 * the given result.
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
 * <p><b>Code:</b> 100.<p>
 * <p>Group manipulation request.</p>
 * <p>Contains the action and the group definition to add, change or delete.</p>
 */
public class PTTUpdateGroupRequest extends PTTPrebuiltPacket {
	
	/**
	 * Values for action: 0 new, 1 update, 2 delete; decoding does not check them.
	 */
	public static final int ACTION_NEW = 0;
	public static final int ACTION_UPDATE = 1;
	public static final int ACTION_DELETE = 2;
	
	/** Action type */
	private int action;
	/** Group data */
	private GroupDescriptor group;

	public PTTUpdateGroupRequest() {}
	
	public PTTUpdateGroupRequest(int action, GroupDescriptor group) {
		this.action = action;
		this.group = group;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
		invalidatePayload();
	}

	public GroupDescriptor getGroup() {
		return group;
	}

	public void setGroup(GroupDescriptor group) {
		this.group = group;
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, action);
		ProtoWriter.writeMessage(out, group);
	}

	@Override
	public void setPayload(SliceableInputStream payload) throws IOException {
		action = WireFormat.readSignedInt(payload);
		
		// Makes a new descriptor for each decode, so a group passed in earlier is not modified.
		group = new GroupDescriptor();
		WireFormat.readDescriptor(payload, group);
		
		invalidatePayload();
	}

	public PTTUpdateGroupResponse newResponse(int i) {
		PTTUpdateGroupResponse response = new PTTUpdateGroupResponse(getId());
		response.setResult(i);
		
		return response;
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_UPDATE_GROUP_REQUEST;
	}
	
}
