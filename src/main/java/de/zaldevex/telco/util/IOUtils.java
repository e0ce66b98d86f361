package de.zaldevex.telco.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers; the work is handed on to commons-io.
 */
public class IOUtils implements NoObfuscate {

    /**
     * Reads until len bytes are read or the stream ends.
     *
     * @return the number of bytes read, less than len only if the stream ended, or -1 if it ended
     *         before the first byte
     */
    public static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int n = org.apache.commons.io.IOUtils.read(in, b, off, len);
        return (n == 0 && len > 0) ? -1 : n;
    }

    /** Skips exactly n bytes; EOFException if the stream ends first. */
    public static void skipAtLeast(InputStream in, long n) throws IOException {
        org.apache.commons.io.IOUtils.skipFully(in, n);
    }

    /** All bytes up to the end of the stream. The stream is not closed. */
    public static byte[] readAll(InputStream in) throws IOException {
        return org.apache.commons.io.IOUtils.toByteArray(in);
    }

    /** The next n bytes; EOFException if the stream ends first. */
    public static byte[] readAtLeast(InputStream in, int n) throws IOException {
        return org.apache.commons.io.IOUtils.readFully(in, n);
    }

    /** Copies in to out up to the end of in; neither is closed. */
    public static int copy(InputStream in, OutputStream out) throws IOException {
        return org.apache.commons.io.IOUtils.copy(in, out);
    }

    /** Copies in to out, then closes both, also when the copy fails. */
    public static void copyNclose(InputStream in, OutputStream out) throws IOException {
        try {
            copy(in, out);
        } finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }
}
