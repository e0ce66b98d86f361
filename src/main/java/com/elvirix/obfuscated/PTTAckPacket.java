package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Code 2 carries only sequenceNr, written with writeUInt32 and read back with readVarInt.
 */
public class PTTAckPacket extends PTTUdpPacket {

    public int sequenceNr;

    public PTTAckPacket(int clientId) {
        super(clientId);
    }

    @Override
    public void readData(InputStream is) throws IOException {
        sequenceNr = WireFormat.readVarInt(is);
    }

    @Override
    public void writeData(OutputStream os) throws IOException {
        ProtoWriter.writeUInt32(os, sequenceNr);
    }

    @Override
    public int getCode() {
        return 2;
    }
}
