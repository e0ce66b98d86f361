/*
 * Holds one member's rights in a group: a status code plus operator, moderator and muted flags,
 * each using -1 for not set. readData and writeData carry the four values as signed ints in one
 * fixed order. update merges only the fields set in the source and reports a change. copyTo
 * instead overwrites all four fields on the target, including unset ones. hasAccess and the other
 * status checks compare status against the group status constants.
 */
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

public class GroupRightsDescriptor extends DescriptorBlock implements PTTUserGroupStatusConstants {
    public static final Log log = LogFactory.getLog(GroupRightsDescriptor.class);

    /**
     * status holds a code from the group status constants rather than a 0/1 flag; -1 means not
     * set.
     */
    private int status = -1;
    private int operator = -1;
    private int moderator = -1;
    private int muted = -1;

    /**
     * default constructor
     */
    public GroupRightsDescriptor() {
    }

    /**
     * constructor
     */
    public GroupRightsDescriptor(int status) {
        // Leaves operator, moderator and muted at -1, so passing such a descriptor to update
        // changes only the status.
        this.status = status;
    }

    /**
     * copy constructor
     * @param descriptor descriptor to copy, may be null
     */
    public GroupRightsDescriptor(GroupRightsDescriptor descriptor) {
        // Clones through a byte buffer written by writeData and read by readData; a null source
        // leaves all four fields at -1.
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
     * Copies the raw values, including -1, into the target, which must not be null. Use update
     * instead to keep target fields that the source leaves unset.
     */
    public void copyTo(GroupRightsDescriptor descriptor) {
        descriptor.status = this.status;
        descriptor.operator = this.operator;
        descriptor.moderator = this.moderator;
        descriptor.muted = this.muted;
    }

    public boolean isModerator() {
        return moderator == 1;
    }

    public void setModerator(boolean moderator) {
        this.moderator = moderator ? 1 : 0;
    }

    public boolean moderatorSet() {
        return moderator != -1;
    }

    public boolean isMuted() {
        return muted == 1;
    }

    /**
     * The boolean setters store 1 or 0, so mutedSet and its siblings return true once the matching
     * setter has been called.
     */
    public void setMuted(boolean muted) {
        this.muted = muted ? 1 : 0;
    }

    public boolean mutedSet() {
        return muted != -1;
    }

    public boolean isOperator() {
        return operator == 1;
    }

    public void setOperator(boolean operator) {
        this.operator = operator ? 1 : 0;
    }

    public boolean operatorSet() {
        return operator != -1;
    }

    public int getStatus() {
        return status;
    }

    public boolean statusSet() {
        return status != -1;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isStatusBanned() {
        return status == GROUP_STATUS_BANNED;
    }

    /**
     * overwritten method from base class
     *
     * @param istr stream to read from
     */
    @Override
    public void readData(InputStream istr) throws IOException {
        // The order status, operator, moderator, muted must match writeData.
        status = WireFormat.readSignedInt(istr);
        operator = WireFormat.readSignedInt(istr);
        moderator = WireFormat.readSignedInt(istr);
        muted = WireFormat.readSignedInt(istr);
    }

    /**
     * overwritten method from base class
     *
     * @param ostr stream to write to
     */
    @Override
    public void writeData(OutputStream ostr) throws IOException {
        ProtoWriter.writeSInt32(ostr, status);
        ProtoWriter.writeSInt32(ostr, operator);
        ProtoWriter.writeSInt32(ostr, moderator);
        ProtoWriter.writeSInt32(ostr, muted);
    }

    @Override
    public String toString() {
        // Prints the raw ints; for example, new GroupRightsDescriptor(2) gives
        // <GroupRightsDescriptor status="2" op="-1" mod="-1" muted="-1" />.
        return new StringBuilder()
                .append("<GroupRightsDescriptor status=\"").append(status)
                .append("\" op=\"").append(operator)
                .append("\" mod=\"").append(moderator)
                .append("\" muted=\"").append(muted)
                .append("\" />")
                .toString();
    }

    /**
     * Copies values from the given rights descriptor, where those are set.
     * @param descriptor The foreign descriptor
     * @return true if this descriptor was changed
     */
    public boolean update(GroupRightsDescriptor descriptor) {
        boolean ret = false;
        if (descriptor == null) {
            return false;
        }

        // Example: with this status 3, a source status of -1 leaves 3, while a source status of 5
        // sets 5 and returns true. Setting a field to its current value does not count as a
        // change.
        if (descriptor.statusSet() && status != descriptor.status) {
            this.status = descriptor.status;
            ret = true;
        }

        if (descriptor.operatorSet() && operator != descriptor.operator) {
            this.operator = descriptor.operator;
            ret = true;
        }

        if (descriptor.moderatorSet() && moderator != descriptor.moderator) {
            this.moderator = descriptor.moderator;
            ret = true;
        }

        if (descriptor.mutedSet() && muted != descriptor.muted) {
            this.muted = descriptor.muted;
            ret = true;
        }

        return ret;
    }

    public boolean hasAccess() {
        // Only these three statuses grant access; any other value gives false.
        return status == GROUP_STATUS_INVITED
            || status == GROUP_STATUS_PARTICIPANT
            || status == GROUP_STATUS_SUBSCRIBED;
    }

    public boolean hasSubscribed() {
        return this.status == GROUP_STATUS_SUBSCRIBED;
    }

    public boolean isSpeaker() {
        return false;
    }

    public void setSpeaker(boolean speaker) {
    }
}
