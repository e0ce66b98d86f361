/*
 * Signals the end of a session with a numeric type and a free-text info string, carried in that
 * order by setPayload and writePayload. getReason turns the type into readable text using the BYE_
 * constants.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTBye extends PTTPrebuiltPacket {
	private int type;
	private String info;

	/**
	 * Values of the type field, each mapped to text by getReason.
	 */
	public static final int BYE_LOG_OUT         = 0;
	public static final int BYE_SERVER_SHUTDOWN = 1;
	public static final int BYE_CONNECTION_TIMEOUT = 2;
	public static final int BYE_PROTOCOL_ERROR  = 3;
	public static final int BYE_UNKNOWN_ERROR = 4;
	public static final int BYE_KICKED = 5;

	public PTTBye() {
	}

	public PTTBye(int type, String info) {
		this.type = type;
		this.info = info;
	}

	public void setPayload(SliceableInputStream data) throws IOException {
		type = WireFormat.readSignedInt(data);
		info = WireFormat.readString(data);
		
		invalidatePayload();
	}

	public void writePayload(OutputStream data) throws IOException {
		ProtoWriter.writeSInt32(data, type);
		ProtoWriter.writeString(data, info);
	}

	/**
	 * Only BYE_KICKED uses info, appending it to the text, so type 5 with info "spam" gives
	 * "kicked by operator: spam" and a null info appears as "null". BYE_UNKNOWN_ERROR and any code
	 * outside 0 to 5 fall to the default branch.
	 */
	public String getReason() {
		switch (type) {
			case BYE_LOG_OUT:
				return "user logged out";

			case BYE_SERVER_SHUTDOWN:
				return "server shutting down";

			case BYE_CONNECTION_TIMEOUT:
				return "connection timed out";

			case BYE_PROTOCOL_ERROR:
				return "protocol error";

			case BYE_KICKED:
				return "kicked by operator: " + info;

			default:
				return "unknown reason";
		}
	}

	public int getType() {
		return type;
	}

	public String getInfo() {
		return info;
	}

	public int getCode() {
		return PTTProtocol.PTT_BYE;
	}
}
