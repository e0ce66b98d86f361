package com.elvirix.obfuscated;

import de.zaldevex.telco.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One fragment of a message. On the wire it is a varint code, a varint body length, then the body:
 * flags, id if flag 1, requestId if flag 2, a previous-bytes block if flag 32, and the payload.
 * Flag 4 marks first, 8 last and 16 abort.
 */
public class PacketFragment {

    /** The serialized fragment body, filled at write time. */
    private ByteArrayOutputStream dataBuffer;

    /** The flags of this fragment */
    private int flags;

    /** the containing message id */
    private int id;

    /** the containing message request id */
    private int requestId;

    /** the data size of the previous fragments */
    private int headerLength;

    /** The payload */
    private byte[] data;

    /** the command this fragment is for */
    private int code;

    /** internal flag to ensure the body is serialized only once */
    private boolean written;

    /** the maximum bytesize of an fragment payload */
    private static int maxFragmentSize = 1024;

    /**
     * Creates a new PacketFragment
     * 
     * @param code
     *            The messagecode of the contained message
     */
    public PacketFragment(int code) {
        this.dataBuffer = new ByteArrayOutputStream();
        this.code = code;
        this.flags = 0;
        this.id = 0;
        this.requestId = 0;
        this.headerLength = 0;
        this.data = null;
        this.written = false;
    }

    /**
     * Creates a new PacketFragment including the payload
     * 
     * @param code
     *            The messagecode of the new fragment
     * @param flags
     *            the flags of this fragment
     * @param id
     *            the message id this fragment is for
     * @param requestId
     *            the message request id this fragment is for
     * @param data
     *            pointer to the payload data structure
     * @param tot
     *            the payloads size
     */
    public PacketFragment(int code, int flags, int id, int requestId,
            byte[] data, int tot) {
        this.dataBuffer = new ByteArrayOutputStream();
        this.code = code;
        this.flags = flags;
        this.id = id;
        this.requestId = requestId;
        // Copies tot bytes, so later changes to the caller's buffer do not reach this fragment.
        // With null data the payload is tot zero bytes.
        this.data = new byte[tot];
        if (data != null) {
            System.arraycopy(data, 0, this.data, 0, tot);
        }
    }

    /**
     * @return the message code this fragment is for
     */
    public int getCode() {
        return code;
    }

    /**
     * Writes the message to the stream including all header information
     * 
     * @param out
     *            The stream to write to
     * @throws IOException
     *             if an exception occurs while writing the data
     */
    public void writeFragment(OutputStream out) throws IOException {
        // Double-checked under the dataBuffer lock: the body is serialized once, and later calls
        // resend the same bytes. Changes to flags or data after the first write never reach the
        // output.
        if (! written) {
            synchronized (dataBuffer) {
                if (! written){
                    writeData(dataBuffer);
                    written = true;
                }
            }
        }

        // The header is the code and the body length, both written by ProtoWriter.writeUInt32.
        ProtoWriter.writeUInt32(out, code);
        ProtoWriter.writeUInt32(out, dataBuffer.size());
        out.write(dataBuffer.toByteArray());
        out.flush();
    }

    /**
     * Reads a fragment from given source.
     * 
     * @param source
     *            single source
     * @return the parsed fragment
     * @throws IOException
     *             if an io error occurs
     * @throws PttException
     *             if the fragment is malformed
     */
    public static PacketFragment readFragment(InputStream source)
            throws PttException, IOException {
        int code = WireFormat.readVarInt(source);
        int size = WireFormat.readVarInt(source);

        // Accepts codes up to 16129 and bodies up to 2097152 bytes. Anything outside is treated as
        // a corrupted stream before any payload is allocated.
        if (code < 0 || code > 16129 || size < 0 || size > 2097152) { // 2 MB
            // something wrong
            throw new PttException("Read fragment " + code
                    + " with length " + size
                    + ".  Assuming corrupted stream.");
        }
        PacketFragment frag = new PacketFragment(code);

        byte[] payload = new byte[size];

        IOUtils.readFully(source, payload, 0, size);

        // return a new packet
        frag.readData(new ByteArrayInputStream(payload));
        return frag;
    }

    public void readData(InputStream in) throws IOException {
        // The field order must match writeData.
        this.flags = WireFormat.readVarInt(in);

        if (hasFlag(1)) // id flag
            this.id = WireFormat.readVarInt(in);

        if (hasFlag(2)) // request id flag
            this.requestId = WireFormat.readVarInt(in);

        if (hasFlag(32)) { // previous bytes flag

            this.headerLength = WireFormat.readVarInt(in);

            // The previous-bytes block is skipped; only its length is kept, in headerLength.
            IOUtils.skipAtLeast(in, headerLength);
        }
        // the remaining bytes are the payload
        this.data = IOUtils.readAll(in);
    }

    /**
     * The order mirrors readData: flags, optional id, optional requestId, optional previous-bytes
     * block, payload.
     */
    public void writeData(OutputStream out) throws IOException
    {
        ProtoWriter.writeUInt32(out, flags);
        if (hasFlag(1))
        {
            ProtoWriter.writeUInt32(out, id);
        }
        if (hasFlag(2))
        {
            ProtoWriter.writeUInt32(out, requestId);
        }
        // fake previous bytes header field!
        if (flags >= 32)
        {
            // prevBuffer is always empty, so a flags value of 32 or more writes a zero length with
            // no bytes after it.
            ByteArrayOutputStream prevBuffer = new ByteArrayOutputStream();
            addFlag(32);
            ProtoWriter.writeUInt32(out, prevBuffer.size());
            ProtoWriter.writeRawBytes(out, prevBuffer.toByteArray());
        }
        if (data != null){
            ProtoWriter.writeRawBytes(out, data);
        }
    }

    /**
     * checks if this fragment is the first of it's packet
     * 
     * @return <code>true</code> if fragment is the first one
     */
    public boolean isFirst() {
        return hasFlag(4);
    }

    /**
     * checks if this fragment is the last of it's packet
     * 
     * @return <code>true</code> if fragment is the last one
     */
    public boolean isLast() {
        return hasFlag(8);
    }

    /**
     * short-cut for isFirst() && isLast()
     * 
     * @return <code>true</code> if this fragment is a single packet
     */
    public boolean isSingle() {
        return hasFlag(4)
                && hasFlag(8);
    }

    /**
     * checks whether all bits of the given flag mask are set
     * 
     * @param flag
     *            bit mask of the flag
     * @return <code>false</code> if the flag is not set
     */
    public boolean hasFlag(int flag) {
        // Example: with flags 12, hasFlag(4), hasFlag(8) and hasFlag(12) are true. hasFlag(0) is
        // always true.
        return ((this.flags & flag) == flag);
    }

    /**
     * sets a flag in the fragment.
     * 
     * @param number
     *            bit mask of the flag
     */
    public void addFlag(int number) {
        this.flags = this.flags | number;
    }

    /**
     * Gets the flags value
     * 
     * @return this fragments flags
     */
    public int getFlags() {
        return this.flags;
    }

    /**
     * Gets the id of the packet this fragment is for.
     * 
     * @return The id
     */
    public int getId() {
        return this.id;
    }

    /**
     * Gets the request id of the packet this fragment is for.
     * 
     * @return The request id
     */
    public int getRequestId() {
        return this.requestId;
    }

    /**
     * Gets the payload of this fragment.
     * 
     * @return The payload
     */
    public byte[] getData() {
        // Returns the internal array, not a copy.
        return data;
    }

    /**
     * Gets the maximum payload size of a fragment.
     * 
     * @return the maximum payload size in bytes
     */
    public static int getMaxFragmentSize() {
        return maxFragmentSize;
    }

    public String toString() {
        StringBuffer out = new StringBuffer();

        out.append("<PTTPacketFragment cmd=\"");
        out.append(this.code);
        out.append("\" flags=\"");
        out.append(this.flags);
        out.append("\" ");
        if (hasFlag(1)) {
            out.append("id=\"");
            out.append(this.id);
            out.append("\"");
        }
        if (hasFlag(2)) {
            out.append("requestId=\"");
            out.append(this.requestId);
            out.append("\"");
        }
        if (hasFlag(32)) {
            out.append("headerLength=\"");
            out.append(this.headerLength);
            out.append("\"");
        }

        out.append(" first=\"");
        out.append(hasFlag(4));
        out.append("\" last=\"");
        out.append(hasFlag(8));
        out.append("\" abort=\"");
        out.append(hasFlag(16));
        out.append("\" data=\"");

        if (this.data != null) {
            // At most 1024 bytes are listed, as signed decimal values.
            for (int i = 0; i < this.data.length && i < 1024; i++) {
                out.append(this.data[i] + " ");
            }
        }

        out.append("\" />");
        return out.toString();
    }
}
