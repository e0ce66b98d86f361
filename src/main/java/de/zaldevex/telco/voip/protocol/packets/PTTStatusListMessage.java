/*
 * Carries a versioned list of status descriptors. Decoding reads the signed version, then a varint
 * count, then that many descriptors, each into a new StatusDescriptor, and stores them as an
 * array. Encoding writes the version and hands the whole array to the writer.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p><b>Code:</b> 51.<p>
 * <p>This message contains the versioned list of statuses.<p>
 */
public class PTTStatusListMessage extends PTTPrebuiltPacket {
	/** Version of status list */
	private int statusDefVersion;
	/** List of statuses */
	private StatusDescriptor[] statusList;
	
	/**
	 * Stores the array as given; getStatusList returns that same array.
	 */
	public PTTStatusListMessage(int statusDefVersion, StatusDescriptor[] statusList) {
		this.statusDefVersion = statusDefVersion;
		this.statusList = statusList;
	}
	
	public PTTStatusListMessage() {	}
	
	public int getStatusDefVersion() {
		return statusDefVersion;
	}
	
	public StatusDescriptor[] getStatusList() {
		return statusList;
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_STATUS_LIST_MESSAGE;
	}

	@Override
	public void setPayload(SliceableInputStream payload) throws IOException {
		statusDefVersion = WireFormat.readSignedInt(payload);
		
		int count = WireFormat.readVarInt(payload);
		// A negative count is rejected before any descriptor is read; a count of 0 gives an empty
		// array rather than null.
		if (count < 0) {
			throw new IOException("invalid status count: " + count);
		}
		
		List<StatusDescriptor> statuses = new ArrayList<StatusDescriptor>();
		for (int i = 0; i < count; i++) {
			StatusDescriptor status = new StatusDescriptor();
			WireFormat.readDescriptor(payload, status);
			statuses.add(status);
		}
		statusList = statuses.toArray(new StatusDescriptor[statuses.size()]);
		
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, statusDefVersion);
		ProtoWriter.writeMessages(out, statusList);
	}

}
