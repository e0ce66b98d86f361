package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupMemberDescriptor extends DescriptorBlock implements PTTUserGroupStatusConstants {
    private static final Log log = LogFactory.getLog(GroupMemberDescriptor.class);

    /**
     * A fresh instance by default, so readData always has a rights object to read into. The
     * three-argument constructor and setRights store the caller's reference, so changes made
     * through either holder are seen by both.
     */
    private GroupRightsDescriptor rights = new GroupRightsDescriptor();

    private int groupId;

    private int userId;

    /**
     * default constructor
     */
    public GroupMemberDescriptor() {
    }

    /**
     * constructor
     */
    public GroupMemberDescriptor(int groupId, int userId, GroupRightsDescriptor rights) {
        this.groupId = groupId;
        this.userId = userId;
        this.rights = rights;
    }

    /**
     * copy constructor
     *
     * @param descriptor descriptor to copy, may be null
     */
    public GroupMemberDescriptor(GroupMemberDescriptor descriptor) {
        // In the copy, rights is this object's own field instance filled from the serialized form,
        // so it is never the source's rights object.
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
     * @return the groupId
     */
    public int getGroupId() {
        return groupId;
    }

    /**
     * @param groupId the groupId to set
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * @return the userId
     */
    public int getUserId() {
        return userId;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * @return the rights
     */
    public GroupRightsDescriptor getRights() {
        return rights;
    }

    /**
     * @param rights the rights to set
     */
    public void setRights(GroupRightsDescriptor rights) {
        this.rights = rights;
    }

    /**
     * overwritten method from base class
     *
     * @param istr stream to read from
     */
    @Override
    public void readData(InputStream istr) throws IOException {
        groupId = WireFormat.readSignedInt(istr);
        userId = WireFormat.readSignedInt(istr);
        // The nested rights block is read into the current rights field; it is written with
        // writeMessage, so the two calls must stay paired and in this position after the two ints.
        WireFormat.readDescriptor(istr, rights);
    }

    /**
     * overwritten method from base class
     *
     * @param ostr stream to write to
     */
    @Override
    public void writeData(OutputStream ostr) throws IOException {
        ProtoWriter.writeSInt32(ostr, groupId);
        ProtoWriter.writeSInt32(ostr, userId);
        ProtoWriter.writeMessage(ostr, rights);
    }

    public boolean isOperatorRequest() {
        // Looks only at the rights status being 1; the operator flag is not consulted.
        return this.rights.getStatus() == 1;
    }
}
