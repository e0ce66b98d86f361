/*
 * Returns the members of a group together with the client records they refer to. members is an
 * ordered list of member descriptors, and users maps a user id to its client descriptor so that
 * getUser can look one up. The payload is a member count and the members, then a user count and
 * the users. setPayload reads the same layout and appends to the collections the object already
 * holds.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PTTGroupMembersResponse extends PTTPrebuiltPacket {
    private Vector<GroupMemberDescriptor> members = new Vector<>();
    /**
     * Keys are boxed user ids. addUser and setPayload both store an Integer, so getUser(int) finds
     * the same entries, and a second user with the same id replaces the first.
     */
    private Hashtable users = new Hashtable();

    public PTTGroupMembersResponse() {
    }

    public PTTGroupMembersResponse(int requestId) {
        this.setRequestId(requestId);
    }

    public int getCount() {
        return this.members.size();
    }

    public GroupMemberDescriptor getMember(int index) {
        return members.elementAt(index);
    }

    /**
     * Builds a new array on each call; with no members it is empty.
     */
    public GroupMemberDescriptor[] getMembers() {
        GroupMemberDescriptor[] r = new GroupMemberDescriptor[getCount()];

        for (int i = 0; i < getCount(); ++i) {
            r[i] = getMember(i);
        }

        return r;
    }

    public boolean addMember(GroupMemberDescriptor member) {
        this.members.addElement(member);
        this.invalidatePayload();
        // The result tells whether a client record for this member's user is already present, so
        // if users are added after members this returns false.
        return this.users.containsKey(member.getUserId());
    }

    public void addUser(ClientDescriptor user) {
        this.users.put(user.userId, user);
        this.invalidatePayload();
    }

    public ClientDescriptor getUser(int userId) {
        return (ClientDescriptor) this.users.get(userId);
    }

    public void writePayload(OutputStream os) throws IOException {
        ProtoWriter.writeUInt32(os, this.members.size());

        for (int i = 0; i < this.members.size(); ++i) {
            ProtoWriter.writeMessage(os, this.getMember(i));
        }

        ProtoWriter.writeUInt32(os, this.users.size());
        // Users are written in the table's enumeration order, which need not match the order they
        // were added. Readers key them by id again, so lookup does not depend on that order.
        Enumeration e = this.users.elements();

        while (e.hasMoreElements()) {
            ProtoWriter.writeMessage(os, (ClientDescriptor) e.nextElement());
        }

    }

    public void setPayload(SliceableInputStream is) throws IOException {
        int mCount = WireFormat.readVarInt(is);

        int i;
        for (i = 0; i < mCount; ++i) {
            GroupMemberDescriptor mDesc = new GroupMemberDescriptor();
            WireFormat.readDescriptor(is, mDesc);
            this.members.addElement(mDesc);
        }

        // The same count variable and loop index are reused for the second section, the users.
        mCount = WireFormat.readVarInt(is);

        for (i = 0; i < mCount; ++i) {
            ClientDescriptor cDesc = new ClientDescriptor();
            WireFormat.readDescriptor(is, cDesc);
            this.users.put(new Integer(cDesc.userId), cDesc);
        }

        this.invalidatePayload();
    }

    public int getCode() {
        return PTTProtocol.PTT_GROUP_MEMBERS_RESPONSE;
    }
}
