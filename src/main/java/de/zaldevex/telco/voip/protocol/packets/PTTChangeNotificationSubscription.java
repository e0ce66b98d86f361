/*
 * Carries a bit mask of the notification kinds a client subscribes to, sent as a single unsigned
 * value. The SUBSCRIBE_ constants are single bits that can be combined, and hasFlag, setFlag and
 * unsetFlag test or change them without touching other bits.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTChangeNotificationSubscription extends PTTPrebuiltPacket {
	private int subscriptions;

	/**
	 * Each constant is a distinct power of two, so a mask of 0x5 means buddy position plus buddy
	 * status.
	 */
	public static final int SUBSCRIBE_BUDDY_POSITION = 0x1;
	public static final int SUBSCRIBE_GROUP_POSITION = 0x2;
	public static final int SUBSCRIBE_BUDDY_STATUS   = 0x4;
	public static final int SUBSCRIBE_BUDDY_GROUP    = 0x8;
	public static final int SUBSCRIBE_GROUP_USERS    = 0x10;
	
	public PTTChangeNotificationSubscription() {
	}
	
	public PTTChangeNotificationSubscription(int mask) {
		subscriptions = mask;
	}
	
	public void setPayload(SliceableInputStream data) throws IOException {
		subscriptions = WireFormat.readVarInt(data);
		
		invalidatePayload();
	}

	public void writePayload(OutputStream data) throws IOException {
		ProtoWriter.writeUInt32(data, subscriptions);
	}
	
	/**
	 * True only if every bit of flag is set: hasFlag(0x3) on mask 0x1 is false, and hasFlag(0) is
	 * always true.
	 */
	public boolean hasFlag(int flag) {
		return ((subscriptions & flag) == flag);
	}
	
	public void setFlag(int flag) {
		subscriptions |= flag;
		invalidatePayload();
	}
	
	public void unsetFlag(int flag) {
		// Clears just the given bits: mask 0x7 after unsetFlag(0x2) becomes 0x5.
		subscriptions &= ~flag;
		invalidatePayload();
	}
	
	public int getSubscriptions() {
		return subscriptions;
	}
	
	public void setSubscriptions(int subscriptions) {
		this.subscriptions = subscriptions;
		invalidatePayload();
	}
	
	public int getCode() {
		return PTTProtocol.PTT_CHANGE_NOTIFICATION_SUBSCRIPTION;
	}
}
