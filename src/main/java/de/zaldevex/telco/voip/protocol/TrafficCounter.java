/*
 * Wraps another socket and forwards every call to it, wrapping its input and output streams in
 * counting streams that are each handed this object. The counter is one shared total for both
 * directions, and getAndReset reads and zeroes it under the same lock that guards addBytes.
 */
package de.zaldevex.telco.voip.protocol;

import com.elvirix.obfuscated.CountingInputStream;
import com.elvirix.obfuscated.CountingOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pass in a <code>PTTNetSocket</code> and it will count the number of bytes sent and received over that socket.
 */
public class TrafficCounter implements PTTNetSocket {
    private int counter = 0;

    private PTTNetSocket s = null;

    public TrafficCounter(PTTNetSocket s) {
        if (s == null) {
            throw new IllegalArgumentException("socket is null");
        }
        this.s = s;
    }

    /**
     * Reading and resetting happen under one lock, so bytes added concurrently are counted in
     * either this result or the next.
     */
    public synchronized int getAndReset() {
        int result = this.counter;
        this.counter = 0;
        return result;
    }

    public synchronized void addBytes(int b) {
        this.counter += b;
    }

    // =========== PTTNetSocket Interface

    public InputStream getInputStream() throws IOException {
        // Each call makes a new wrapper, but every wrapper is given this same counter.
        return new CountingInputStream(this, s.getInputStream());
    }

    public OutputStream getOutputStream() throws IOException {
        return new CountingOutputStream(this, s.getOutputStream());
    }

    public void close() throws IOException {
        s.close();
    }

    public String getRemoteSocketAddress() {
        return s.getRemoteSocketAddress();
    }

    public void startTls(boolean bHandshakeAsClient) throws IOException {
        s.startTls(bHandshakeAsClient);
    }

    /**
     * Passes the data straight to the wrapped socket without touching the counter.
     */
    public void sendUdpPacket(byte[] data) throws IllegalStateException, IOException {
        s.sendUdpPacket(data);
    }

    public void setUdpPort(int uport) throws IOException {
        s.setUdpPort(uport);
    }
}
