/*
 * Carries a remote call: an interface name, a method name and an argument blob. writePayload emits
 * the two strings and then the raw bytes with no length, and setPayload reads two strings and
 * takes everything left as the arguments, so the argument bytes must stay last. Its code is
 * PTT_RMI_REQUEST and it is sent at low priority.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTInvokeRequest extends PTTPrebuiltPacket {
    private String intf;
    private String method;
    private byte[] args;

    public PTTInvokeRequest() {
    }

    public PTTInvokeRequest(String iface, String methodName, byte[] argData) {
        this.intf = iface;
        this.method = methodName;
        this.args = argData;
    }

    public String getMethod() {
        return this.method;
    }

    public String getIntf() {
        return this.intf;
    }

    public byte[] getArgs() {
        return this.args;
    }

    public void setIntf(String value) {
        this.intf = value;
        this.invalidatePayload();
    }

    public void setMethod(String value) {
        this.method = value;
        this.invalidatePayload();
    }

    public void setArgs(byte[] args) {
        this.args = args;
        this.invalidatePayload();
    }

    public void setPayload(SliceableInputStream is) throws IOException {
        this.intf = WireFormat.readString(is);
        this.method = WireFormat.readString(is);
        // readAll consumes the rest of the stream, which is why args needs no length prefix.
        this.args = WireFormat.readAll(is);
        this.invalidatePayload();
    }

    public void writePayload(OutputStream os) throws IOException {
        ProtoWriter.writeString(os, this.intf);
        ProtoWriter.writeString(os, this.method);
        ProtoWriter.writeRawBytes(os, this.args);
    }

    public int getCode() {
        return PTTProtocol.PTT_RMI_REQUEST;
    }

    public int getPriority() {
        return PRIORITY_LOW;
    }
}
