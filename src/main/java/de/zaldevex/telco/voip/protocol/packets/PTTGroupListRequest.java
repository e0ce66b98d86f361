/*
 * Asks for the group list of one customer; the whole payload is the customer id as a signed value,
 * written by writePayload and read back by setPayload.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTGroupListRequest extends PTTPrebuiltPacket {
    private int customerID;

    public int getCustomerID() {
        return this.customerID;
    }

    /**
     * Leaves the customer id at 0 until setPayload fills it.
     */
    public PTTGroupListRequest() {
    }

    public PTTGroupListRequest(int i) {
        this.customerID = i;
    }

    public void setPayload(SliceableInputStream is) throws IOException {
        this.customerID = WireFormat.readSignedInt(is);
        this.invalidatePayload();
    }

    public void writePayload(OutputStream os) throws IOException {
        ProtoWriter.writeSInt32(os, this.customerID);
    }

    public int getCode() {
        return PTTProtocol.PTT_GROUP_LIST_REQUEST;
    }
}
