/*
 * Serializes a message sender as a signed user id followed by username and alias strings. readData
 * and writeData use the same order, and apart from readData the fields are set only by the
 * constructors.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MessageSenderDescriptor extends DescriptorBlock {
    private String username;

    private String alias;

    private int userId;

    public MessageSenderDescriptor() {
        super();
    }

    public MessageSenderDescriptor(final int id, final String userName, final String aAlias) {
        super();
        this.userId = id;
        this.username = userName;
        this.alias = aAlias;
    }

    /**
     * Takes userId, username and alias straight from the ClientDescriptor's fields, and a null
     * client throws NullPointerException.
     */
    public MessageSenderDescriptor(final ClientDescriptor client) {
        this.userId = client.userId;
        this.username = client.username;
        this.alias = client.alias;
    }

    @Override
    public void readData(final InputStream in) throws IOException {
        this.userId = WireFormat.readSignedInt(in);
        this.username = WireFormat.readString(in);
        this.alias = WireFormat.readString(in);
    }

    @Override
    public void writeData(final OutputStream out) throws IOException {
        ProtoWriter.writeSInt32(out, this.userId);
        ProtoWriter.writeString(out, this.username);
        ProtoWriter.writeString(out, this.alias);
    }

    public String getUsername() {
        return this.username;
    }

    public String getAlias() {
        return this.alias;
    }

    public int getUserId() {
        return this.userId;
    }
}
