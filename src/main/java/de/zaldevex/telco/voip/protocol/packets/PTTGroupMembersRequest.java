/*
 * Asks for the members of a group, optionally narrowed to one user. Both ids go on the wire as
 * signed values, group first and then user, and -1 stands for an id that was not given, so the
 * one-argument form sends user -1.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTGroupMembersRequest extends PTTPrebuiltPacket {
    private int groupId;
    private int userId;

    public PTTGroupMembersRequest() {
        this.groupId = this.userId = -1;
    }

    public PTTGroupMembersRequest(int aGroupId) {
        // The chained assignment sets both ids to -1, and the next line then replaces only
        // groupId, so userId stays -1.
        this.groupId = this.userId = -1;
        this.groupId = aGroupId;
    }

    public PTTGroupMembersRequest(int aGroupId, int aUserId) {
        this.groupId = this.userId = -1;
        this.groupId = aGroupId;
        this.userId = aUserId;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void setGroupId(int aId) {
        this.groupId = aId;
        this.invalidatePayload();
    }

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
        this.invalidatePayload();
    }

    public void writePayload(OutputStream os) throws IOException {
        ProtoWriter.writeSInt32(os, this.groupId);
        // setPayload reads the two ids back in this same order, group then user.
        ProtoWriter.writeSInt32(os, this.userId);
    }

    public void setPayload(SliceableInputStream is) throws IOException {
        this.groupId = WireFormat.readSignedInt(is);
        this.userId = WireFormat.readSignedInt(is);
        this.invalidatePayload();
    }

    public int getCode() {
        return PTTProtocol.PTT_GROUP_MEMBERS_REQUEST;
    }
}
