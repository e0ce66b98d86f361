package com.elvirix.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Packet {
	public int[] header;
	public ByteArrayOutputStream payloadStream;
	public byte[] payload;
	public ByteArrayInputStream payloadInput;

	public Packet(int code) {
		// header is five ints: code, unused, flags, message id, request id.
		header = new int[5];
		header[0] = code;
		payloadStream = new ByteArrayOutputStream();

	}

	/**
	 * In header[2], bit 1 marks a message id in header[3] and bit 2 a request id in header[4]. A
	 * negative id leaves its flag clear.
	 */
	public Packet(int code, int messageId, int requestId) {
		header = new int[5];
		header[0] = code;
		if (messageId >= 0) {
			header[2] |= 1;
			header[3] = messageId;
		}
		if (requestId >= 0) {
			header[2] |= 2;
			header[4] = requestId;
		}
		payloadStream = new ByteArrayOutputStream();

	}

	public Packet(int[] header, byte[] payload) {
		this.header = header;
		this.payload = payload;
		this.payloadInput = new ByteArrayInputStream(payload);
	}

	/**
	 * Call once after writing the payload. The stream is dropped, so writing afterwards or a
	 * second call throws NullPointerException.
	 */
	public void finish() {
		payload = payloadStream.toByteArray();
		payloadStream = null;
	}

	public int getCode() {
		return header[0];
	}

	public int getMessageId() {
		if ((header[2] & 1) > 0)
			return header[3];

		return -1;
	}

	public int getRequestId() {
		if ((header[2] & 2) > 0)
			return header[4];

		return -1;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<AwesomePacket code=\"");
		sb.append(header[0]);
		sb.append("\" len=\"");
		sb.append(payload != null ? payload.length : 0);
		sb.append("\" ");

		if (getMessageId() >= 0) {
			sb.append("messageId=\"");
			sb.append(getMessageId());
			sb.append("\" ");
		}

		if (getRequestId() >= 0) {
			sb.append("requestId=\"");
			sb.append(getRequestId());
			sb.append("\" ");
		}

		sb.append(">");
		if (payload != null) {
			// Each payload byte is printed as a signed int.
			for (int i : payload) {
				sb.append(i + " ");
			}
		}
		sb.append("</AwesomePacket>");
		return sb.toString();
	}
}
