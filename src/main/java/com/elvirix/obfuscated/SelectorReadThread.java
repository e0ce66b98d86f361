package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.armageddon.Test;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class SelectorReadThread extends Thread {
	private Selector selector;
	private boolean paused = false;
	private Object pauseLock = new Object();
	private ByteBuffer readBuffer = null;

	public SelectorReadThread(Selector selector) {
		super();
		if (selector == null)
			throw new IllegalArgumentException("Selector is null");
		this.selector = selector;
		// One 2048-byte buffer is shared by all channels. feedBytes gets its backing array, which
		// the next read overwrites.
		this.readBuffer = ByteBuffer.allocate(8192 / 4);
		// The thread starts from inside the constructor.
		this.start();
	}

	/**
	 * wakeup makes a blocked select return so the loop sees the flag and waits.
	 */
	public void pause() {
		synchronized (pauseLock) {
			paused = true;
			selector.wakeup();
		}
	}

	public void resumeReading() {
		synchronized (pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}

	@Override
	public void run() {
		try {

			while (!isInterrupted()) {

				synchronized (pauseLock) {
					if (paused) {
						try {
							// An interrupt while paused ends the thread.
							pauseLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
						continue;
					}
				}

				try {
					selector.select();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Iterator zum durchlaufen der Selected keys erzeugen
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				// Alle ausgewählten Keys durchlaufen
				while (it.hasNext()) {
					// key selektieren
					SelectionKey selkey = it.next();
					// An invalid key is skipped and left in the selected set.
					if (!selkey.isValid()) {
						System.out.println("not valid");
						continue;
					}

					// Key aus dem Set entfernen
					it.remove();
					// Wenn er verbunden werden kann, Verbindung herstellen
					if (selkey.isConnectable()) {
						try {
							((SocketChannel) selkey.channel())
									.finishConnect();
							// Once connected, only reads are of interest for this key.
							selkey.interestOps(SelectionKey.OP_READ);
						} catch (IOException e) {
							e.printStackTrace();
							// Bearbeitung der Verbindung an dieser Stelle hört
							// unmittelbar auf
							VoipClient client = (VoipClient) selkey
									.attachment();
							// PTT Object wechselt in Disconnected State
							client.setState(client.disconnectedState);
							try {
								selkey.channel().close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							selkey.cancel();
							continue;
						}
					}
					// Verfügt das Objekt über lesbare Daten
					if (selkey.isReadable()) {
						// Buffer löschen, Platz schaffen für neue Daten
						((Buffer) readBuffer).clear();
						// Datenmenge ums es sich handelt
						int num2;
						try {
							num2 = ((SocketChannel) selkey.channel())
									.read(readBuffer);
						} catch (ClosedByInterruptException e) {
							// An interrupt during read ends the thread without marking the client
							// disconnected.
							return; 
						} catch (IOException e) {
							e.printStackTrace();
							// A read error is treated like end of stream.
							num2 = -1;
						}

						// Gelesene Daten an das PTT Object weitergeben
						if (num2 > 0) {
							VoipClient client = (VoipClient) selkey
									.attachment();
							try {
								client.feedBytes(readBuffer.array(), num2);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// End of stream marks the client disconnected, closes its channel and
						// cancels the key.
						if (num2 == -1) {
							// signalisieren, dass der Socket disconnected ist.
							VoipClient client = (VoipClient) selkey
									.attachment();
							// PTT Object wechselt in Disconnected State
							client.setState(client.disconnectedState);
							try {
								selkey.channel().close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							selkey.cancel();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any other exception stops the test and exits the process.
			Test.setRunning(false);
			e.printStackTrace();
			System.exit(1);
		}
	}

}
