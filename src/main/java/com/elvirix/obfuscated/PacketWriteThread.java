package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.armageddon.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class PacketWriteThread extends Thread {
	/**
	 * Clients with output pending. The thread waits on this list while it is empty, so adders must
	 * notify it.
	 */
	public LinkedList<VoipClient> writeQueue = new LinkedList<VoipClient>();

	public PacketWriteThread() {
		super("AwesomePacketWriteThread");
		this.start();
	}

	public void run() {
		try {
			while (!isInterrupted()) {
				synchronized (writeQueue) {
					if (writeQueue.isEmpty()) {
						try {
							writeQueue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				}

				VoipClient client = takeNext();
				try {
					// A leftover partial write is sent first. If it is still not done, the client
					// is queued again.
					if (client.buffer != null) {
						client.channel.write(client.buffer);
						if (client.buffer.remaining() > 0) {
							synchronized (writeQueue) {
								writeQueue.add(client);
							}
						}
					}
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					// One packet is taken per turn. If it is only partly written, the rest stays
					// in client.buffer for a later turn.
					Packet packet = client.takeOutgoing();

					if (packet != null) {
						MessageCodec.writePacket(packet, bout);
						ByteBuffer bb = ByteBuffer.wrap(bout.toByteArray());
						client.channel.write(bb);
						if (bb.remaining() > 0) {
							client.buffer = bb;
						}
					}
				} catch (NullPointerException e) {
					System.out.println("WARNING: tryed to send packet over terminated connection");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			Test.setRunning(false);
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Removes and returns the head of the queue. An empty queue throws NoSuchElementException.
	 */
	private VoipClient takeNext() {
		synchronized (writeQueue) {
			VoipClient client = writeQueue.getFirst();
			writeQueue.removeFirst();
			return client;
		}
	}
}
