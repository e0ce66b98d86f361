/*
 * Holds one buddy's id, status and position-visibility flag, and moves them to and from a stream
 * as three signed ints. readData and writeData use the same order (id, status, visibility), and
 * the other side of the stream must use it too.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import de.zaldevex.telco.voip.protocol.PTTBuddyStatusConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BuddyDescriptor extends DescriptorBlock implements PTTBuddyStatusConstants {

    private int buddyId;

    /**
     * Stored as 1 or 0. The setter takes a boolean and converts it, while the getter returns the
     * raw int.
     */
    private int currentPositionVisible;

    private int status;

    public int getBuddyId() {
        return buddyId;
    }

    public void setBuddyId(int buddyId) {
        this.buddyId = buddyId;
    }

    public int getCurrentPositionVisible() {
        return currentPositionVisible;
    }

    public void setCurrentPositionVisible(boolean currentPositionVisible) {
        this.currentPositionVisible = currentPositionVisible ? 1 : 0;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void readData(InputStream istr) throws IOException {
        // Order must mirror writeData: id, status, then visibility. All three are plain ints, so
        // swapping two reads would silently mix up the values.
        buddyId = WireFormat.readSignedInt(istr);
        status = WireFormat.readSignedInt(istr);
        currentPositionVisible = WireFormat.readSignedInt(istr);
    }

    @Override
    public void writeData(OutputStream ostr) throws IOException {
        ProtoWriter.writeSInt32(ostr, buddyId);
        ProtoWriter.writeSInt32(ostr, status);
        ProtoWriter.writeSInt32(ostr, currentPositionVisible);
    }
}
