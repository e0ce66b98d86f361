/*
 * Starts itself in the constructor and spins over a fixed array of clients until interrupted.
 * Whenever a client's input stream reports bytes available, it calls that client's readPacket
 * while holding the client's monitor, so other code that synchronizes on the same client can't run
 * during the read.
 */
package com.elvirix.obfuscated;

import java.io.IOException;

public class PacketReaderThread extends Thread {

	private AwesomeVoipClient[] connections = null;

	public PacketReaderThread(AwesomeVoipClient[] readList) {
		connections = readList;
		this.start();
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			for (AwesomeVoipClient c : connections) {
				synchronized (c) {
					if (c.in != null) {
						try {
							if (c.in.available() > 0) c.readPacket();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
