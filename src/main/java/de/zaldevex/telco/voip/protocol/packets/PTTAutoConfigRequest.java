/*
 * Carries a client's automatic-configuration request: a three-part version, a platform, a client
 * type and four identity strings (imsiMd5, imei, msisdn, token). setPayload decodes all nine
 * fields from a SliceableInputStream, and writePayload encodes them in the same order, so the two
 * methods must be changed together or decoded fields land in the wrong slots. Every setter stores
 * its value and then calls the inherited invalidatePayload, and a new field's setter should do the
 * same. getCode ties the class to PTTProtocol.PTT_AUTO_CONFIG_REQUEST.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTAutoConfigRequest extends PTTPrebuiltPacket {
	private int versionMajor;
	private int versionMinor;
	private int versionBuild;
	/**
	 * Platform and client type start at their unknown constants, so writePayload can call getId on
	 * them even when no setter ran; the four strings have no initial value and start as null.
	 */
	private PTTPlatform plattform = PTTPlatform.PLATTFORM_UNKNOWN;
	private PTTClientType clientType = PTTClientType.UNKNOWN_CLIENT;
	private String imsiMd5;
	private String imei;
	private String msisdn;
	private String token;
	
	public int getVersionMajor() {
		return versionMajor;
	}
	
	public void setVersionMajor(int versionMajor) {
		this.versionMajor = versionMajor;
		
		invalidatePayload();
	}

	public int getVersionMinor() {
		return versionMinor;
	}
	
	public void setVersionMinor(int versionMinor) {
		this.versionMinor = versionMinor;
		
		invalidatePayload();
	}

	public int getVersionBuild() {
		return versionBuild;
	}
	
	public void setVersionBuild(int versionBuild) {
		this.versionBuild = versionBuild;
		
		invalidatePayload();
	}

	public PTTPlatform getPlattform() {
		return plattform;
	}
	
	public void setPlattform(PTTPlatform plattform) {
		this.plattform = plattform;
		
		invalidatePayload();
	}

	public PTTClientType getClientType() {
		return clientType;
	}
	
	public void setClientType(PTTClientType clientType) {
		this.clientType = clientType;
		
		invalidatePayload();
	}

	public void setPayload(SliceableInputStream data) throws IOException {
		versionMajor = WireFormat.readSignedInt(data);
		versionMinor = WireFormat.readSignedInt(data);
		versionBuild = WireFormat.readSignedInt(data);
		// Platform and client type travel as numeric ids and are mapped back to their types
		// through findById; what comes back for an unlisted id is decided by those classes.
		plattform = PTTPlatform.findById(WireFormat.readSignedInt(data));
		clientType = PTTClientType.findById(WireFormat.readSignedInt(data));
		imsiMd5 = WireFormat.readString(data);
		imei = WireFormat.readString(data);
		msisdn = WireFormat.readString(data);
		token = WireFormat.readString(data);
		
		// The fields read above replace the object's whole state, so the inherited
		// invalidatePayload is called here just as in each setter.
		invalidatePayload();
	}

	public void writePayload(OutputStream data) throws IOException {
		ProtoWriter.writeSInt32(data, versionMajor);
		ProtoWriter.writeSInt32(data, versionMinor);
		ProtoWriter.writeSInt32(data, versionBuild);
		// Only the ids of platform and client type are written, in the slots where setPayload
		// reads them back.
		ProtoWriter.writeSInt32(data, plattform.getId());
		ProtoWriter.writeSInt32(data, clientType.getId());
		ProtoWriter.writeString(data, imsiMd5);
		ProtoWriter.writeString(data, imei);
		ProtoWriter.writeString(data, msisdn);
		ProtoWriter.writeString(data, token);
	}

	public String getImsiMd5() {
		return imsiMd5;
	}

	public void setImsiMd5(String imsiMd5) {
		this.imsiMd5 = imsiMd5;
		invalidatePayload();
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
		invalidatePayload();
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
		invalidatePayload();
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
		invalidatePayload();
	}

	public int getCode() {
		return PTTProtocol.PTT_AUTO_CONFIG_REQUEST;
	}
}
