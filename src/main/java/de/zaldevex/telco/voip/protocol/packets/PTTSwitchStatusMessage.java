/*
 * Carries a status switch event: a switch type and the status id. Both are signed ints, written
 * and read in that order, so changing the order on only one side would swap the two values.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p><b>Code:</b> 53.<p>
 * <p>Status switch.<p>
 */
public class PTTSwitchStatusMessage extends PTTPrebuiltPacket {
	
	/** Switch accepted */
	public static final int SWITCH_ACCEPTED = 1;
	/** Switch rejected */
	public static final int SWITCH_REJECTED = 2;
	/** Switch by server */
	public static final int SWITCH_BY_SERVER = 3;
	
	/**
	 * Decoding stores whatever int arrives; nothing here checks it against the three constants.
	 */
	private int switchType;
	private int statusId;
	
	public PTTSwitchStatusMessage(int switchType, int statusId) {
		this.switchType = switchType;
		this.statusId = statusId;
	}

	public PTTSwitchStatusMessage() {	}
	
	public int getSwitchType() {
		return switchType;
	}
	
	public int getStatusId() {
		return statusId;
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_SWITCH_STATUS_MESSAGE;
	}

	@Override
	public void setPayload(SliceableInputStream payload) throws IOException {
		switchType = WireFormat.readSignedInt(payload);
		statusId = WireFormat.readSignedInt(payload);
		
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, switchType);
		ProtoWriter.writeSInt32(out, statusId);
	}

}
