/*
 * Holds the reply to an auto-config request: a signed result code and an ordered list of
 * ParameterDescriptor entries. On the wire the result comes first, then an unsigned entry count,
 * then each descriptor as a message; setPayload reads that layout and writePayload writes it. The
 * list is a raw Vector, so callers read entries back by index or by code through casts.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTAutoConfigResponse extends PTTPrebuiltPacket {
	private int result;
	
	private Vector params;
	
	public PTTAutoConfigResponse() {
		params = new Vector();
	}
	
	/**
	 * this() must run first so params exists, then setRequestId stores the id of the request being
	 * answered.
	 */
	public PTTAutoConfigResponse(int id, int result) {
		this();
		
		setRequestId(id);
		this.result = result;
	}
	
	public int getResult() {
		return result;
	}
	
	public int getCount() {
		return params.size();
	}
	
	public ParameterDescriptor getParam(int nIndex) {
		return (ParameterDescriptor)params.elementAt(nIndex);
	}
	
	/**
	 * Linear scan in insertion order; the first descriptor whose getCode matches is returned, and
	 * null means no match, so with duplicate codes later entries are never found here.
	 */
	public ParameterDescriptor getParamByKey(int code) {
		ParameterDescriptor d;
		
		for (int i = 0; i < params.size(); i++) {
			d = (ParameterDescriptor)params.elementAt(i);
			if (d.getCode() == code)
				return d;
		}
			
		return null;
	}
	
	public void addParam(ParameterDescriptor p) {
		params.addElement(p);
		
		invalidatePayload();
	}
	
	public void setPayload(SliceableInputStream data) throws IOException {
		result = WireFormat.readSignedInt(data);
		// Each decoded descriptor is appended through addParam after whatever params already
		// holds.
		int count = WireFormat.readVarInt(data);
		for (int i = 0; i < count; i++) {
			ParameterDescriptor d = new ParameterDescriptor();
			WireFormat.readDescriptor(data, d);
			addParam(d);
		}
		
		invalidatePayload();
	}
	
	public void writePayload(OutputStream data) throws IOException {
		ProtoWriter.writeSInt32(data, result);
		ProtoWriter.writeUInt32(data, params.size());
		for (int i = 0; i < params.size(); i++)
			ProtoWriter.writeMessage(data, getParam(i));
	}

	public int getCode() {
		return PTTProtocol.PTT_AUTO_CONFIG_RESPONSE;
	}
}
