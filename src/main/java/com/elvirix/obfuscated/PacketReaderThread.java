package com.elvirix.obfuscated;

import java.io.IOException;

public class PacketReaderThread extends Thread {

	private VoipClient2[] connections = null;

	public PacketReaderThread(VoipClient2[] readList) {
		connections = readList;
		this.start();
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			for (VoipClient2 c : connections) {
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
