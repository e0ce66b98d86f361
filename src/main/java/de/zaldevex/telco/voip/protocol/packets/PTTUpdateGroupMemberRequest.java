/*
 * Carries one group member update and builds its reply. The member descriptor is the whole
 * payload; newResponse wraps this packet's id and a result code in a SimpleResponse that has the
 * member response code.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p><b>Code:</b> 111.<p>
 * <p>Member manipulation request.</p>
 * <p>Contains an update of a group member.</p>
 */
public class PTTUpdateGroupMemberRequest extends PTTPrebuiltPacket{
	
	/** Member data */
	private GroupMemberDescriptor member = new GroupMemberDescriptor();
	
	public PTTUpdateGroupMemberRequest(GroupMemberDescriptor member) {
		this.member = member;
	}
	
	public PTTUpdateGroupMemberRequest() {}

	public GroupMemberDescriptor getMember() {
		return member;
	}

	public void setMember(GroupMemberDescriptor member) {
		this.member = member;
		invalidatePayload();
	}

	@Override
	public void setPayload(SliceableInputStream payload) throws IOException {
		// Decodes into the current member object in place rather than a new one, so a descriptor
		// passed to the constructor or to setMember is filled with the decoded values.
		WireFormat.readDescriptor(payload, member);
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeMessage(out, member);
	}

	/**
	 * The argument becomes the response result; getId ties the reply to this request.
	 */
	public SimpleResponse newResponse(int i) {
		SimpleResponse response = new SimpleResponse(PTTProtocol.PTT_UPDATE_GROUP_MEMBER_RESPONSE, getId());
		response.setResult(i);
		
		return response;
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_UPDATE_GROUP_MEMBER_REQUEST;
	}
	
}
