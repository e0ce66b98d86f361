/*
 * Answers a client list request with the group id and, for each member, a ClientDescriptor paired
 * with a GroupRightsDescriptor. addClient appends to the clients and rights Vectors together, so
 * the same index in both refers to one member, and getCount counts clients. The wire form is the
 * group id, an unsigned count, then each pair client-first; setPayload and writePayload follow
 * that order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTClientListResponse extends PTTPrebuiltPacket {
	private int groupId;
	
	private Vector clients;
	private Vector rights;
	
	public PTTClientListResponse() {
		clients = new Vector();
		rights = new Vector();
	}

	/**
	 * this() must run first so both Vectors exist before any addClient call.
	 */
	public PTTClientListResponse(int groupId) {
		this();
		
		this.groupId = groupId;
	}

	public int getGroupId() {
		return groupId;
	}
	
	public int getCount() {
		return clients.size();
	}
	
	public ClientDescriptor getClient(int nIndex) {
		return (ClientDescriptor)clients.elementAt(nIndex);
	}
	
	public GroupRightsDescriptor getRights(int nIndex) {
		return (GroupRightsDescriptor)rights.elementAt(nIndex);
	}
	
	public void addClient(ClientDescriptor clientDesc, GroupRightsDescriptor rightsDesc) {
		clients.addElement(clientDesc);
		rights.addElement(rightsDesc);
		
		invalidatePayload();
	}
	
	public void setPayload(SliceableInputStream data) throws IOException {
		groupId = WireFormat.readSignedInt(data);

		int count = WireFormat.readVarInt(data);
		for (int i = 0; i < count; i++) {
			// The result of readDescriptor is cast to the type of the descriptor it was given;
			// reading the rights right after the client keeps each pair aligned with writePayload.
			ClientDescriptor clientDesc = (ClientDescriptor)WireFormat.readDescriptor(data, new ClientDescriptor());
			GroupRightsDescriptor rightsDesc = (GroupRightsDescriptor)WireFormat.readDescriptor(data, new GroupRightsDescriptor());
			
			addClient(clientDesc, rightsDesc);
		}
		
		invalidatePayload();
	}

	public void writePayload(OutputStream data) throws IOException {
		ProtoWriter.writeSInt32(data, groupId);
		ProtoWriter.writeUInt32(data, clients.size());
		for (int i = 0; i < clients.size(); i++) {
			ProtoWriter.writeMessage(data, getClient(i));
			ProtoWriter.writeMessage(data, getRights(i));
		}
	}

	public int getCode() {
		return PTTProtocol.PTT_CLIENT_LIST_RESPONSE;
	}
}
