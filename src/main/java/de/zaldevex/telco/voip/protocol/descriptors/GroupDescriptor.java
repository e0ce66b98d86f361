/*
 * Describes a talk group: ids, name, current and new owner, a type code, several tri-state flags
 * and an online member count, all serialized in one fixed order by readData and writeData. The
 * type and flag fields use -1 for not set, 0 for false and 1 for true; the xxxSet methods test for
 * -1 and the boolean getters test for 1. update merges another descriptor into this one, copying
 * type and flags only when the source has them set, and reports whether anything changed. The copy
 * constructor clones by writing to a byte buffer and reading it back.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTGroupTypeConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupDescriptor extends DescriptorBlock implements PTTGroupTypeConstants, Serializable {

    /**
     * Used by Java serialization; changing it makes instances serialized under the old value
     * unreadable.
     */
    private static final long serialVersionUID = 1465625457928292819L;
    private static final Log log = LogFactory.getLog(GroupDescriptor.class);

    private int groupId = 0;

    private int customerId = 0;

    private String groupName = "";

    private int ownerId = 0;

    /**
     * Unlike the flags, the owner ids have no unset marker, so update copies newOwnerId whenever
     * it differs.
     */
    private int newOwnerId = 0;

    /**
     * -1 means the type is not set; getType reports it as 0 and update skips it.
     */
    public int type = -1;

    public int isVoiceModerated = -1;

    public int isTextModerated = -1;

    public int isPositionModerated = -1;

    public int isTemporary = -1;

    public int isAwesome = -1;

    /**
     * Has no unset marker, so update copies it whenever it differs, even when the source value is
     * 0.
     */
    public int onlineMemberCount = 0;

    /**
     * constructor
     */
    public GroupDescriptor() {
    }

    /**
     * constructor
     */
    public GroupDescriptor(int groupId, int customerId, String groupName) {
        this.groupId = groupId;
        this.customerId = customerId;
        this.groupName = groupName;
    }

    /**
     * copy constructor
     *
     * @param descriptor descriptor to copy, may be null
     */
    public GroupDescriptor(GroupDescriptor descriptor) {
        // A null source leaves all defaults (ids 0, empty name, flags -1). On an IOException only
        // the fields read before the failure change, and the error is only logged.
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
     * @param ownerId the ownerId to set
     */
    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * overwritten method from base class
     *
     * @param istr stream to read from
     */
    @Override
    public void readData(InputStream istr) throws IOException {

        // Reads twelve values in the order writeData emits them. The name sits between customerId
        // and ownerId, so any new field must be added at the same position on both sides.
        groupId = WireFormat.readSignedInt(istr);
        customerId = WireFormat.readSignedInt(istr);
        groupName = WireFormat.readString(istr);
        ownerId = WireFormat.readSignedInt(istr);
        newOwnerId = WireFormat.readSignedInt(istr);
        type = WireFormat.readSignedInt(istr);
        isVoiceModerated = WireFormat.readSignedInt(istr);
        isTextModerated = WireFormat.readSignedInt(istr);
        isPositionModerated = WireFormat.readSignedInt(istr);
        isTemporary = WireFormat.readSignedInt(istr);
        isAwesome = WireFormat.readSignedInt(istr);
        onlineMemberCount = WireFormat.readSignedInt(istr);
    }

    /**
     * overwritten method from base class
     *
     * @param ostr stream to write to
     */
    @Override
    public void writeData(OutputStream ostr) throws IOException {
        ProtoWriter.writeSInt32(ostr, groupId);
        ProtoWriter.writeSInt32(ostr, customerId);
        ProtoWriter.writeString(ostr, groupName);
        ProtoWriter.writeSInt32(ostr, ownerId);
        ProtoWriter.writeSInt32(ostr, newOwnerId);
        ProtoWriter.writeSInt32(ostr, type);
        ProtoWriter.writeSInt32(ostr, isVoiceModerated);
        ProtoWriter.writeSInt32(ostr, isTextModerated);
        ProtoWriter.writeSInt32(ostr, isPositionModerated);
        ProtoWriter.writeSInt32(ostr, isTemporary);
        ProtoWriter.writeSInt32(ostr, isAwesome);
        ProtoWriter.writeSInt32(ostr, onlineMemberCount);
    }

    @Override
    public String toString() {
        return getGroupName();
    }

    public String toVerboseString() {
        // For example, name Team, cid 3, gid 7, owner 10, new owner 0 and a type matching none of
        // the constants yields Team [cid: 3 gid: 7 owner uid: 10 new owner uid: 0] type: followed
        // by a single space.
        return getGroupName() + " [cid: " + customerId + " gid: " + groupId + " owner uid: " + ownerId
                + " new owner uid: " + newOwnerId + "] type: " + getTypeModifier();
    }

    /**
     * return true if id and groupdescriptor.id are same
     */
    public boolean equals(GroupDescriptor groupDescriptor) {
        boolean ret = false;

        if (groupDescriptor == null) {
            return false;
        }

        // Only the group id is compared; name, owners and flags may differ.
        ret = (groupDescriptor.getGroupId() == getGroupId());

        return ret;
    }

    /**
     * Copies values from the given group descriptor, where those are set.
     *
     * @param descriptor The foreign descriptor
     * @return true if this descriptor was changed
     */
    public boolean update(GroupDescriptor descriptor) {
        boolean ret = false;

        if (descriptor == null) {
            return false;
        }

        // Ids, name and owners are taken from the source whenever they differ, with no set check.
        // A source built by the no-arg constructor therefore resets them to 0 and the empty name.
        if (groupId != descriptor.groupId) {
            this.groupId = descriptor.groupId;
            ret = true;
        }

        if (customerId != descriptor.customerId) {
            this.customerId = descriptor.customerId;
            ret = true;
        }

        if (!groupName.equals(descriptor.groupName)) {
            this.groupName = descriptor.groupName;
            ret = true;
        }

        if (ownerId != descriptor.ownerId) {
            this.ownerId = descriptor.ownerId;
            ret = true;
        }

        if (newOwnerId != descriptor.newOwnerId) {
            this.newOwnerId = descriptor.newOwnerId;
            ret = true;
        }

        // Type and each flag below are copied only when set in the source, so a partial descriptor
        // can change just the fields it carries.
        if (descriptor.typeSet() && type != descriptor.type) {
            this.type = descriptor.type;
            ret = true;
        }

        // Example: if this has 0 and the source has -1, the field stays 0 and ret is unchanged. If
        // the source has 1, the field becomes 1 and ret turns true.
        if (descriptor.voiceModeratedSet() && isVoiceModerated != descriptor.isVoiceModerated) {
            this.isVoiceModerated = descriptor.isVoiceModerated;
            ret = true;
        }

        if (descriptor.textModeratedSet() && isTextModerated != descriptor.isTextModerated) {
            this.isTextModerated = descriptor.isTextModerated;
            ret = true;
        }

        if (descriptor.positionModeratedSet() && isPositionModerated != descriptor.isPositionModerated) {
            this.isPositionModerated = descriptor.isPositionModerated;
            ret = true;
        }

        if (descriptor.temporarySet() && isTemporary != descriptor.isTemporary) {
            this.isTemporary = descriptor.isTemporary;
            ret = true;
        }

        if (descriptor.awesomeSet() && isAwesome != descriptor.isAwesome) {
            this.isAwesome = descriptor.isAwesome;
            ret = true;
        }

        if (onlineMemberCount != descriptor.onlineMemberCount) {
            this.onlineMemberCount = descriptor.onlineMemberCount;
            ret = true;
        }

        return ret;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getOwnerId() {
        return ownerId;
    }

    /**
     * @param newOwnerId the newOwnerId to set
     */
    public void setNewOwnerId(int newOwnerId) {
        this.newOwnerId = newOwnerId;
    }

    /**
     * @return the newOwnerId
     */
    public int getNewOwnerId() {
        return newOwnerId;
    }

    public boolean typeSet() {
        return type != -1;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        // Maps the unset marker -1 to 0; use typeSet to tell an unset type from a real 0.
        return type == -1 ? 0 : type;
    }

    public String getTypeModifier() {
        // Switches on the raw field, so any type outside the four group constants gives a single
        // space.
        switch (type) {
            case GROUP_TYPE_PUBLIC:
                return "O";
            case GROUP_TYPE_PRIVATE:
                return "P";
            case GROUP_TYPE_LOCKED:
                return "L";
            case GROUP_TYPE_ADHOC:
                return "A";
            default:
                return " ";
        }
    }

    public boolean voiceModeratedSet() {
        return isVoiceModerated != -1;
    }

    /**
     * The boolean setters store 1 or 0 and never -1, so they cannot clear a flag back to unset;
     * only readData or a direct write to the public field can.
     */
    public void setVoiceModerated(boolean isVoiceModerated) {
        this.isVoiceModerated = isVoiceModerated ? 1 : 0;
    }

    public boolean isVoiceModerated() {
        // Only 1 counts as true; both 0 and the unset -1 return false.
        return isVoiceModerated == 1;
    }

    public boolean textModeratedSet() {
        return isTextModerated != -1;
    }

    public void setTextModerated(boolean isTextModerated) {
        this.isTextModerated = isTextModerated ? 1 : 0;
    }

    public boolean isTextModerated() {
        return isTextModerated == 1;
    }

    public boolean positionModeratedSet() {
        return isPositionModerated != -1;
    }

    public void setPositionModerated(boolean isPositionModerated) {
        this.isPositionModerated = isPositionModerated ? 1 : 0;
    }

    public boolean isPositionModerated() {
        return isPositionModerated == 1;
    }

    public boolean temporarySet() {
        return isTemporary != -1;
    }

    public boolean isTemporary() {
        return isTemporary == 1;
    }

    public void setIsTemporary(boolean b) {
        this.isTemporary = b ? 1 : 0;
    }

    public boolean awesomeSet() {
        return isAwesome != -1;
    }

    public boolean isAwesome() {
        return isAwesome == 1;
    }

    public void setIsAwesome(boolean b) {
        this.isAwesome = b ? 1 : 0;
    }

    public int getonlineMemberCount() {
        return onlineMemberCount;
    }

    public boolean isModerated() {
        // True when any of the three moderation flags is exactly 1; unset flags count as not
        // moderated.
        return isVoiceModerated() || isTextModerated() || isPositionModerated();
    }

}
