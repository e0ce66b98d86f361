/*
 * Keeps favourite and expanded settings as bits of one int, and serializes that int as a single
 * signed integer, read with WireFormat and written with ProtoWriter. The accessors test or change
 * bits 0x01 and 0x04 by masking and leave every other bit alone. The copy constructor clones an
 * instance by writing it to a byte buffer and reading the bytes back. update merges the two bits
 * from another instance and reports whether anything changed.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireFormat;
import com.elvirix.obfuscated.ProtoWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupSettingsDescriptor extends DescriptorBlock {
    public static final Log log = LogFactory.getLog(GroupSettingsDescriptor.class);

    public static int FLAG_FAVOURITE = 0x01;

    public static int FLAG_RESERVED = 0x02;

    public static int FLAG_EXPANDED = 0x04;

    // initial value of the flags before anything is read or set
    private static final int ALL_FLAGS = -(FLAG_FAVOURITE + FLAG_RESERVED + FLAG_EXPANDED);

    /**
     * Starts at ALL_FLAGS, which is -7. In two's complement its low three bits are 001 and every
     * higher bit is 1, so a fresh instance reports isFavourite true and isExpanded false.
     */
    private int flags = ALL_FLAGS;

    public GroupSettingsDescriptor() {
    }

    /**
     * Copies by a write-then-read round trip, so the copy holds exactly what writeData emits. A
     * null argument leaves flags at its initial value, and so does an IOException, which is only
     * logged.
     */
    public GroupSettingsDescriptor(final GroupSettingsDescriptor anInstance) {
        super();
        if (anInstance != null) {
            try {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                anInstance.writeData(bos);
                this.readData(new ByteArrayInputStream(bos.toByteArray()));
            }
            catch (final IOException e) {
                log.error("IOException during " + this.getClass().getName() + " copy constructor. Possible OutOfMemory exception");
            }
        }
    }

    /**
     * @return Value of property favourite.
     */
    public boolean isFavourite() {
        return favouriteSet() && GroupSettingsDescriptor.FLAG_FAVOURITE == (this.flags & GroupSettingsDescriptor.FLAG_FAVOURITE);
    }

    /**
     * @return returns true if "isFavourite" is set, otherwise false.
     */
    public boolean favouriteSet() {
        return (this.flags & GroupSettingsDescriptor.FLAG_FAVOURITE) != -GroupSettingsDescriptor.FLAG_FAVOURITE;
    }

    public void setFavourite(final boolean aFavourite) {
        this.flags = aFavourite ? this.flags | GroupSettingsDescriptor.FLAG_FAVOURITE : this.flags & ~GroupSettingsDescriptor.FLAG_FAVOURITE;
    }

    /**
     * @return Value of property expanded.
     */
    public boolean isExpanded() {
        return expandedSet() && GroupSettingsDescriptor.FLAG_EXPANDED == (this.flags & GroupSettingsDescriptor.FLAG_EXPANDED);
    }

    /**
     * @return returns true if "isExpanded" is set, otherwise false.
     */
    public boolean expandedSet() {
        return (this.flags & GroupSettingsDescriptor.FLAG_EXPANDED) != -GroupSettingsDescriptor.FLAG_EXPANDED;
    }

    public void setExpanded(final boolean aExpanded) {
        this.flags = aExpanded ? this.flags | GroupSettingsDescriptor.FLAG_EXPANDED : this.flags & ~GroupSettingsDescriptor.FLAG_EXPANDED;
    }

    @Override
    public void readData(final InputStream in) throws IOException {
        // Replaces the whole int, including bits outside the three flag constants, so it must stay
        // the mirror of the single writeSInt32 in writeData.
        this.flags = WireFormat.readSignedInt(in);
    }

    @Override
    public void writeData(final OutputStream out) throws IOException {
        ProtoWriter.writeSInt32(out, this.flags);
    }

    @Override
    public String toString() {
        // OR-ing 0x40 guarantees at least seven binary digits, so the six-character substring
        // below cannot fail. For flags 5 the string is 1000101 and the result is 000101, while the
        // initial -7 gives 32 digits ending in 111001.
        final String str = Integer.toBinaryString(0x40 | this.flags);
        return "<GroupSettingsDescriptor flags=\"" + str.substring(str.length() - 6, str.length()) + "\"/>";
    }

    /**
     * @return Returns true if any of the fields have been changed.
     */
    public boolean update(final GroupSettingsDescriptor aDescriptor) {
        if (aDescriptor == null) {
            return false;
        }
        boolean updated = false;
        // Only bits 0x01 and 0x04 are merged, and FLAG_RESERVED and any other bit of this instance
        // are kept. For example, if this instance is favourite and the source is not, the bit is
        // cleared and updated becomes true.
        if (aDescriptor.favouriteSet() && this.isFavourite() != aDescriptor.isFavourite()) {
            this.setFavourite(aDescriptor.isFavourite());
            updated = true;
        }
        if (aDescriptor.expandedSet() && this.isExpanded() != aDescriptor.isExpanded()) {
            this.setExpanded(aDescriptor.isExpanded());
            updated = true;
        }
        return updated;
    }
}
