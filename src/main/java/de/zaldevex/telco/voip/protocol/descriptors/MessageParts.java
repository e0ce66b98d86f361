/*
 * Holds an ordered Vector of MessagePart objects and converts it to and from one stream. The wire
 * form is a signed part count followed by each part's own code, length and data, so getPayload and
 * setPayload must agree on this layout. getPart finds the first part with a given code, and close
 * closes every part's stream.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.util.ChainedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MessageParts {
    private Vector parts = null;

    /** Closes all parts of this message.
     * 
     */
    public void close() {
        if (this.parts != null) {
            for (int i = 0; i < this.parts.size(); i++) {
                ((MessagePart) this.parts.elementAt(i)).close();
            }
        }
    }

    /** Creates a stream from which the entire payload can be read.
     * 
     * @throws IOException
     */
    public InputStream getPayload() throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A null or empty list becomes a payload holding only the count 0, which setPayload reads
        // back as an empty, non-null Vector.
        if (this.parts == null || this.parts.size() <= 0) {
            ProtoWriter.writeSInt32(bos, 0);
            return new ByteArrayInputStream(bos.toByteArray());
        }
        ProtoWriter.writeSInt32(bos, this.parts.size());

        // The count header goes first, then each part's stream in list order. With three parts the
        // stream starts with count 3, followed by three code-length-data runs.
        final ChainedInputStream cis = new ChainedInputStream();
        cis.appendInputStream((new ByteArrayInputStream(bos.toByteArray())));
        for (int i = 0; i < this.parts.size(); i++) {
            final MessagePart part = (MessagePart) this.parts.elementAt(i);
            cis.appendInputStream(part.getPayload());
        }
        return cis;
    }

    /** Reads the payload from the given stream.
     * 
     * @param in
     * @throws IOException
     */
    public void setPayload(final SliceableInputStream in) throws IOException {
        // A negative count raises IOException before the current list is replaced. A failure
        // inside the loop leaves parts holding only the parts read so far.
        final int count = WireFormat.readSignedInt(in);
        if (count < 0) {
            throw new IOException("Invalid part count: " + count);
        }
        this.parts = new Vector();
        for (int i = 0; i < count; i++) {
            final MessagePart part = new MessagePart();
            part.setPayload(in);
            this.parts.addElement(part);
        }
    }

    public Vector getParts() {
        return this.parts;
    }

    /**
     * Scans in order and returns the first match, so later parts with the same code are never
     * reached. Null means there is no list or no match.
     */
    public MessagePart getPart(final int code) {
        if (this.parts == null) {
            return null;
        }
        for (int i = 0; i < this.parts.size(); i++) {
            final MessagePart part = (MessagePart) this.parts.elementAt(i);
            if (part.getCode() == code) {
                return part;
            }
        }
        return null;
    }

    public void setParts(final Vector parts) {
        this.parts = parts;
    }

    public void addPart(final MessagePart aPart) {
        if (this.parts == null) {
            this.parts = new Vector();
        }
        this.parts.addElement(aPart);
    }

}
