package de.zaldevex.telco.voip.api;

import com.elvirix.obfuscated.PTTUdpPacket;

import de.zaldevex.telco.voip.protocol.PTTPacket;

import java.io.IOException;

/** 
 *This is a connection interface restricted to communication features for protocol packets*/
public interface PTTConnection
{
	boolean isConnected();

	/**
	 * Send the given packet over the network.
	 */
	void sendPacket(PTTPacket packet) throws IOException;

	/**
	 * Send a udp packet to the related udp port of this socket. The udp port
	 * must be set for the related protocol.
	 */
	void sendPacket(PTTUdpPacket packet) throws IllegalStateException, IOException;
	
	/**
	 * Id of this client as assigned by the server. It is used to address UDP packets.
	 */
	int getClientId();
}
