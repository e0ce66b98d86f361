/*
 * Asks to update one buddy, carried as a single BuddyDescriptor that makes up the whole payload.
 * There is only the default constructor, so a sender sets the descriptor with setBuddy before
 * encoding.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.BuddyDescriptor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p><b>Code:</b> 124.<p>
 * <p>Update buddy request.<p>
 */
public class PTTUpdateBuddyRequest extends PTTPrebuiltPacket {
	
	/** buddy descriptor */
	private BuddyDescriptor buddy;

	public BuddyDescriptor getBuddy() {
		return buddy;
	}

	public void setBuddy(BuddyDescriptor buddy) {
		this.buddy = buddy;
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeMessage(out, buddy);
	}

	@Override
	public void setPayload(SliceableInputStream payload) throws IOException {
		// Makes a fresh descriptor for each decode, so one set earlier through setBuddy is
		// replaced, not overwritten in place.
		buddy = new BuddyDescriptor();
		WireFormat.readDescriptor(payload, buddy);
		invalidatePayload();
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_UPDATE_BUDDY_REQUEST;
	}

}
