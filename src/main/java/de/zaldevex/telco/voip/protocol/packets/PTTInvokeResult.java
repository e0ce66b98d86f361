/*
 * Returns the outcome of a remote call: a signed result code, RESULT_NORMAL or RESULT_EXCEPTION,
 * then raw bytes for the returned object or error. The bytes fill the rest of the payload, so they
 * must be written last. The three-argument constructor ties the result to the id of the request it
 * answers.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.ProtoWriter;
import com.elvirix.obfuscated.SliceableInputStream;
import com.elvirix.obfuscated.WireFormat;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTInvokeResult extends PTTPrebuiltPacket {
    public static final int RESULT_NORMAL = 1;
    public static final int RESULT_EXCEPTION = 2;
    private int result;
    private byte[] object;

    public PTTInvokeResult() {
    }

    public PTTInvokeResult(int parentReqId, int result, byte[] data) {
        this.result = result;
        this.object = data;
        this.setRequestId(parentReqId);
    }

    public void setPayload(SliceableInputStream is) throws IOException {
        this.result = WireFormat.readSignedInt(is);
        // Takes every byte after the result code as the object.
        this.object = WireFormat.readAll(is);
    }

    public void writePayload(OutputStream os) throws IOException {
        ProtoWriter.writeSInt32(os, this.result);
        ProtoWriter.writeRawBytes(os, this.object);
    }

    public int getResult() {
        return this.result;
    }

    public void setResult(int value) {
        this.result = value;
        this.invalidatePayload();
    }

    public byte[] getObject() {
        return this.object;
    }

    public void setObject(byte[] value) {
        this.object = value;
        this.invalidatePayload();
    }

    public int getCode() {
        return PTTProtocol.PTT_RMI_RESULT;
    }

    public int getPriority() {
        return PRIORITY_LOW;
    }
}
