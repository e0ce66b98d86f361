/*
 * Encodes and decodes the login request packet: the client version triple, platform, capability
 * bits and client type, then a flag word that says which optional fields follow. The flag word is
 * the state both directions share. The constructor and setters set or clear its bits, writePayload
 * emits only the flagged fields, and setPayload reads only the fields whose bits arrived. The
 * password string is written and read whatever the flags say. No tag is passed with any field, so
 * the order in writePayload and setPayload must match exactly.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTVersion;

import java.io.IOException;
import java.io.OutputStream;

public class PTTLoginRequest extends PTTPrebuiltPacket {
	/**
	 * Bits of the flags word, each marking one optional field; they combine with OR, so customer
	 * plus status gives 1|8 = 9.
	 */
	public static final int FLAG_CUSTOMER=1;
	public static final int FLAG_USERNAME=2;
	public static final int FLAG_ID=4;
	public static final int FLAG_STATUS=8;
	public static final int FLAG_LASTTIMESTAMP=16;
	public static final int FLAG_KICK_CLIENT_ID=32;
	public static final int FLAG_DEVICE_TYPE_INFORMATION=64;
	
	/**
	 * Bit values for the capabilities field; this class never tests them, it only carries the
	 * combined number.
	 */
	public static final int CAPABILITY_SPEEX_ENCODER=1;
	public static final int CAPABILITY_SPEEX_DECODER=2;
	public static final int CAPABILITY_AMR_ENCODER=4;
	public static final int CAPABILITY_AMR_DECODER=8;
	public static final int CAPABILITY_EXTENDED_CALLS=16;
	public static final int CAPABILITY_CALL_RESAMPLING=32;
	
	/**
	 * Bitmask of FLAG_ constants; it decides which optional fields writePayload emits and which
	 * ones setPayload expects to read.
	 */
	private int flags;
	private String customer;
	private String username;
	private String loginId;
	private String password;
	private int statusDefVersion;
	private int favoredStatusId;
	private PTTPlatform platform=PTTPlatform.PLATTFORM_UNKNOWN;
	private long capabilities=0;
	private PTTClientType clientType=PTTClientType.UNKNOWN_CLIENT;
	private long lastTimestamp=0;
	/**
	 * -1 means no client to kick; setKickClientId clears FLAG_KICK_CLIENT_ID for any negative
	 * value.
	 */
	private long kickClientId=-1;
	private String deviceTypeInfo;
	
	private int versionMajor;
	private int versionMinor;
	private int versionBuild;
	private PTTVersion clientVersion;
	
	/**
	 * Empty instance for decoding; the fields keep their defaults until setPayload fills them.
	 */
	public PTTLoginRequest() {
		
	}
	
	/**
	 * Builds a request with version 6.1.5. A null or empty customer, username or id is left out,
	 * because its flag is not set. FLAG_STATUS is always set here, so the status id and definition
	 * version are always sent.
	 */
	public PTTLoginRequest(String customer,String username,String password,String id,int statusId,int statusDefinitionVersion) {
		this.versionMajor=6;
		this.versionMinor=1;
		this.versionBuild=5;
		this.clientVersion=new PTTVersion(versionMajor, versionMinor, versionBuild);
		
		if(customer!=null&&customer.length()>0) {
			setFlag(FLAG_CUSTOMER);
			this.customer=customer;
		}
		if(username!=null&&username.length()>0) {
			setFlag(FLAG_USERNAME);
			this.username=username;
		}
		if(id!=null&&id.length()>0) {
			setFlag(FLAG_ID);
			this.loginId=id;
		}
		this.setPassword(password);
		setFlag(FLAG_STATUS);
		this.setFavoredStatusId(statusId);
		this.setStatusDefVersion(statusDefinitionVersion);
	}
	
	/**
	 * A null platform or client type falls back to the unknown value, so writePayload can still
	 * call getId on it. A null device info clears its flag, so that string is then not written.
	 */
	public void setClientInfo(PTTPlatform p,int capabilities,PTTClientType clientType,String deviceTypeInfo) {
		this.platform=p;
		if(this.platform==null) this.platform=PTTPlatform.PLATTFORM_UNKNOWN;
		this.capabilities=capabilities;
		this.clientType=clientType;
		if(this.clientType==null) this.clientType=PTTClientType.UNKNOWN_CLIENT;
		this.deviceTypeInfo=deviceTypeInfo;
		if(deviceTypeInfo==null)unsetFlag(FLAG_DEVICE_TYPE_INFORMATION);
		else setFlag(FLAG_DEVICE_TYPE_INFORMATION);
		this.invalidatePayload();
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		// Reads in the order writePayload writes: three version ints, platform id, capabilities,
		// client type id, flags, then the flagged fields.
		this.versionMajor=WireFormat.readSignedInt(in);
		this.versionMinor=WireFormat.readSignedInt(in);
		this.versionBuild=WireFormat.readSignedInt(in);
		this.clientVersion=new PTTVersion(versionMajor, versionMinor, versionBuild);
		
		this.platform=PTTPlatform.findById(WireFormat.readSignedInt(in));
		this.capabilities=WireFormat.readSignedLong(in);
		this.clientType=PTTClientType.findById(WireFormat.readSignedInt(in));
		// Flags must be read before any optional field, since every later read depends on them.
		this.flags=WireFormat.readVarInt(in);
		if(hasFlag(FLAG_CUSTOMER))this.customer=WireFormat.readString(in);
		if(hasFlag(FLAG_USERNAME))this.username=WireFormat.readString(in);
		if(hasFlag(FLAG_ID))this.loginId=WireFormat.readString(in);
		// The password has no flag and is read unconditionally.
		this.setPassword(WireFormat.readString(in));
		if(hasFlag(FLAG_STATUS)) {
			// Definition version comes first, then status id, matching writePayload.
			this.setStatusDefVersion(WireFormat.readSignedInt(in));
			this.setFavoredStatusId(WireFormat.readSignedInt(in));
		}
		if(hasFlag(FLAG_LASTTIMESTAMP)) {
			this.lastTimestamp=WireFormat.readSignedLong(in);
		}
		if(hasFlag(FLAG_KICK_CLIENT_ID)) {
			this.kickClientId=WireFormat.readSignedLong(in);
		}
		if(hasFlag(FLAG_DEVICE_TYPE_INFORMATION))this.deviceTypeInfo=WireFormat.readString(in);
		this.invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		// The version is written from the three int fields, not from clientVersion, so
		// setClientVersion alone does not change what is sent.
		ProtoWriter.writeSInt32(out, versionMajor);
		ProtoWriter.writeSInt32(out, versionMinor);
		ProtoWriter.writeSInt32(out, versionBuild);
		ProtoWriter.writeSInt32(out, platform.getId());
		ProtoWriter.writeVarint64(out, capabilities);
		ProtoWriter.writeSInt32(out, clientType.getId());
		// Flags go out before the optional fields so the reader knows which of them follow.
		ProtoWriter.writeUInt32(out,flags);
		if(hasFlag(FLAG_CUSTOMER))ProtoWriter.writeString(out, customer);
		if(hasFlag(FLAG_USERNAME))ProtoWriter.writeString(out,username);
		if(hasFlag(FLAG_ID))ProtoWriter.writeString(out,loginId);
		ProtoWriter.writeString(out,this.getPassword());
		if(hasFlag(FLAG_STATUS)) {
			ProtoWriter.writeSInt32(out,this.getStatusDefVersion());
			ProtoWriter.writeSInt32(out,this.getFavoredStatusId());
		}
		if(hasFlag(FLAG_LASTTIMESTAMP)) {
			ProtoWriter.writeUInt64(out,lastTimestamp);
		}
		if(hasFlag(FLAG_KICK_CLIENT_ID)) {
			ProtoWriter.writeVarint64(out,kickClientId);
		}
		if(hasFlag(FLAG_DEVICE_TYPE_INFORMATION))ProtoWriter.writeString(out, deviceTypeInfo);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_LOGIN_REQUEST;
	}
	
	/**
	 * True only if every bit of the argument is set; for a combined mask such as 3, both customer
	 * and username must be flagged.
	 */
	public boolean hasFlag(int flag) {
		return (flags&flag)==flag;
	}
	
	public void setFlag(int flag) {
		flags|=flag;
		this.invalidatePayload();
	}
	
	public void unsetFlag(int flag) {
		flags&=~flag;
		this.invalidatePayload();
	}
	
	public long getLastTimestamp() {
		return lastTimestamp;
	}
	
	/**
	 * Any timestamp, including 0, turns the flag on, so from then on the field is always sent.
	 */
	public void setLastTimestamp(long lastTimestamp) {
		setFlag(FLAG_LASTTIMESTAMP);
		this.lastTimestamp = lastTimestamp;
		this.invalidatePayload();
	}

	public long getKickClientId() {
		return kickClientId;
	}

	/**
	 * Negative ids clear the flag: -1 removes the field from the payload, while 0 or above sends
	 * it.
	 */
	public void setKickClientId(long kickClientId) {
		this.kickClientId = kickClientId;
		if(kickClientId<0) unsetFlag(FLAG_KICK_CLIENT_ID);
		else setFlag(FLAG_KICK_CLIENT_ID);
		this.invalidatePayload();
	}

	public PTTPlatform getPlatform() {
		return platform;
	}

	public long getCapabilities() {
		return capabilities;
	}

	public PTTClientType getClientType() {
		return clientType;
	}

	public String getDeviceTypeInfo() {
		return deviceTypeInfo;
	}

	public String getCustomer() {
		return customer;
	}

	public String getUsername() {
		return username;
	}

	public int getVersionMajor() {
		return versionMajor;
	}

	public int getVersionMinor() {
		return versionMinor;
	}

	public int getVersionBuild() {
		return versionBuild;
	}

	public PTTVersion getClientVersion() {
		return clientVersion;
	}

	
	public String getLoginId() {
		return loginId;
	}

	public void setVersionMajor(int versionMajor) {
		this.versionMajor = versionMajor;
		invalidatePayload();
	}

	public void setVersionMinor(int versionMinor) {
		this.versionMinor = versionMinor;
		invalidatePayload();
	}

	public void setVersionBuild(int versionBuild) {
		this.versionBuild = versionBuild;
		invalidatePayload();
	}

	public void setClientVersion(PTTVersion clientVersion) {
		this.clientVersion = clientVersion;
		invalidatePayload();
	}
	
	public void setPlatform(PTTPlatform platform) {
		this.platform = platform;
		invalidatePayload();
	}

	public void setCapabilities(long capabilities) {
		this.capabilities = capabilities;
		invalidatePayload();
	}

	public void setClientType(PTTClientType clientType) {
		this.clientType = clientType;
		invalidatePayload();
	}

	/**
	 * Unlike the constructor, these setters leave the flags alone; a value set here is sent only
	 * if its flag is already on.
	 */
	public void setCustomer(String customer) {
		this.customer = customer;
		invalidatePayload();
	}

	public void setUsername(String username) {
		this.username = username;
		invalidatePayload();
	}

	public void setLoginId(String id) {
		this.loginId = id;
		invalidatePayload();
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
		this.invalidatePayload();
	}

	public int getStatusDefVersion() {
		return statusDefVersion;
	}

	public void setStatusDefVersion(int statusDefVersion) {
		this.statusDefVersion = statusDefVersion;
		invalidatePayload();
	}

	public int getFavoredStatusId() {
		return favoredStatusId;
	}

	public void setFavoredStatusId(int favoredStatusId) {
		this.favoredStatusId = favoredStatusId;
		invalidatePayload();
	}

}
