/*
 * Answers a group-list request with a customer id followed by a list of group descriptors.
 * setPayload reads a signed id, a varint count and that many descriptors into a fresh array.
 * writePayload emits the id and then hands the array to ProtoWriter.writeMessages. The
 * three-argument constructor ties the answer to a request through setRequestId.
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
import java.util.ArrayList;
import java.util.List;

public class PTTGroupListResponse extends PTTPrebuiltPacket {
    private int customerId;
    /**
     * Stored and returned as given by the constructor, getDescriptors and setDescriptors, without
     * copying.
     */
    private GroupDescriptor[] descriptors;

    public PTTGroupListResponse() {
    }

    public PTTGroupListResponse(int requestId, int customerId, GroupDescriptor[] groups) {
        this.customerId = customerId;
        this.descriptors = groups;
        this.setRequestId(requestId);
    }

    public void setPayload(SliceableInputStream is) throws IOException {
        this.customerId = WireFormat.readSignedInt(is);
        int count = WireFormat.readVarInt(is);
        // A negative count is refused with an IOException; a count of 0 yields an empty array, not
        // null.
        if (count < 0) {
            throw new IOException("invalid group count: " + count);
        }
        List<GroupDescriptor> list = new ArrayList<>();

        for (int i = 0; i < count; ++i) {
            GroupDescriptor desc = new GroupDescriptor();
            WireFormat.readDescriptor(is, desc);
            list.add(desc);
        }

        this.descriptors = list.toArray(new GroupDescriptor[0]);
        this.invalidatePayload();
    }

    public void writePayload(OutputStream os) throws IOException {
        ProtoWriter.writeSInt32(os, this.customerId);
        ProtoWriter.writeMessages(os, this.descriptors);
    }

    public int getCustomerId() {
        return this.customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
        this.invalidatePayload();
    }

    public GroupDescriptor[] getDescriptors() {
        return this.descriptors;
    }

    public void setDescriptors(GroupDescriptor[] descriptors) {
        this.descriptors = descriptors;
        this.invalidatePayload();
    }

    public int getCode() {
        return PTTProtocol.PTT_GROUP_LIST_RESPONSE;
    }

    /**
     * Returns PRIORITY_NORMAL, while the invoke packets here use PRIORITY_LOW and the keep-alive
     * packets PRIORITY_HIGH.
     */
    public int getPriority() {
        return PRIORITY_NORMAL;
    }
}
