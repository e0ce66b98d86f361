/*
 * Callback that PTTConnector runs for each packet carrying the command code it was registered
 * under.
 */
package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.protocol.PTTPacket;

import java.io.IOException;

public interface PTTPacketHandler {

	public abstract void processPacket(PTTPacket packet) throws IOException;
}
