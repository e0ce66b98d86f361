/*
 * Asks to switch to another group given by its id; the only payload field is that id, written and
 * read as a signed value.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTGroupSwitchRequest extends PTTPrebuiltPacket {
    private int groupId;

    public PTTGroupSwitchRequest() {

    }

    public PTTGroupSwitchRequest(int id) {
        // Sets the field directly; setGroupId is the path that also calls invalidatePayload.
        this.groupId = id;
    }

    public void setPayload(SliceableInputStream is) throws IOException {
        this.groupId = WireFormat.readSignedInt(is);
        this.invalidatePayload();
    }

    public void writePayload(OutputStream os) throws IOException {
        ProtoWriter.writeSInt32(os, this.groupId);
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void setGroupId(int id) {
        this.groupId = id;
        this.invalidatePayload();
    }

    public int getCode() {
        return PTTProtocol.PTT_GROUP_SWITCH_REQUEST;
    }
}
