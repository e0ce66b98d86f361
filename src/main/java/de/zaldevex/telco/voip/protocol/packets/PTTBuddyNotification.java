/*
 * Notifies a client of buddies as pairs of ClientDescriptor and BuddyDescriptor, plus a flag
 * telling whether the list is a partial update. The users and buddies Vectors are parallel:
 * addBuddy is the only method that grows them and appends to both, so index i in each belongs to
 * the same buddy, and getCount reports users.size(). writePayload emits the flag, the pair count,
 * then each pair client-first; setPayload reads in exactly that order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.BuddyDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTBuddyNotification extends PTTPrebuiltPacket {
	private boolean partialUpdate;

	private Vector users;
	private Vector buddies;
	
	public PTTBuddyNotification() {
		users = new Vector();
		buddies = new Vector();
	}
	
	public boolean isPartialUpdate() {
		return partialUpdate;
	}
	
	public void setPartialUpdate(boolean partialUpdate) {
		this.partialUpdate = partialUpdate;
		
		invalidatePayload();
	}
	
	public int getCount() {
		return users.size();
	}
	
	public ClientDescriptor getUser(int nIndex) {
		return (ClientDescriptor)users.elementAt(nIndex);
	}
	
	public BuddyDescriptor getBuddy(int nIndex) {
		return (BuddyDescriptor)buddies.elementAt(nIndex);
	}
	
	/**
	 * Appending to both lists in one call is what keeps users and buddies the same length for
	 * getUser and getBuddy at the same index.
	 */
	public void addBuddy(ClientDescriptor clientDesc, BuddyDescriptor buddyDesc) {
		users.addElement(clientDesc);
		buddies.addElement(buddyDesc);
		
		invalidatePayload();
	}
	
	public void writePayload(OutputStream data) throws IOException {
		ProtoWriter.writeBool(data, partialUpdate);
		ProtoWriter.writeUInt32(data, users.size());
		// The loop is bounded by users.size() yet also indexes buddies, relying on the
		// equal-length rule kept by addBuddy.
		for (int i = 0; i < users.size(); i++) {
			ProtoWriter.writeMessage(data, getUser(i));
			ProtoWriter.writeMessage(data, getBuddy(i));
		}
	}

	public void setPayload(SliceableInputStream data) throws IOException {
		partialUpdate = WireFormat.readBoolean(data);
		int nCount = WireFormat.readVarInt(data);
		for (int i = 0; i < nCount; i++) {
			ClientDescriptor clientDescriptor = new ClientDescriptor();
			WireFormat.readDescriptor(data, clientDescriptor);
			BuddyDescriptor buddyDescriptor = new BuddyDescriptor();
			// The buddy descriptor is read right after its client descriptor, matching the
			// interleaved order writePayload uses.
			WireFormat.readDescriptor(data, buddyDescriptor);
			
			addBuddy(clientDescriptor, buddyDescriptor);
		}
		
		invalidatePayload();
	}

	public int getCode() {
		return PTTProtocol.PTT_BUDDY_NOTIFICATION;
	}
}
