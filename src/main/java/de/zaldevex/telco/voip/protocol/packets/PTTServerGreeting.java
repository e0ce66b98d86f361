/*
 * Builds and parses the server greeting: a text message, a three-part version, the id assigned to
 * the client and the server's clock in milliseconds. writePayload and setPayload use the same
 * fixed order of six fields with no flags or optional parts, so both sides must keep that order in
 * step.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTVersion;

import java.io.IOException;
import java.io.OutputStream;

public class PTTServerGreeting extends PTTPrebuiltPacket {

	/**
	 * Default sent by a locally built greeting; setPayload replaces it with the received text.
	 */
	private String message = "TIPv5 PTT";
	private int versionMajor, versionMinor, versionBuild;
	private int clientId;
	private long serverTimeMs;
	
	public PTTServerGreeting() {
	}

	public PTTServerGreeting(int vr1, int vr2, int vr3,
			int myId,
			long serverTimeMs) {
		this.versionMajor = vr1;
		this.versionMinor = vr2;
		this.versionBuild = vr3;
		this.clientId = myId;
		this.serverTimeMs = serverTimeMs;
	}

	/**
	 * Builds a new PTTVersion on each call from the three parts; e.g. parts 5, 1 and 20 give major
	 * 5, minor 1 and build 20.
	 */
	public PTTVersion getPTTVersion() {
		return new PTTVersion(versionMajor, versionMinor, versionBuild);
	}

	/**
	 * @return the clientId
	 */
	public int getClientId() {
		return clientId;
	}
	
	/**
	 * @return server timestamp
	 */
	public long getServerTimeMs() {
		return serverTimeMs;
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		// Fields are read strictly in write order: message, major, minor, build, client id, then
		// time.
		message = WireFormat.readString(in);
		versionMajor = WireFormat.readSignedInt(in);
		versionMinor = WireFormat.readSignedInt(in);
		versionBuild = WireFormat.readSignedInt(in);
		clientId = WireFormat.readSignedInt(in);
		serverTimeMs = WireFormat.readSignedLong(in);
		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeString(out, message);
		ProtoWriter.writeSInt32(out, versionMajor);
		ProtoWriter.writeSInt32(out, versionMinor);
		ProtoWriter.writeSInt32(out, versionBuild);
		ProtoWriter.writeSInt32(out, clientId);
		ProtoWriter.writeVarint64(out, serverTimeMs);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_SERVER_GREETING;
	}

}
