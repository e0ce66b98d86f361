/*
 * Describes a user or device status: a status id, an icon id, a flags bitmask and a display name,
 * serialized as three signed ints and a string. Built-in statuses are shared constants, and only
 * ids from STATUS_USER_STATUS_BASE upward count as selectable. The flag tests each read one bit of
 * flags. The copy constructor clones another status by writing it to a byte buffer and reading it
 * back.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatusDescriptor extends DescriptorBlock {
	private final static Log log = LogFactory.getLog(StatusDescriptor.class);
	
	// status IDs
	public static final int STATUS_ID_UNKNOWN = -1;
	public static final int STATUS_ID_OFFLINE=0;
	public static final int STATUS_ID_REQUEST_DEFAULT=1;
	public static final int STATUS_ID_CONNECTION_LOST=2;
	public static final int STATUS_ID_UNAVAILABLE=3;
	public static final int STATUS_ID_BUSY=4;
	public static final int STATUS_ID_SOS=5;
	public static final int STATUS_ID_SPEAKING=6;
	
	// bitmask positions
	public static final int PC_STATUS_MASK				=0x04;	// hex 4, dec 4, binary 00000100
	public static final int MOBILE_STATUS_MASK			=0x08;	// hex 8, dec 8, binary 00001000
	public static final int PTT_ACTIVE_MASK				=0x01;	// hex 1, dec 1, binary 00000001
	public static final int POSITIONING_ACTIVE_MASK		=0x02;	// hex 2, dec 2, binary 00000010

	/**
	 * Ids at or above 20 are selectable; STATUS_ONLINE uses 20 itself, so it is the one built-in
	 * constant that isSelectable accepts.
	 */
	public static final int STATUS_USER_STATUS_BASE = 20;
	public static final StatusDescriptor STATUS_ONLINE = new StatusDescriptor(StatusDescriptor.STATUS_USER_STATUS_BASE, STATUS_ID_REQUEST_DEFAULT, POSITIONING_ACTIVE_MASK, "online");

	public static final int STATUS_SERVER_DEFINED_STATUS = 6;
	/**
	 * Its icon id reuses STATUS_ID_UNAVAILABLE, i.e. 3, and both the PTT and positioning flags are
	 * set, giving 3.
	 */
	public static final StatusDescriptor STATUS_UNKNOWN = new StatusDescriptor(STATUS_ID_UNKNOWN, STATUS_ID_UNAVAILABLE, PTT_ACTIVE_MASK | POSITIONING_ACTIVE_MASK, "unknown");
	public static final StatusDescriptor STATUS_OFFLINE = new StatusDescriptor(STATUS_ID_OFFLINE, STATUS_ID_OFFLINE, 0, "offline");
	public static final StatusDescriptor STATUS_CONNECTION_LOST = new StatusDescriptor(STATUS_ID_CONNECTION_LOST, 5, 0, "connection lost");
	public static final StatusDescriptor STATUS_UNAVAILABLE = new StatusDescriptor(STATUS_ID_UNAVAILABLE, 7, 0, "unavailable");
	/**
	 * The icon id is 4 + 4 = 8, with only the PTT flag.
	 */
	public static final StatusDescriptor STATUS_BUSY = new StatusDescriptor(STATUS_ID_BUSY, STATUS_ID_BUSY + 4, PTT_ACTIVE_MASK, "busy");
	/**
	 * The flags value is 3, PTT_ACTIVE_MASK | POSITIONING_ACTIVE_MASK. The icon id is 5 + 8 =
	 * 13.
	 */
	public static final StatusDescriptor STATUS_SOS = new StatusDescriptor(STATUS_ID_SOS, STATUS_ID_SOS + 8, PTT_ACTIVE_MASK | POSITIONING_ACTIVE_MASK, "SOS");

	/**
	 * The icon id is 6 + 10 = 16, with only the PTT flag.
	 */
	public static final StatusDescriptor STATUS_SPEAKING = new StatusDescriptor(STATUS_ID_SPEAKING, STATUS_ID_SPEAKING + 10, PTT_ACTIVE_MASK, "speaking");
	
	public int statusId;
	public int iconId;
	public int flags;
	public String name;
	
	/**
	 * @param statusId statusId for setting the status of the device / User
	 * @param iconId id of the icon shown for this status
	 * @param flags bitmask of PTT_ACTIVE_MASK, POSITIONING_ACTIVE_MASK,
	 *   PC_STATUS_MASK and MOBILE_STATUS_MASK
	 * @param name display name of the status
	 */
	public StatusDescriptor(int statusId, int iconId, int flags, String name) {
		this.statusId = statusId;
		this.iconId = iconId;
		this.flags = flags;
		this.name = name;
	}
	
	public StatusDescriptor() {
		
	}
	
	/**
	 * Copies by a serialize-and-parse round trip, so every field goes through writeData and
	 * readData. A null other, or an IOException, leaves the defaults of 0 and null, and the
	 * failure is only logged.
	 */
	public StatusDescriptor(StatusDescriptor other) {
		if (other != null)
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				other.writeData(bout);
				readData(new ByteArrayInputStream(bout.toByteArray()));
			} catch (IOException e) {
				log.error("IOException during " + this.getClass().getName() + " copy constructor. Possible OutOfMemory exception");
			}
	}

	@Override
	public void readData(InputStream in) throws IOException {
		statusId = WireFormat.readSignedInt(in);
		iconId = WireFormat.readSignedInt(in);
		// Flags travel as a signed int, like the two ids.
		flags = WireFormat.readSignedInt(in);
		name = WireFormat.readString(in);
	}

	@Override
	public void writeData(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, statusId);
		ProtoWriter.writeSInt32(out, iconId);
		ProtoWriter.writeSInt32(out, flags);
		ProtoWriter.writeString(out, name);
	}
	
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("<").append(getClass().getName());
		buf.append(" name=\"");
		buf.append(name);
		buf.append("\" statusId=\"");
		buf.append(statusId);
		buf.append("\" flags=\"");
		buf.append(flags);
        buf.append("\" />");

        return name;
    }
    
    public boolean isPCClientStatus() {
    	// Tests bit 0x04 alone, e.g. flags 0x05 counts as a PC status.
    	if((this.flags & PC_STATUS_MASK) != 0)
    		return true;
    	else
    		return false;
    }

    public boolean isMobileClientStatus() {
    	if((this.flags & MOBILE_STATUS_MASK) != 0)
    		return true;
    	else
    		return false;
    }
    
    public boolean isPttActive() {
    	if((this.flags & PTT_ACTIVE_MASK) != 0)
    		return true;
    	else
    		return false;
    }
    
    public boolean isPositioningActive() {
    	if((this.flags & POSITIONING_ACTIVE_MASK) != 0)
    		return true;
    	else
    		return false;
    }

    
    /**
     * E.g. STATUS_ONLINE (20) is selectable, while STATUS_BUSY (4) and STATUS_UNKNOWN (-1) are
     * not.
     */
    public boolean isSelectable() {
     	return statusId >= STATUS_USER_STATUS_BASE;
    }
    
    /**
     * Compares only statusId, so name, icon and flags are ignored. Being an overload that takes
     * StatusDescriptor, it is chosen only when the argument's static type is StatusDescriptor, not
     * by callers working through Object such as collections.
     */
    public boolean equals(StatusDescriptor other) {
    	return other != null && other.statusId == statusId;
    }

}
