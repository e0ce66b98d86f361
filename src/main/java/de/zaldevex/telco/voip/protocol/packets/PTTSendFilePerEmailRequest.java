/*
 * Asks for a file to be sent to an e-mail address and carries the address, the file name and the
 * file content as a stream. getPayload buffers the two strings and a zero field in memory and
 * chains the content stream after them. setPayload reads the strings, skips as many bytes as the
 * middle field gives, and keeps what follows as the content. close releases the content stream,
 * and newResponse builds the matching response from this request's id.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PTTSendFilePerEmailRequest extends PTTPacket {
	private static final Log log = LogFactory.getLog(PTTSendFilePerEmailRequest.class);
	
	private String targetEmail;
	private String filename;
	private InputStream content;

	public PTTSendFilePerEmailRequest() {
	}

	public PTTSendFilePerEmailRequest(String targetEmail, String filename,
			InputStream content) {
		// All three values are required; any null throws IllegalArgumentException.
		if( targetEmail ==null || filename == null || content == null ) {
			throw new IllegalArgumentException("wrong send per email request");
		}
		this.targetEmail = targetEmail;
		this.filename = filename;
		this.content = content;
	}

	public InputStream getContent() {
		return content;
	}

	public String getFilename() {
		return filename;
	}

	public String getTargetEmail() {
		return targetEmail;
	}

	@Override
	public InputStream getPayload() throws IOException {
		ByteArrayOutputStream wo = new ByteArrayOutputStream();
		ProtoWriter.writeString(wo, targetEmail);
		ProtoWriter.writeString(wo, filename);
		// Always written as 0, so the reader skips nothing and the content starts right after this
		// field.
		ProtoWriter.writeUInt32(wo, 0);

		return new ChainedInputStream(new InputStream[] {
				new ByteArrayInputStream(wo.toByteArray()), content });
	}

	@Override
	public void setPayload(SliceableInputStream in) throws IOException {
		targetEmail = WireFormat.readString(in);
		filename = WireFormat.readString(in);
		
		int n = WireFormat.readVarInt(in);
		// A positive value is taken as a number of bytes to skip before the content.
		if (n > 0) {
			in.skip(n);
		}
		content = in.slice(-1);
	}
	
	public void close() {
		// After a successful close the field is null, so a second call does nothing; if close
		// throws, the error is logged and the stream is kept.
		if( content != null ) {
			try {
				content.close();
				content = null;
			} catch (IOException e) {
				log.error("SendFilePerEmail", e);
			}
		}
	}
	
	public PTTSendFilePerEmailResponse newResponse(int result) {
		// Uses this request's id as the response's request id, which ties the reply to this
		// request.
		return new PTTSendFilePerEmailResponse(getId(), result);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_SEND_FILE_PER_EMAIL_REQUEST;
	}

	@Override
	public int getPriority() {
		return PRIORITY_LOW;
	}
	
}// PTTSendFilePerEmailRequest
