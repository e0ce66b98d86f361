/*
 * Keep-alive probe carrying optional echo bytes, sent at high priority. The echo data is written
 * raw with no length, and setPayload takes whatever remains in the stream.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTKeepAliveRequest extends PTTPrebuiltPacket {
    private byte[] echoData = null;

    public PTTKeepAliveRequest() {
    }

    public PTTKeepAliveRequest(byte[] data) {
        this.echoData = data;
    }

    public byte[] getEchoData() {
        return this.echoData;
    }

    public void setEchoData(byte[] data) {
        this.echoData = data;
        this.invalidatePayload();
    }

    public void setPayload(SliceableInputStream is) throws IOException {
        this.echoData = WireFormat.readAll(is);
        this.invalidatePayload();
    }

    public void writePayload(OutputStream os) throws IOException {
        // Null echo data gives an empty payload.
        if (this.echoData != null) {
            ProtoWriter.writeRawBytes(os, this.echoData);
        }

    }

    public int getCode() {
        return PTTProtocol.PTT_KEEPALIVE_REQUEST;
    }

    public int getPriority() {
        return PRIORITY_HIGH;
    }
}
