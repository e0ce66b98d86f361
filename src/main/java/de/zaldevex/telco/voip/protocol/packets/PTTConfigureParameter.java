/*
 * Sets one configuration parameter, a signed code plus a string value, written in that order by
 * writePayload and read back by setPayload. The class also implements PTTConfigure.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTConfigure;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTConfigureParameter extends PTTPrebuiltPacket implements PTTConfigure {
	private int code;
	private String value;
	
	public PTTConfigureParameter() {
	}
	
	public PTTConfigureParameter(int code, String value) {
		this.code = code;
		this.value = value;
	}

	public void setPayload(SliceableInputStream data) throws IOException {
		code = WireFormat.readSignedInt(data);
		value = WireFormat.readString(data);
		
		invalidatePayload();
	}

	public void writePayload(OutputStream data) throws IOException {
		ProtoWriter.writeSInt32(data, code);
		ProtoWriter.writeString(data, value);
	}

	/**
	 * This is the code of the parameter being configured, not the packet type that getCode
	 * returns.
	 */
	public int getConfigureCode() {
		return code;
	}
	
	public void setConfigureCode(int code) {
		this.code = code;
		
		invalidatePayload();
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
		
		invalidatePayload();
	}
	
	public int getCode() {
		return PTTProtocol.PTT_CONFIGURE_PARAMETER;
	}
}
