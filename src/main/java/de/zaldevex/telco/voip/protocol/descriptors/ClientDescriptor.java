/*
 * Describes a client user (ids, current group and status, username, alias) that serializes as four
 * signed ints followed by two strings. writeData and readData share one field order. The copy
 * constructor depends on that order: it writes the source to a byte buffer and reads it back into
 * the new object. equals and hashCode rest only on the user id and customer id pair.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientDescriptor extends DescriptorBlock {
    private static final Log log = LogFactory.getLog(ClientDescriptor.class);

    /**
     * Integer.MIN_VALUE marks a descriptor whose user id was never given; the no-arg constructor
     * and a null copy source leave it there.
     */
    public int userId = Integer.MIN_VALUE;
    public int customerId;
    public int currentGroupId;
    public String username;
    public String alias;
    public int currentStatusId;

    public ClientDescriptor() {
    }

    public ClientDescriptor(int userId) {
        this.userId = userId;
    }

    public ClientDescriptor(int userId, int customerId) {
        this.userId = userId;
        this.customerId = customerId;
    }

    public ClientDescriptor(int userId, int customerId, int currentGroupId, int currentStatusId, String username, String alias) {
        this.userId = userId;
        this.customerId = customerId;
        this.currentGroupId = currentGroupId;
        this.username = username;
        this.alias = alias;
        this.currentStatusId = currentStatusId;
    }

    /**
     * copy constructor
     *
     * @param descriptor descriptor to copy, may be null
     */
    public ClientDescriptor(ClientDescriptor descriptor) {
        // A null source leaves every field at its default, so userId stays Integer.MIN_VALUE. If
        // the round trip fails, the error is only logged: fields already read keep their new
        // values and the rest keep their defaults.
        if (descriptor != null) {
            try {
                ByteArrayOutputStream ostr = new ByteArrayOutputStream();
                descriptor.writeData(ostr);
                readData(new ByteArrayInputStream(ostr.toByteArray()));
            } catch (IOException e) {
                log.error("IOException during " + getClass().getName()
                        + " copy constructor. Possible OutOfMemory exception");
            }
        }
    }

    /**
     * overwritten method from base class
     *
     * @param istr stream to read from
     */
    @Override
    public void readData(InputStream istr) throws IOException {
        userId = WireFormat.readSignedInt(istr);
        customerId = WireFormat.readSignedInt(istr);
        currentGroupId = WireFormat.readSignedInt(istr);
        currentStatusId = WireFormat.readSignedInt(istr);
        // The two strings follow the four ints, and this order must stay exactly in step with
        // writeData.
        username = WireFormat.readString(istr);
        alias = WireFormat.readString(istr);
    }

    /**
     * overwritten method from base class
     *
     * @param ostr stream to write to
     */
    @Override
    public void writeData(OutputStream ostr) throws IOException {
        ProtoWriter.writeSInt32(ostr, userId);
        ProtoWriter.writeSInt32(ostr, customerId);
        ProtoWriter.writeSInt32(ostr, currentGroupId);
        ProtoWriter.writeSInt32(ostr, currentStatusId);
        ProtoWriter.writeString(ostr, username);
        ProtoWriter.writeString(ostr, alias);
    }

    /**
     * build a string as simple debug output
     *
     * @return string representation of object for debugging purposes
     */
    @Override
    public String toString() {
        StringBuffer st = new StringBuffer();
        st.append("<ClientDescriptor");
        // A null username or alias is appended by StringBuffer as the text null.
        st.append(" user=\"").append(username).append("\"");
        st.append(" alias=\"").append(alias).append("\"");
        st.append(" customerid=\"").append(customerId).append("\"");
        st.append(" userid=\"").append(userId).append("\"");
        st.append(" groupid=\"").append(currentGroupId).append("\"");
        st.append(" statusId=\"").append(currentStatusId).append("\"");
        st.append(" />");
        return st.toString();
    }

    /**
     * return true if user id and customer id of both descriptors are same
     */
    public boolean equals(ClientDescriptor cd) {
        boolean ret = false;

        if (cd != null) {
            // Only the two ids count, so descriptors with different usernames, aliases, groups or
            // statuses are still equal.
            ret = (cd.userId == userId) && (cd.customerId == customerId);
        }

        return ret;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ClientDescriptor) && equals((ClientDescriptor) o);
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals uses, so equal descriptors share a hash. For
        // example, userId 2 and customerId 5 give 31*2+5 = 67; large ids wrap around in int
        // arithmetic.
        return 31 * userId + customerId;
    }
}
