/*
 * Holds one packet as a five-slot int header plus a byte payload. Outgoing packets start from a
 * constructor that opens a body stream; callers write into body, and finishBody then moves the
 * bytes into payload. Incoming packets are built from a decoded header and payload, and
 * payloadStream lets handlers read the payload in order. Flag bit 1 in header[2] marks that
 * header[3] holds an id, and bit 2 marks that header[4] does.
 */
package com.elvirix.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Awesome Voip Packet implmentations
 */
public class AwesomePacket {

	/**
	 * Slots: 0 code, 1 frame length as read from the wire, 2 flags, 3 message or account id, 4
	 * request id.
	 */
	public int[] header;

	public byte[] payload;

	public ByteArrayInputStream payloadStream;

	public ByteArrayOutputStream body;

	public AwesomePacket(int code) {
		header = new int[5];
		header[0] = code;
		body = new ByteArrayOutputStream();
	}

	/**
	 * A negative account or request leaves its flag bit clear, so the getters report -1 for it;
	 * e.g. account 7 and request -1 give flags 1.
	 */
	public AwesomePacket(int code, int account, int request) {
		header = new int[5];
		header[0] = code;

		if (account >= 0) {
			header[2] |= 1;
			header[3] = account;
		}

		if (request >= 0) {
			header[2] |= 2;
			header[4] = request;
		}
		body = new ByteArrayOutputStream();
	}

	public AwesomePacket(int[] header, byte[] payload) {
		this.header = header;
		this.payload = payload;
		this.payloadStream = new ByteArrayInputStream(payload);
	}

	/**
	 * Must run once before payload is used on an outgoing packet; body becomes null, so a second
	 * call throws NullPointerException.
	 */
	public void finishBody() {
		payload = body.toByteArray();
		body = null;
	}

	public int getCode() {
		return header[0];
	}

	/**
	 * header[3] is returned only when flag bit 1 is set, so a stored id is hidden while that bit
	 * is clear.
	 */
	public int getMessageId() {
		if ((header[2] & 1) > 0) return header[3];
		return -1;
	}

	public int getRequestId() {
		if ((header[2] & 2) > 0) return header[4];
		return -1;
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();

		b.append("<AwesomePacket");
		b.append(" code=\"").append(header[0]).append("\"");
		b.append(" len=\"").append(payload != null ? payload.length : 0).append("\" ");

		if (getMessageId() >= 0) b.append("messageId=\"").append(getMessageId()).append("\" ");

		if (getRequestId() >= 0) b.append("requestId=\"").append(getRequestId()).append("\" ");

		b.append(">");

		if (payload != null) {
			// Each byte widens to int with its sign, so bytes above 127 print as negative numbers.
			for (int o : payload)
				b.append(o + " ");
		}

		b.append("</AwesomePacket>");

		return b.toString();
	}
}
