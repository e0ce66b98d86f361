/*
 * Converts packets to and from framed bytes on a stream. Each frame is a varint code and a varint
 * length, followed by that many bytes: a varint flags field, optional ids, an optional skipped
 * block, then payload data. writePacket splits payloads of 1024 bytes or more into 1024-byte
 * frames, and readPacket joins them again in a map the caller keeps across calls. Flag bits: 1
 * message id present, 2 request id present, 4 first frame, 8 last frame, 0x20 skipped block.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class PacketCodec {

    /**
     * A payload of exactly 1024 bytes already takes the split path, because the check is strictly
     * less-than; it then goes out as one frame flagged 8 but not 4, which readPacket routes
     * through the fragment map.
     */
    private static int PACKET_FRAGMENT_SIZE = 1024;

    /**
     * readPacket
     *
     * reads single packet from input stream. The Awesome Packet Format
     * contains a 'fragment' flag that tells the reader that its an incomplete
     * packet. Fragments are collected per message id until the last one arrives.
     */
    public static AwesomePacket readPacket(InputStream in, HashMap<Integer, ByteArrayOutputStream> fragments) throws IOException
    {
        // Frames that don't complete a packet are buffered in the map, and the loop reads the next
        // frame.
        while(true){

            // HEADER ARRAY:
            // 0   packet code
            // 1   payload length
            // 2   flags
            // 3   account id (opt)
            // 4   request id (opt)
            int[] header = new int[5];
            header[0] = WireFormat.readVarInt(in);
            header[1] = WireFormat.readVarInt(in);


            // Everything after the length is parsed from this frame's own buffer.
            byte[] packet = IOUtils.readAtLeast(in, header[1]);

            ByteArrayInputStream bin = new ByteArrayInputStream(packet);

            header[2] = WireFormat.readVarInt(bin);
            // The ids are read only when their flag bits are set, in the order writePacket emits
            // them: message id, then request id.
            if((header[2] & 1) >0) header[3] = WireFormat.readVarInt(bin);
            if((header[2] & 2) >0) header[4] = WireFormat.readVarInt(bin);
            // Flag 0x20 is followed by a varint byte count of extra data that is skipped;
            // writePacket never sets this bit.
            if((header[2] & 0x20) >0) {
                long skip = WireFormat.readVarInt(bin);
                bin.skip(skip);
            }

            byte[] data = IOUtils.readAll(bin);

            // A frame flagged both first (4) and last (8) is a whole packet and bypasses the
            // fragment map.
            if((header[2] & 4) >0 && (header[2] & 8) >0) {
                return new AwesomePacket(header, data);
            }

            // Fragments are grouped by header[3], which stays 0 when flag bit 1 is clear, so all
            // such messages share key 0.
            if(!fragments.containsKey(header[3])) {
                ByteArrayOutputStream tmpout = new ByteArrayOutputStream();
                tmpout.write(data);
                fragments.put(header[3], tmpout);
            }
            else {
                ByteArrayOutputStream tmpout = fragments.get(header[3]);
                tmpout.write(data);
            }

            // The last frame's header, with its request id, becomes the packet header. The payload
            // is every buffered fragment in arrival order, and removing the entry frees the key
            // for the next message.
            if((header[2] & 8) >0) return new AwesomePacket(header,fragments.remove(header[3]).toByteArray());
        }
    }

    /**
     * writePacket
     *
     * writes awesomepacket into given outputstream. The method uses
     * fragmentation and will also append the 'fragment' flag.
     */
    public static void writePacket(AwesomePacket packet, OutputStream out) throws IOException
    {
        // Moves the written body into payload; because body is nulled, the same packet can't be
        // written twice.
        packet.finishBody();
        if(packet.payload.length < PACKET_FRAGMENT_SIZE)
        {
            ProtoWriter.writeUInt32(out, packet.getCode());

            ByteArrayOutputStream bout = new ByteArrayOutputStream(32);
            // 12 sets both first (4) and last (8); only the id-presence bits 1 and 2 are kept from
            // the packet's flags.
            ProtoWriter.writeUInt32(bout, 12 | (packet.header[2] & 3));

            if(packet.getMessageId() >=0) ProtoWriter.writeUInt32(bout, packet.getMessageId());
            if(packet.getRequestId() >=0) ProtoWriter.writeUInt32(bout, packet.getRequestId());

            byte[] hbyte = bout.toByteArray();
            // The length covers the flag and id bytes plus payload, not the code or the length
            // itself; e.g. 2 header bytes and 100 payload bytes give 102.
            int len = hbyte.length + packet.payload.length;

            ProtoWriter.writeUInt32(out, len);
            ProtoWriter.writeRawBytes(out, hbyte);
            ProtoWriter.writeRawBytes(out, packet.payload);
        }
        else
        {
            int pos = 0;
            boolean init = true;

            // Example with 2500 bytes: frames at offsets 0 and 1024 go out here, the loop stops at
            // 2048 because 2500 is not above 3072, and the last frame carries the remaining 452.
            // Only the first frame gets flag 4; middle frames carry neither 4 nor 8.
            while(packet.payload.length > pos + PACKET_FRAGMENT_SIZE)
            {
                ProtoWriter.writeUInt32(out, packet.getCode());

                ByteArrayOutputStream bout = new ByteArrayOutputStream(32);
                if(init) {
                    init = false;
                    ProtoWriter.writeUInt32(bout, 4 | (packet.header[2] & 3));
                }
                else
                    ProtoWriter.writeUInt32(bout, 0 | (packet.header[2] & 3));

                // The message id goes on every frame, because the reader groups fragments by it.
                if(packet.getMessageId() >=0) ProtoWriter.writeUInt32(bout, packet.getMessageId());
                // the request id is only written with the last fragment

                byte[] hbyte = bout.toByteArray();
                int len = hbyte.length + PACKET_FRAGMENT_SIZE;

                ProtoWriter.writeUInt32(out, len);
                ProtoWriter.writeRawBytes(out, hbyte);
                ProtoWriter.writeRawBytesRange(out, packet.payload, pos, PACKET_FRAGMENT_SIZE);

                pos += PACKET_FRAGMENT_SIZE;
            }
            System.out.println("LAST FRAGMENT: " + pos);

            ProtoWriter.writeUInt32(out, packet.getCode());

            ByteArrayOutputStream bout = new ByteArrayOutputStream(32);
            // The final frame carries flag 8 and is the only split frame with the request id.
            ProtoWriter.writeUInt32(bout, 8 | (packet.header[2] & 3));

            if(packet.getMessageId() >=0) ProtoWriter.writeUInt32(bout, packet.getMessageId());
            if(packet.getRequestId() >=0) ProtoWriter.writeUInt32(bout, packet.getRequestId());

            byte[] hbyte = bout.toByteArray();
            // The remainder is always between 1 and 1024 bytes, since the loop stops once at most
            // 1024 bytes are left.
            int len = hbyte.length + packet.payload.length - pos;

            ProtoWriter.writeUInt32(out, len);
            ProtoWriter.writeRawBytes(out, hbyte);
            ProtoWriter.writeRawBytesRange(out, packet.payload, pos, packet.payload.length - pos);
        }

        out.flush();
    }
}
