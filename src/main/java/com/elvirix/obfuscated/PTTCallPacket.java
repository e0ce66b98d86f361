package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Code 1 carries clientCallId (signed) and sequenceNr (unsigned); pendingId is never sent.
 */
public class PTTCallPacket extends PTTUdpPacket {

    private static final Random rng = new Random();

    public int clientCallId;
    public int sequenceNr;
    public int pendingId = -1;
    
    private byte[] paddingBytes = new byte[75];
    private boolean padded = false;

    public PTTCallPacket(int clientId) {
        super(clientId);
    }

    @Override
    public void readData(InputStream is) throws IOException {
	clientCallId = WireFormat.readSignedInt(is);
        sequenceNr = WireFormat.readVarInt(is);
    }

    @Override
    public void writeData(OutputStream os) throws IOException {
	ProtoWriter.writeSInt32(os, clientCallId);
        ProtoWriter.writeUInt32(os, sequenceNr);

        // When padded, 75 fresh random bytes follow the fields. readData does not read them back.
        if (padded) {
            rng.nextBytes(paddingBytes);
            ProtoWriter.writeRawBytes(os, paddingBytes);
        }
    }

    public void setPadded(boolean padded) {
        this.padded = padded;
    }

    @Override
    public int getCode() {
        return 1;
    }
}
