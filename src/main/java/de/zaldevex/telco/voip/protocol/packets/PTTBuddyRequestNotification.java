/*
 * Lists buddy requests as ClientDescriptor entries, each paired with an int status, plus a
 * partial-update flag. Statuses are boxed into a second Vector that addBuddy keeps parallel to
 * buddies, and getBuddyStatus unboxes them by the same index. The wire form is the flag, the entry
 * count, then each descriptor followed by its signed status; setPayload and writePayload share
 * that order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTBuddyRequestNotification extends PTTPrebuiltPacket {
	private boolean partialUpdate;
	
	private Vector buddies;
	private Vector statusList;
	
	public PTTBuddyRequestNotification() {
		buddies = new Vector();
		statusList = new Vector();
	}
	
	public boolean isPartialUpdate() {
		return partialUpdate;
	}
	
	public void setPartialUpdate(boolean partialUpdate) {
		this.partialUpdate = partialUpdate;
		
		invalidatePayload();
	}
	
	public int getCount() {
		return buddies.size();
	}
	
	public ClientDescriptor getBuddy(int idx) {
		return (ClientDescriptor)buddies.elementAt(idx);
	}
	
	/**
	 * An index at or above getCount() makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
	 */
	public int getBuddyStatus(int idx) {
		return ((Integer)statusList.elementAt(idx)).intValue();
	}
	
	public void addBuddy(ClientDescriptor buddy, int status) {
		buddies.addElement(buddy);
		statusList.addElement(Integer.valueOf(status));
		
		invalidatePayload();
	}
	
	public void writePayload(OutputStream data) throws IOException {
		ProtoWriter.writeBool(data, partialUpdate);
		ProtoWriter.writeUInt32(data, buddies.size());
		for (int i = 0; i < buddies.size(); i++) {
			ProtoWriter.writeMessage(data, getBuddy(i));
			ProtoWriter.writeSInt32(data, getBuddyStatus(i));
		}
	}

	public void setPayload(SliceableInputStream data) throws IOException {
		this.partialUpdate = WireFormat.readBoolean(data);
		int n = WireFormat.readVarInt(data);
		for (int i = 0; i < n; i++) {
			ClientDescriptor d = new ClientDescriptor();
			WireFormat.readDescriptor(data, d);
			
			// The status is read after its descriptor and passed straight to addBuddy, so a
			// descriptor followed by status 2 becomes entry i with getBuddyStatus(i) returning 2.
			addBuddy(d, WireFormat.readSignedInt(data));
		}
		
		invalidatePayload();
	}

	public int getCode() {
		return PTTProtocol.PTT_BUDDY_REQUEST_NOTIFICATION;
	}
}
