/*
 * Turns audio read from an input stream into encoded packets.
 */
package de.zaldevex.telco.voip.api.audio;

import java.io.InputStream;

public interface Encoder {
    void setInputStream(InputStream in);

    byte[] getNextPacket();
}
