/*
 * Carries a position report: a desired method, a timestamp, a flags word, and an optional
 * position, observed-object list and status id. setPayload decodes the fields in the order
 * desiredMethod, timestamp, flags, position, objects, statusId, and reads each optional part only
 * when its flag bit is set. writePayload emits the same order. Before writing, it derives the
 * three presence bits from the fields themselves, while the response, own-use and denied bits are
 * written as stored. Every setter calls invalidatePayload after changing a field.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ObservedObjectDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTPositionUpdate extends PTTPrebuiltPacket {

	/**
	 * Bits of the flags word, each a distinct power of two so they combine with OR, e.g. 4|2 = 6
	 * for a position meant only for the requester.
	 */
	private static final int FLAG_NEEDS_RESPONSE = 1;
	private static final int FLAG_ONLY_FOR_OWN_USE = 2;
	private static final int FLAG_POSITION_SET = 4;
	private static final int FLAG_OBSERVED_OBJECTS_SET = 8;
	private static final int FLAG_STATUS_ID_SET = 16;
	private static final int FLAG_DESIRED_METHOD_DENIED = 32;
	
	private int desiredMethod;
	private long timestamp;
	private int  flags;
	private PositionDescriptor position;
	private Vector /* of ObservedObjectDescriptor */ objects;
	/**
	 * -1 means unknown; only values above zero are sent.
	 */
	private int statusId = -1;

	public PTTPositionUpdate() {
	}
	
	/**
	 * Stamps the current time and sets the position bit, plus the own-use bit when requested, so
	 * flags starts as 4 or 6.
	 */
	public PTTPositionUpdate(boolean onlyForOwnUse, int desiredMethod, double lat, double lon) {
		this.desiredMethod = desiredMethod;
		timestamp = System.currentTimeMillis();
		position = new PositionDescriptor(desiredMethod, lat, lon);
		flags  = FLAG_POSITION_SET;
		if( onlyForOwnUse ) {
			flags |= FLAG_ONLY_FOR_OWN_USE;
		}
	}
	
	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		// The field order here must match writePayload exactly, since nothing in the stream marks
		// which field comes next.
		desiredMethod = WireFormat.readSignedInt(in);
		timestamp = WireFormat.readLong(in); 
		flags = WireFormat.readVarInt(in);
		
		if( hasFlag(FLAG_POSITION_SET) ) {
			position = new PositionDescriptor();
			WireFormat.readDescriptor(in, position);
		}

		if( hasFlag(FLAG_OBSERVED_OBJECTS_SET) ) {
			int count = WireFormat.readVarInt(in);
			for( int i = 0; i < count; i++ ) {
				ObservedObjectDescriptor o;
				
				o = new ObservedObjectDescriptor();
				WireFormat.readDescriptor(in, o);
				// addObject creates the Vector on first use and appends, so objects decoded here
				// land after any already held.
				addObject(o);
			}
		}

		if( hasFlag(FLAG_STATUS_ID_SET) ) {
			statusId = WireFormat.readSignedInt(in);			
		}

		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, desiredMethod);
		ProtoWriter.writeUInt64(out, timestamp);
		// Presence bits are recomputed from the fields so the written flags match what follows;
		// e.g. a position, two objects and statusId 5 turn flags 6 into 6|8|16 = 30.
		setFlag(FLAG_POSITION_SET, position != null);
		setFlag(FLAG_OBSERVED_OBJECTS_SET, objects != null && objects.size() > 0);
		// A statusId of 0 or -1 clears the bit and is not sent, so a freshly created reader keeps
		// statusId at -1.
		setFlag(FLAG_STATUS_ID_SET, statusId > 0);
		ProtoWriter.writeUInt32(out, flags);
		
		if( hasFlag(FLAG_POSITION_SET) ) {
			ProtoWriter.writeMessage(out, position);
		}
		
		if( hasFlag(FLAG_OBSERVED_OBJECTS_SET) ) {
			ProtoWriter.writeUInt32(out, getObjectCount());
			for( int i = 0; i < getObjectCount(); i++ ) {
				ProtoWriter.writeMessage(out, getObject(i));
			}
		}

		if( hasFlag(FLAG_STATUS_ID_SET) ) {
			ProtoWriter.writeSInt32(out, statusId);			
		}
	}
	
	// Flags ---------------------------------------------------------------
	private boolean hasFlag(int flag) {
		// True when any bit of the mask is set, which for the single-bit constants here means
		// exactly that bit.
		return (flags & flag) != 0;
	}
	
	/**
	 * Sets or clears one bit and calls invalidatePayload either way, so writePayload itself
	 * triggers it for each of its three presence bits.
	 */
	private void setFlag(int flag, boolean set) {
		if( set ) {
			flags |= flag;
		} else {
			flags &= (~flag);
		}
		invalidatePayload();
	}

	// Getter/Setter -------------------------------------------------------
	/**
	 * @return the method
	 */
	public int getDesiredMethod() {
		return desiredMethod;
	}

	/**
	 * @return true when the desired method was denied
	 */
	public boolean isDesiredMethodDenied() {
		return hasFlag(FLAG_DESIRED_METHOD_DENIED);
	}

	/**
	 * @return true when a position response is expected
	 */
	public boolean needsResponse() {
		return hasFlag(FLAG_NEEDS_RESPONSE);
	}

	/**
	 * @return true when only the requester should see the position
	 */
	public boolean onlyForOwnUse() {
		return hasFlag(FLAG_ONLY_FOR_OWN_USE);
	}

	/**
	 * @return UTC in millis
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param desiredMethod
	 *            the method to set
	 */
	public void setDesiredMethod(int desiredMethod) {
		this.desiredMethod = desiredMethod;
		invalidatePayload();
	}
	
	/**
	 * @param deniedFlag
	 *            the denied flag to set
	 */
	public void setDesiredMethodDenied(boolean deniedFlag) {
		setFlag(FLAG_DESIRED_METHOD_DENIED, deniedFlag);
	}

	/**
	 * @param timestamp
	 *            UTC in millis
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		invalidatePayload();
	}

	/**
	 * @param position
	 *            the descriptor to set
	 */
	public void setPosition(PositionDescriptor position) {
		this.position = position;
		invalidatePayload();
	}

	/**
	 * @return the descriptor (or null)
	 */
	public PositionDescriptor getPosition() {
		return position;
	}

	/**
	 * @param o the object to add
	 */
	public void addObject(ObservedObjectDescriptor o) {
		// The list is created lazily; getObjectCount reports 0 while it is still null.
		if( objects == null ) {
			objects = new Vector();
		}
		objects.addElement(o);
		invalidatePayload();
	}
	
	/**
	 * @return number of available objects
	 */
	public int getObjectCount() {
		return objects == null ? 0 : objects.size();
	}
	
	/**
	 * @param n of item, 0..getObjectCount()-1
	 * @return the object
	 */
	public ObservedObjectDescriptor getObject(int n) {
		// n must lie in 0..getObjectCount()-1; with no object ever added the Vector is still null
		// and this call fails.
		return (ObservedObjectDescriptor) objects.elementAt(n);
	}

	/**
	 * @return the statusId, -1 if unknown
	 */
	public int getStatusId() {
		return statusId;
	}

	/**
	 * @param statusId the statusId to set, -1 if unknown
	 */
	public void setStatusId(int statusId) {
		this.statusId = statusId;
		invalidatePayload();
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_POSITION_UPDATE;
	}
}
