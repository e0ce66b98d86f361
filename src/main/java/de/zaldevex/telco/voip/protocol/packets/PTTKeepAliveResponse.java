/*
 * Answers a keep-alive with echo bytes, sent at high priority. Reads and writes of the field go
 * through getEchoData and setEchoData. The bytes are raw with no length, so setPayload takes
 * everything left in the stream.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTKeepAliveResponse extends PTTPrebuiltPacket {
    private byte[] echoData;

    public PTTKeepAliveResponse() {
    }

    public PTTKeepAliveResponse(byte[] b) {
        this.setEchoData(b);
    }

    public void setPayload(SliceableInputStream is) throws IOException {
        this.setEchoData(WireFormat.readAll(is));
        // setEchoData has already called invalidatePayload, so this call repeats that step.
        this.invalidatePayload();
    }

    public void writePayload(OutputStream os) throws IOException {
        // Null echo data leaves the payload empty.
        if (this.getEchoData() != null) {
            ProtoWriter.writeRawBytes(os, this.getEchoData());
        }

    }

    public byte[] getEchoData() {
        return this.echoData;
    }

    public void setEchoData(byte[] echoData) {
        this.echoData = echoData;
        this.invalidatePayload();
    }

    public int getCode() {
        return PTTProtocol.PTT_KEEPALIVE_RESPONSE;
    }

    public int getPriority() {
        return PRIORITY_HIGH;
    }
}
