package de.zaldevex.telco.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * The reading end of a pipe whose writing end is a {@link PipedOutputStream}.
 * <br><br>
 * Bytes written to the output stream are kept in a ring buffer until they are read here. A full
 * buffer grows, so a writer never waits; a reader waits while it is empty. Once the writer has closed
 * its end, the remaining bytes can still be read, and then read returns -1.
 * <br><br>
 * Unlike java.io.PipedInputStream, available() returns -1 once the writer has closed and all
 * bytes are read, which MixedAudioInputStream takes as the end of the stream.
 */
public class PipedInputStream extends InputStream implements NoObfuscate {

    protected static final int PIPE_SIZE = 1024;

    protected byte[] buffer;
    /** Position where the next received byte is stored, or -1 while the buffer is empty. */
    protected int in = -1;
    /** Position of the next byte to read. */
    protected int out = 0;

    boolean connected = false;
    volatile boolean closedByWriter = false;
    volatile boolean closedByReader = false;

    public PipedInputStream() {
        buffer = new byte[PIPE_SIZE];
    }

    /**
     * Create a pipe of the given initial size and connect it to src. A src built from a byte array
     * writes its bytes and closes while connecting.
     */
    public PipedInputStream(PipedOutputStream src, int pipeSize) throws IOException {
        if (pipeSize <= 0) {
            throw new IllegalArgumentException("Pipe size <= 0");
        }
        buffer = new byte[pipeSize];
        src.connect(this);
    }

    /** Store one byte written by the writer. */
    protected synchronized void receive(int b) throws IOException {
        awaitSpace();
        if (in < 0) {
            in = 0;
            out = 0;
        }
        buffer[in++] = (byte) b;
        if (in == buffer.length) {
            in = 0;
        }
        notifyAll();
    }

    /** Store len bytes from b, growing the buffer whenever it is full. */
    synchronized void receive(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            awaitSpace();
            if (in < 0) {
                in = 0;
                out = 0;
            }
            // Copy up to the end of the buffer or up to the unread bytes, whichever comes first.
            int room = (in < out) ? out - in : buffer.length - in;
            int n = Math.min(room, len);
            System.arraycopy(b, off, buffer, in, n);
            off += n;
            len -= n;
            in += n;
            if (in == buffer.length) {
                in = 0;
            }
            notifyAll();
        }
    }

    /** Called by the writer when it closes: readers get the remaining bytes, then -1. */
    synchronized void receivedLast() {
        closedByWriter = true;
        notifyAll();
    }

    private void checkWritable() throws IOException {
        if (!connected) {
            throw new IOException("Pipe not connected");
        } else if (closedByWriter || closedByReader) {
            throw new IOException("Pipe closed");
        }
    }

    private void awaitSpace() throws IOException {
        checkWritable();
        if (in == out) {
            // The buffer is full: it grows, so that a writer (the network read loop among them)
            // never waits for a reader that may be slow or may never read.
            byte[] larger = new byte[buffer.length * 2];
            int tail = buffer.length - out;
            System.arraycopy(buffer, out, larger, 0, tail);
            System.arraycopy(buffer, 0, larger, tail, in);
            out = 0;
            in = buffer.length;
            buffer = larger;
        }
    }

    /** Waits for data; returns false when the writer has closed and nothing is left. */
    private boolean awaitData() throws IOException {
        if (!connected) {
            throw new IOException("Pipe not connected");
        }
        while (in < 0) {
            if (closedByReader) {
                throw new IOException("Pipe closed");
            }
            if (closedByWriter) {
                return false;
            }
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
        if (closedByReader) {
            throw new IOException("Pipe closed");
        }
        return true;
    }

    public synchronized int read() throws IOException {
        if (!awaitData()) {
            return -1;
        }
        int b = buffer[out++] & 0xFF;
        if (out == buffer.length) {
            out = 0;
        }
        if (in == out) {
            in = -1; // all read
        }
        notifyAll();
        return b;
    }

    /** Waits for at least one byte, then returns what is buffered, up to len bytes. */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        if (!awaitData()) {
            return -1;
        }
        int total = 0;
        while (in >= 0 && total < len) {
            int end = (in > out) ? in : buffer.length;
            int n = Math.min(end - out, len - total);
            System.arraycopy(buffer, out, b, off + total, n);
            total += n;
            out += n;
            if (out == buffer.length) {
                out = 0;
            }
            if (in == out) {
                in = -1;
            }
        }
        notifyAll();
        return total;
    }

    /**
     * Bytes that can be read without waiting, or -1 once the writer has closed and all bytes are
     * read.
     */
    public synchronized int available() throws IOException {
        if (closedByReader) {
            throw new IOException("Pipe closed");
        }
        if (in < 0) {
            return closedByWriter ? -1 : 0;
        } else if (in > out) {
            return in - out;
        } else {
            return in + buffer.length - out;
        }
    }

    /** Close the reading end; a writer then gets an IOException on its next write. */
    public synchronized void close() throws IOException {
        closedByReader = true;
        in = -1;
        notifyAll();
    }
}
