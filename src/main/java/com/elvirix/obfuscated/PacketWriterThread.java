/*
 * Single named thread that sends queued packets for many clients. Producers append a client to
 * writeQueue and must notify on it while holding its lock, or the thread can keep waiting. Each
 * entry causes one pollOutgoing call on that client. The packet it returns is written to the
 * client's out stream through PacketCodec.
 */
package com.elvirix.obfuscated;

import java.io.IOException;
import java.util.LinkedList;

/**
 * PacketWriterThread 
 * sends packet for all connected clients
 * 
 */
public class PacketWriterThread extends Thread {

	public LinkedList<AwesomeVoipClient> writeQueue = new LinkedList<AwesomeVoipClient>();

	public PacketWriterThread() {
		super("AwesomePacketWriteThread");
		this.start();
	}

	@Override
	public void run() {

		while (true) {

			synchronized (writeQueue) {
				// Waits only while the queue is empty; an interrupt during the wait ends the
				// thread.
				if (writeQueue.isEmpty()) {
					try {
						writeQueue.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}

			AwesomeVoipClient client = takeNext();
			try {
				// A null packet or null out stream shows up as NullPointerException and is only
				// logged; I/O errors are printed and the loop goes on with the next entry.
				PacketCodec.writePacket(client.pollOutgoing(), client.out);
			} catch (NullPointerException e) {
				/*
				 * may occur if the client's connection was already terminated
				 */
				System.out.println("WARNING: tryed to send packet over terminated connection");
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Takes the head under the queue lock, so clients are served first in, first out; getFirst
	 * throws NoSuchElementException if the queue is empty.
	 */
	private AwesomeVoipClient takeNext() {
		AwesomeVoipClient client = null;

		synchronized (writeQueue) {
			client = writeQueue.getFirst();
			writeQueue.removeFirst();
		}

		return client;
	}
}
