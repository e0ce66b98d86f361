/*
 * Reports the outcome of a send-per-email request as a single signed result code, the only field
 * in the payload. The constants give the codes: 0 for success and 1 to 3 for the SMTP failure
 * cases.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSendFilePerEmailResponse extends PTTPrebuiltPacket {
	public static final int OKAY=0; 
	public static final int SMTP_NOT_CONFIGURED=1;
	public static final int SMTP_NOT_CONNECTED=2;
	public static final int SMTP_SEND_FAILED=3;
	
	private int result;

	public PTTSendFilePerEmailResponse() {
	}

	/**
	 * @param requestId
	 * @param result
	 */
	public PTTSendFilePerEmailResponse(int requestId, int result) {
		// PTTSendFilePerEmailRequest.newResponse passes its own id here.
		setRequestId(requestId);
		this.result = result;
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		int n;

		// Any value is stored as read, including codes outside 0..3.
		n = WireFormat.readSignedInt(in);
		result = n;

		invalidatePayload();
	}

	@Override
	public void writePayload(OutputStream out) throws IOException {
		ProtoWriter.writeSInt32(out, result);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_SEND_FILE_PER_EMAIL_RESPONSE;
	}
}
