/*
 * Extends ParameterList with a recipients string, serialized as the inherited parameters followed
 * by that string.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MessageAttributes extends ParameterList {
    private String recipients;

    public void setRecipients(final String recipients) {
        this.recipients = recipients;
    }

    public String getRecipients() {
        return this.recipients;
    }

    /**
     * Parameters go before the string, and readFrom reads them in the same order, so changing one
     * side alone misaligns the stream.
     */
    public void writeTo(final OutputStream out) throws IOException {
        writeParams(out);
        ProtoWriter.writeString(out, this.recipients);
    }

    public void readFrom(final InputStream in) throws IOException {
        readParams(in);
        this.recipients = WireFormat.readString(in);
    }

}
