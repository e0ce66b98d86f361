package com.elvirix.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class MessageCodec {

	/**
	 * Payloads of this many bytes or more are split into fragments of exactly this size.
	 */
	private static int fragmentSize = 1024;

	public static Packet readPacket(final int code, final int size, final ByteArrayInputStream is, HashMap<Integer, ByteArrayOutputStream> fragments2) throws IOException {

		final int avail = is.available();
		// Slots: 0 code, 1 frame size, 2 flags, 3 and 4 read only when flag bits 0x01 and 0x02 are
		// set; slot 3 keys fragment reassembly.
		final int[] header = new int[5];

		header[0] = code;
		header[1] = size;
		header[2] = WireFormat.readVarInt(is);

		if ((header[2] & 0x01) > 0) {
			header[3] = WireFormat.readVarInt(is);
		}
		if ((header[2] & 0x02) > 0) {
			header[4] = WireFormat.readVarInt(is);
		}
		if ((header[2] & 0x20) > 0) {
			// Flag 0x20 announces an extension; its length is read and that many bytes are
			// skipped.
			is.skip(WireFormat.readVarInt(is));
		}

		// size counts the whole frame body, so the header bytes just consumed are subtracted, e.g.
		// size 100 with 3 header bytes leaves 97 payload bytes.
		final int actualPayloadSize = size - (avail - is.available());
		final byte[] payload = new byte[actualPayloadSize];

		int sizeRead = 0;

		while (sizeRead < actualPayloadSize) {
			sizeRead = is.read(payload, sizeRead, actualPayloadSize - sizeRead);
		}

		// 0x04 marks a first fragment and 0x08 a last one; both set means an unfragmented packet.
		if ((header[2] & 0x00000004) > 0 && (header[2] & 0x00000008) > 0) {

			return new Packet(header, payload);

		} else {
			
			// Fragments collect per header[3]; an unknown key starts a new buffer.
			if(!fragments2.containsKey(header[3])){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(payload);
				fragments2.put(header[3], baos);
			}else{
				fragments2.get(header[3]).write(payload);
			}
			
			// Only the last fragment returns the joined payload and drops its buffer; earlier
			// fragments return null.
			if ((header[2] & 0x00000008) > 0) {
				return new Packet(header, fragments2.remove(header[3]).toByteArray());
			}

		}
		return null;
	}

	public static void writePacket(Packet packet, OutputStream os) throws IOException {

		packet.finish();

		if (packet.payload.length < fragmentSize) {

			ProtoWriter.writeUInt32(os, packet.getCode());

			ByteArrayOutputStream bb = new ByteArrayOutputStream(32);

			// The low two flag bits come from the packet; 3 << 2 sets both 0x04 and 0x08, marking
			// a single unfragmented packet.
			ProtoWriter.writeUInt32(bb, 3 << 2 | packet.header[2] & 3);

			if (packet.getMessageId() >= 0)
				ProtoWriter.writeUInt32(bb, packet.getMessageId());
			if (packet.getRequestId() >= 0)
				ProtoWriter.writeUInt32(bb, packet.getRequestId());

			byte[] header = bb.toByteArray();

			ProtoWriter.writeUInt32(os, header.length + packet.payload.length);
			ProtoWriter.writeRawBytes(os, header);
			ProtoWriter.writeRawBytes(os, packet.payload);

		} else {

			boolean isFirst = true;

			int offset = 0;

			// The strict > leaves 1 to fragmentSize bytes for the last fragment, e.g. 2500 bytes
			// go out as 1024, 1024 and 452; 2048 bytes as 1024 and 1024.
			while (packet.payload.length > offset + fragmentSize) {

				ProtoWriter.writeUInt32(os, packet.getCode());

				ByteArrayOutputStream bb = new ByteArrayOutputStream(32);

				if (isFirst) {
					ProtoWriter.writeUInt32(bb, 1 << 2 | packet.header[2] & 3);
					isFirst = false;
				} else {
					ProtoWriter.writeUInt32(bb, packet.header[2] & 3);
				}

				// First and middle fragments carry only the message id, never the request id.
				if (packet.getMessageId() >= 0)
					ProtoWriter.writeUInt32(bb, packet.getMessageId());

				byte[] header = bb.toByteArray();

				// The length covers the header plus exactly fragmentSize payload bytes.
				ProtoWriter.writeUInt32(os, header.length + fragmentSize);
				ProtoWriter.writeRawBytes(os, header);
				ProtoWriter.writeRawBytesRange(os, packet.payload, offset, fragmentSize);

				offset += fragmentSize;
			}
			System.out.println("LAST FRAGMENT: " + offset);

			ProtoWriter.writeUInt32(os, packet.getCode());

			ByteArrayOutputStream bb = new ByteArrayOutputStream(32);

			ProtoWriter.writeUInt32(bb, 2 << 2 | packet.header[2] & 3);

			if (packet.getMessageId() >= 0)
				ProtoWriter.writeUInt32(bb, packet.getMessageId());
			if (packet.getRequestId() >= 0)
				ProtoWriter.writeUInt32(bb, packet.getRequestId());
			;

			byte[] header = bb.toByteArray();

			ProtoWriter.writeUInt32(os, header.length + packet.payload.length - offset);
			ProtoWriter.writeRawBytes(os, header);
			ProtoWriter.writeRawBytesRange(os, packet.payload, offset, packet.payload.length - offset);
		}

		os.flush();

	}
}
