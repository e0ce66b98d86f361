/*
 * Carries a batch of pending group requests, each a client descriptor paired with a group member
 * descriptor, plus a flag telling whether the batch is a partial update. The two vectors are kept
 * parallel: addRequest appends to both or to neither, so index i in one matches index i in the
 * other. The payload is the flag, a count, and then each pair with the client first. setPayload
 * rebuilds the pairs through addRequest.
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
import java.util.Vector;

public class PTTGroupRequestNotification extends PTTPrebuiltPacket {
    private boolean partialUpdate;
    private Vector clients = new Vector();
    /**
     * Parallel to clients: getCount uses the size of clients, which is valid because only
     * addRequest adds to either vector and it always adds to both.
     */
    private Vector members = new Vector();

    public boolean isPartialUpdate() {
        return this.partialUpdate;
    }

    public void setPartialUpdate(boolean value) {
        this.partialUpdate = value;
        this.invalidatePayload();
    }

    public int getCount() {
        return this.clients.size();
    }

    public ClientDescriptor getClientDescriptor(int index) {
        return (ClientDescriptor) this.clients.elementAt(index);
    }

    public GroupMemberDescriptor getMemberDescriptor(int index) {
        return (GroupMemberDescriptor) this.members.elementAt(index);
    }

    /**
     * Searches linearly for the first pair whose member matches both group and user and returns -1
     * if none does, for example on an empty batch. The index found also selects the matching
     * client through getClientDescriptor.
     */
    public int indexById(int group, int user) {
        int r = -1;

        for (int i = 0; i < this.members.size(); ++i) {
            GroupMemberDescriptor d = this.getMemberDescriptor(i);
            if (d.getGroupId() == group && d.getUserId() == user) {
                r = i;
                break;
            }
        }

        return r;
    }

    public void addRequest(ClientDescriptor client, GroupMemberDescriptor member) {
        // Refusing a null for either argument keeps the two vectors the same length.
        if (client != null && member != null) {
            this.clients.addElement(client);
            this.members.addElement(member);
            this.invalidatePayload();
        } else {
            throw new IllegalArgumentException("null");
        }
    }

    public void setPayload(SliceableInputStream is) throws IOException {
        this.partialUpdate = WireFormat.readBoolean(is);
        int count = WireFormat.readVarInt(is);

        for (int i = 0; i < count; ++i) {
            ClientDescriptor cDesc = new ClientDescriptor();
            WireFormat.readDescriptor(is, cDesc);
            GroupMemberDescriptor mDesc = new GroupMemberDescriptor();
            WireFormat.readDescriptor(is, mDesc);
            // Going through addRequest keeps the pairing rule. If decoding fails in the middle of
            // the loop, the pairs read so far stay in place.
            this.addRequest(cDesc, mDesc);
        }

        this.invalidatePayload();
    }

    public void writePayload(OutputStream os) throws IOException {
        ProtoWriter.writeBool(os, this.partialUpdate);
        // The count comes from clients, and members has the same length by the pairing rule.
        ProtoWriter.writeUInt32(os, this.getCount());

        for (int i = 0; i < this.getCount(); ++i) {
            ProtoWriter.writeMessage(os, this.getClientDescriptor(i));
            ProtoWriter.writeMessage(os, this.getMemberDescriptor(i));
        }

    }

    public int getCode() {
        return PTTProtocol.PTT_GROUP_REQUEST_NOTIFICATION;
    }
}
