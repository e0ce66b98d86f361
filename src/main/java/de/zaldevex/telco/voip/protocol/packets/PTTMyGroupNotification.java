/*
 * Sends the caller's groups as a list of triples (group descriptor, rights, settings), plus a flag
 * saying whether the list is a partial update. Three parallel vectors hold the triples and share
 * one index. addGroup appends to all three together, and the getters at the same index return one
 * group's data. On the wire the packet is the flag, a count, then each triple in order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTMyGroupNotification extends PTTPrebuiltPacket {
	private boolean partialUpdate;
	
	/**
	 * Parallel lists: element i of rights and settings belongs to element i of groups, so they
	 * must change only through addGroup.
	 */
	private Vector groups=new Vector();
	private Vector rights=new Vector();
	private Vector settings=new Vector();
	
	public PTTMyGroupNotification() {
		
	}

	public boolean isPartialUpdate() {
		return partialUpdate;
	}


	public void setPartialUpdate(boolean partialUpdate) {
		this.partialUpdate = partialUpdate;
		this.invalidatePayload();
	}


	public int getCount() {
		return groups.size();
	}
	
	/**
	 * Linear search that returns the first index whose group id matches, or -1.
	 */
	public int indexByGroupId(int groupId) {
		for(int i=0;i<groups.size();i++) {
			GroupDescriptor g=getGroupDescriptor(i);
			if(g.getGroupId()==groupId) return i;
		}
		return -1;
	}
	
	public GroupDescriptor getGroupDescriptor(int index) {
		return (GroupDescriptor)groups.elementAt(index);
	}
	
	public GroupRightsDescriptor getRightsDescriptor(int index) {
		return (GroupRightsDescriptor)rights.elementAt(index);
	}
	
	public GroupSettingsDescriptor getSettingsDescriptor(int index) {
		return (GroupSettingsDescriptor)settings.elementAt(index);
	}
	
	public void addGroup(GroupDescriptor gd,GroupRightsDescriptor gr,GroupSettingsDescriptor gs) {
		groups.addElement(gd);
		rights.addElement(gr);
		settings.addElement(gs);
		this.invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeBool(out, this.partialUpdate);
		// The count is taken from the groups vector alone.
		ProtoWriter.writeUInt32(out,this.getCount());
		for(int index=0;index<this.getCount();index++) {
			ProtoWriter.writeMessage(out, this.getGroupDescriptor(index));
			ProtoWriter.writeMessage(out, this.getRightsDescriptor(index));
			ProtoWriter.writeMessage(out, this.getSettingsDescriptor(index));
		}
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		this.partialUpdate=WireFormat.readBoolean(in);
		int cnt=WireFormat.readVarInt(in);
		for(int i=0;i<cnt;i++) {
			GroupDescriptor gd=new GroupDescriptor();
			WireFormat.readDescriptor(in,gd);
			GroupRightsDescriptor gr=new GroupRightsDescriptor();
			WireFormat.readDescriptor(in, gr);
			GroupSettingsDescriptor gs=new GroupSettingsDescriptor();
			WireFormat.readDescriptor(in, gs);
			// Each decoded triple goes through addGroup, which keeps the three vectors aligned.
			this.addGroup(gd, gr,gs);
		}
		this.invalidatePayload();
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_MY_GROUP_NOTIFICATION;
	}

}
