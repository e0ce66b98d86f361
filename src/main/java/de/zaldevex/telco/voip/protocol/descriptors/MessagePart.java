/*
 * Represents one coded chunk of a payload: an int code, a byte length and a stream holding those
 * bytes. getPayload writes the code and length as signed ints into a small buffer and returns a
 * ChainedInputStream over that header and the data stream. setPayload reads the same header back
 * and takes a slice of length bytes from a SliceableInputStream.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.util.ChainedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessagePart {
    private static final Log log = LogFactory.getLog(MessagePart.class);

    private int code = -1;

    private int length = 0;

    private InputStream data = null;

    MessagePart() {
        super();
    }

    public MessagePart(final int aCode) {
        this.code = aCode;
    }

    /**
     * The length is stored as given and not checked against the stream. getPayload writes it as
     * the header, so the two must agree for a reader to split parts correctly.
     */
    public void setData(final int aLength, final InputStream aData) {
        this.length = aLength;
        this.data = aData;
    }

    public int getCode() {
        return this.code;
    }

    public int getLength() {
        return this.length;
    }

    public InputStream getData() throws IOException {
        return this.data;
    }

    public InputStream getPayload() throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ProtoWriter.writeSInt32(bos, this.code);
        ProtoWriter.writeSInt32(bos, this.length);
        return new ChainedInputStream(new ByteArrayInputStream(bos.toByteArray()), this.data);
    }

    /**
     * A negative length raises IOException. An EOFException while reading the length is rethrown
     * as a plain IOException, whereas one while reading the code propagates unwrapped.
     */
    public void setPayload(final SliceableInputStream in) throws IOException {
        this.code = WireFormat.readSignedInt(in);
        try {
            final int partLength = WireFormat.readSignedInt(in);
            if (partLength < 0) {
                throw new IOException("Invalid part length: " + partLength);
            }
            this.length = partLength;
            this.data = in.slice(this.length);
        }
        catch (final EOFException e) {
            throw new IOException("Unexpected EOF");
        }
    }

    /**
     * Throws NullPointerException if no data stream was set. An IOException from closing is only
     * logged at debug level.
     */
    public void close() {
        try {
            this.data.close();
        }
        catch (final IOException e) {
            log.debug("MessagePart.close()", e);
        }
    }

}
