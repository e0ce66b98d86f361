/*
 * Answers a group request with one group descriptor, which is the whole payload. setGroup refuses
 * null, while setPayload fills the field with a fresh descriptor read from the stream. The int
 * constructor ties the answer to a request id.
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

public class PTTGroupResponse extends PTTPrebuiltPacket {
    private GroupDescriptor group;

    public PTTGroupResponse() {
    }

    public PTTGroupResponse(int requestId) {
        this.setRequestId(requestId);
    }

    public GroupDescriptor getGroup() {
        // Null until setGroup or setPayload runs, for example right after the no-arg constructor.
        return this.group;
    }

    public void setGroup(GroupDescriptor g) {
        if (g == null) {
            throw new IllegalArgumentException("group is null");
        } else {
            this.group = g;
            this.invalidatePayload();
        }
    }

    public void writePayload(OutputStream os) throws IOException {
        ProtoWriter.writeMessage(os, this.group);
    }

    public void setPayload(SliceableInputStream is) throws IOException {
        this.group = (GroupDescriptor) WireFormat.readDescriptor(is, new GroupDescriptor());
        this.invalidatePayload();
    }

    public int getCode() {
        return PTTProtocol.PTT_GROUP_RESPONSE;
    }
}
