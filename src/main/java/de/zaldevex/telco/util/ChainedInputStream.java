package de.zaldevex.telco.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads several input streams one after the other, as one stream.
 * <br><br>
 * Streams can be appended at any time, also after reading has begun: a chain that was read to its
 * end continues with a stream appended later. available() returns -1 when every stream has ended,
 * as MixedAudioInputStream expects.
 */
public class ChainedInputStream extends InputStream implements NoObfuscate {

    private final Vector streams = new Vector();
    private int current = 0;

    public ChainedInputStream() {
    }

    public ChainedInputStream(InputStream[] inputs) {
        for (int i = 0; i < inputs.length; i++) {
            appendInputStream(inputs[i]);
        }
    }

    public ChainedInputStream(InputStream first, InputStream second) {
        appendInputStream(first);
        appendInputStream(second);
    }

    public synchronized void appendInputStream(InputStream in) {
        streams.addElement(in);
    }

    private synchronized InputStream currentStream() {
        return current < streams.size() ? (InputStream) streams.elementAt(current) : null;
    }

    /** Move past the stream that ended, unless another thread has already done so. */
    private synchronized void ended(InputStream in) {
        if (currentStream() == in) {
            current++;
        }
    }

    // The chain is not locked while a stream is read, so a read that waits on a pipe does not
    // hold up appendInputStream.
    public int read() throws IOException {
        InputStream in;
        while ((in = currentStream()) != null) {
            int b = in.read();
            if (b >= 0) {
                return b;
            }
            ended(in);
        }
        return -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        InputStream in;
        while ((in = currentStream()) != null) {
            int n = in.read(b, off, len);
            if (n >= 0) {
                return n;
            }
            ended(in);
        }
        return -1;
    }

    public int available() throws IOException {
        InputStream in;
        while ((in = currentStream()) != null) {
            int n = in.available();
            if (n >= 0) {
                return n;
            }
            ended(in);
        }
        return -1;
    }

    /** Closes every stream in the chain; the first failure is thrown after all were tried. */
    public void close() throws IOException {
        Vector all;
        synchronized (this) {
            all = new Vector(streams);
        }
        IOException failure = null;
        for (int i = 0; i < all.size(); i++) {
            try {
                ((InputStream) all.elementAt(i)).close();
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
