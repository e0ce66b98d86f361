/*
 * Encodes and decodes the server's answer to a login. It holds a result code and, on success only,
 * the client descriptor, customer name and UDP port. After that comes a flag word announcing up to
 * three optional trailing fields. On write the flag bits are worked out from the field values: a
 * non-null update, a non-negative client id or a non-negative date. So null or -1 means the field
 * is absent, and both directions must keep the same order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTLoginResponse extends PTTPrebuiltPacket {
	/**
	 * Result codes; only RESULT_OK is followed by the descriptor, customer and port.
	 */
	public static final int RESULT_OK=1;
	public static final int RESULT_WRONG_USER=2;
	public static final int RESULT_ALREADY_LOGGED_IN=3;
	public static final int RESULT_TLS_REQUIRED=4;
	public static final int RESULT_NO_CERT=5;
	public static final int RESULT_CLIENT_TOO_OLD=6;
	public static final int RESULT_TRY_LATER=7;
	public static final int RESULT_USER_DEACTIVATED=8;
	public static final int RESULT_2FACTOR_REQUIRED=9;
	
	private int result;
	private ClientDescriptor descriptor=null;
	private String customer=null;
	/**
	 * The -1 and null defaults mean not sent; writePayload derives its flag bits from them.
	 */
	private int udpPort=-1;
	private SoftwareUpdateDescriptor softwareUpdate=null;
	private int loggedInClientId=-1;
	private long lastPositionUpdateDate=-1;
	
	public PTTLoginResponse() {
		
	}
	
	/**
	 * Non-OK answers use this form; descriptor, customer and port stay unset and are never
	 * written.
	 */
	public PTTLoginResponse(int result) {
		this.result=result;
	}
	
	public PTTLoginResponse(int result,SoftwareUpdateDescriptor descriptor) {
		this.result=result;
		this.softwareUpdate=descriptor;
	}
	
	/**
	 * Success answer; result is fixed to RESULT_OK, so the descriptor, customer and port are
	 * written.
	 */
	public PTTLoginResponse(ClientDescriptor descriptor,String customer,int udpPort,SoftwareUpdateDescriptor upd) {
		this.result=RESULT_OK;
		this.descriptor=descriptor;
		this.customer=customer;
		this.udpPort=udpPort;
		this.softwareUpdate=upd;
	}
	
	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		this.result=WireFormat.readSignedInt(in);
		// These three fields exist only on success; for any other code the next value read is the
		// flag word.
		if(result==RESULT_OK) {
			this.descriptor=new ClientDescriptor();
			WireFormat.readDescriptor(in, this.descriptor);
			this.customer=WireFormat.readString(in);
			this.udpPort=WireFormat.readVarInt(in);
		}
		// bit 1: software update follows, bit 2: logged in client id follows, bit 4: last position
		// date follows
		int flags=WireFormat.readVarInt(in);
		if((flags&1)!=0) {
			this.softwareUpdate=new SoftwareUpdateDescriptor();
			WireFormat.readDescriptor(in, softwareUpdate);
		}
		if((flags&2)!=0) {
			this.loggedInClientId=WireFormat.readSignedInt(in);
		}
		if((flags&4)!=0) {
			this.lastPositionUpdateDate=WireFormat.readSignedLong(in);
		}
		this.invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, this.result);
		if(this.result==RESULT_OK) {
			ProtoWriter.writeMessage(out, descriptor);
			ProtoWriter.writeString(out, customer);
			ProtoWriter.writeUInt32(out, udpPort);
		}
		// Example: an update plus client id 7 gives flags 1|2 = 3, and a last position date of -1
		// leaves bit 4 off, so that field is skipped.
		int flags=0;
		if(this.softwareUpdate!=null) flags|=1;
		// Zero is a valid id and is sent; only negative values are left out.
		if(this.loggedInClientId>=0) flags|=2;
		if(this.lastPositionUpdateDate>=0) flags|=4;
		ProtoWriter.writeUInt32(out, flags);
		if(this.softwareUpdate!=null) ProtoWriter.writeMessage(out,softwareUpdate);
		if(this.loggedInClientId>=0) ProtoWriter.writeSInt32(out, loggedInClientId);
		if(this.lastPositionUpdateDate>=0) ProtoWriter.writeVarint64(out, lastPositionUpdateDate);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_LOGIN_RESPONSE;
	}

	public int getLoggedInClientId() {
		return loggedInClientId;
	}

	public void setLoggedInClientId(int loggedInClientId) {
		this.loggedInClientId = loggedInClientId;
		this.invalidatePayload();
	}

	public long getLastPositionUpdateDate() {
		return lastPositionUpdateDate;
	}

	public void setLastPositionUpdateDate(long lastPositionUpdateDate) {
		this.lastPositionUpdateDate = lastPositionUpdateDate;
		this.invalidatePayload();
	}
		
	public SoftwareUpdateDescriptor getSoftwareUpdate() {
		return softwareUpdate;
	}

	public void setSoftwareUpdate(SoftwareUpdateDescriptor softwareUpdate) {
		this.softwareUpdate = softwareUpdate;
		this.invalidatePayload();
	}

	public int getResult() {
		return result;
	}

	public ClientDescriptor getDescriptor() {
		return descriptor;
	}

	public String getCustomer() {
		return customer;
	}

	public int getUdpPort() {
		return udpPort;
	}
	
	

}
