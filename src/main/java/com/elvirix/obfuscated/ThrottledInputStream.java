package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sleeps delayMillis before each block of len bytes, starting with the very first read; for
 * example, len 20 and delay 20 gives a 20 ms pause per 20 bytes. Bulk reads inherited from
 * InputStream go through read() as well.
 */
public class ThrottledInputStream extends InputStream {

    private static final Log log = LogFactory.getLog(ThrottledInputStream.class);

    private int remaining = 0;
    private InputStream in;
    private long delayMillis;
    private int len;

    public ThrottledInputStream(InputStream in, int len, long delayMillis) {
        this.in = in;
        this.delayMillis = delayMillis;
        this.len = len;
    }

    @Override
    public int read() throws IOException {
        if (remaining == 0) {
            remaining = len;
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException ex) {
                // An interrupted sleep is only logged, and the byte is still read.
                log.error(ex);
            }
        }
        remaining--;
        return in.read();
    }

    @Override
    public void close() throws IOException {
        super.close();
        in.close();
    }
}
