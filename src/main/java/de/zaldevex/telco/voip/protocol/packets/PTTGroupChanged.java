/*
 * Carries a group-change notice whose payload is a signed group id, a flag word, and then up to
 * two optional fields chosen by the flag bits. writePayload and setPayload walk the same order and
 * check hasFlag at the same points, so the flags decide which fields are on the wire in both
 * directions. setNoUsersOnline and setGroupDescriptor set their own flag so that their value is
 * written later. The flag and id setters call the inherited invalidatePayload.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTGroupChanged extends PTTPrebuiltPacket {
    public static final int FLAG_NOUSERSONLINE = 1;
    /**
     * Bit values for flags: flags 3 means both optional fields follow, and 0 means neither does.
     */
    public static final int FLAG_GROUPDESCRIPTOR = 2;
    private int groupId;
    private int flags;
    private GroupDescriptor group;
    private int noUsersOnline;

    public int getGroupId() {
        return this.groupId;
    }

    public void setGroupId(int id) {
        this.groupId = id;
        this.invalidatePayload();
    }

    public void writePayload(OutputStream os) throws IOException {
        ProtoWriter.writeSInt32(os, this.groupId);
        ProtoWriter.writeUInt32(os, this.flags);
        // The optional fields come in a fixed order, user count before descriptor. setPayload
        // reads them in the same order, so changing one side alone breaks decoding.
        if (this.hasFlag(FLAG_NOUSERSONLINE)) {
            ProtoWriter.writeUInt32(os, this.noUsersOnline);
        }

        if (this.hasFlag(FLAG_GROUPDESCRIPTOR)) {
            ProtoWriter.writeMessage(os, this.group);
        }

    }

    public void setPayload(SliceableInputStream is) throws IOException {
        this.groupId = WireFormat.readSignedInt(is);
        this.flags = WireFormat.readVarInt(is);
        if (this.hasFlag(FLAG_NOUSERSONLINE)) {
            this.noUsersOnline = WireFormat.readVarInt(is);
        }

        if (this.hasFlag(FLAG_GROUPDESCRIPTOR)) {
            this.group = (GroupDescriptor) WireFormat.readDescriptor(is, new GroupDescriptor());
        }

        this.invalidatePayload();
    }

    public void setGroupDescriptor(GroupDescriptor paramGroup) {
        this.setFlag(FLAG_GROUPDESCRIPTOR);
        this.group = paramGroup;
        // The packet's group id is copied from the descriptor, and a later setGroupId can make the
        // two differ. A null argument throws NullPointerException here, after the flag has already
        // been set.
        this.groupId = this.group.getGroupId();
        this.invalidatePayload();
    }

    public void setNoUsersOnline(int i) {
        this.setFlag(FLAG_NOUSERSONLINE);
        this.noUsersOnline = i;
    }

    public GroupDescriptor getGroupDescriptor() {
        // Returns null whenever the flag is clear, even if a descriptor is still stored, for
        // example after unsetFlag(FLAG_GROUPDESCRIPTOR).
        return this.hasFlag(FLAG_GROUPDESCRIPTOR) ? this.group : null;
    }

    public int getNoUsersOnline() {
        if (!this.hasFlag(FLAG_NOUSERSONLINE))
            throw new IllegalArgumentException("requesting NoUsersOnline of GroupChanged Packet that does not carry that information");
        return this.noUsersOnline;
    }

    /**
     * True only when every bit in mask is set: with flags 1, hasFlag(3) is false.
     */
    public boolean hasFlag(int mask) {
        return (this.flags & mask) == mask;
    }

    public void setFlag(int mask) {
        this.flags |= mask;
        this.invalidatePayload();
    }

    public void unsetFlag(int mask) {
        this.flags &= ~mask;
        this.invalidatePayload();
    }

    public int getCode() {
        return PTTProtocol.PTT_GROUP_CHANGED;
    }
}
