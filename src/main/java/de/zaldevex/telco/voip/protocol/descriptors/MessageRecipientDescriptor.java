/*
 * Serializes one recipient as a signed id, a username, an alias and a ParameterList, in the same
 * order for reading and writing.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MessageRecipientDescriptor extends DescriptorBlock {
    /**
     * Created once and never reassigned. readData reads into it with readParams, and the second
     * constructor adds to it.
     */
    private ParameterList params = new ParameterList();

    private int recipientId;

    private String username;

    private String alias;

    public MessageRecipientDescriptor() {
        super();
    }

    public MessageRecipientDescriptor(final int clientId, final ParameterList list) {
        super();
        this.recipientId = clientId;
        // Adds the parameters of list to this instance's own ParameterList, and a null list throws
        // NullPointerException. Username and alias stay null.
        this.params.addParams(list.getParams());
    }

    public int getRecipientId() {
        return this.recipientId;
    }

    public void setUsername(final String aUsername) {
        this.username = aUsername;
    }

    public String getUsername() {
        return this.username;
    }

    public void setAlias(final String aAlias) {
        this.alias = aAlias;
    }

    public String getAlias() {
        return this.alias;
    }

    @Override
    public void readData(final InputStream in) throws IOException {
        this.recipientId = WireFormat.readSignedInt(in);
        this.username = WireFormat.readString(in);
        this.alias = WireFormat.readString(in);
        this.params.readParams(in);
    }

    @Override
    public void writeData(final OutputStream out) throws IOException {
        ProtoWriter.writeSInt32(out, this.recipientId);
        ProtoWriter.writeString(out, this.username);
        ProtoWriter.writeString(out, this.alias);
        this.params.writeParams(out);
    }

    public ParameterList getParams() {
        return this.params;
    }

    @Override
    public String toString() {
        // Leaves out the alias, and the parameter list appears through its own toString.
        return "R(" + this.recipientId + ", " + this.username + ", " + this.params + ")";
    }
}
