/*
 * Asks for the details of one group by id; the only payload field is that id as a signed value.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTGroupRequest extends PTTPrebuiltPacket {
    private int groupId;

    public PTTGroupRequest() {
    }

    public PTTGroupRequest(int pGroupId) {
        // Goes through setGroupId, so invalidatePayload also runs at construction.
        this.setGroupId(pGroupId);
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void setGroupId(int id) {
        this.groupId = id;
        this.invalidatePayload();
    }

    public void setPayload(SliceableInputStream is) throws IOException {
        this.groupId = WireFormat.readSignedInt(is);
        this.invalidatePayload();
    }

    public void writePayload(OutputStream os) throws IOException {
        ProtoWriter.writeSInt32(os, this.groupId);
    }

    public int getCode() {
        return PTTProtocol.PTT_GROUP_REQUEST;
    }
}
