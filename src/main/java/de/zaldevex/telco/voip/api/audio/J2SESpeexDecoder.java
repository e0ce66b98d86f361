/*
 * Decodes Speex packets into PCM and writes the PCM to the single output stream given at
 * construction. start must run before processData, because it creates the library decoder that
 * processData pushes into. stop logs timing statistics and closes the stream. Writing and stop
 * both take the object's lock, so stop cannot close the stream in the middle of a write.
 */
package de.zaldevex.telco.voip.api.audio;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brivarel.speex.SpeexDecoder;
import org.brivarel.speex.StreamCorruptedException;

/**
 * Speex decoder implementation using Jspeex
 */
public class J2SESpeexDecoder implements Decoder {

    private static final Log log = LogFactory.getLog(J2SESpeexDecoder.class);

    private SpeexDecoder speexDecoder;
    private int mode = 4;
    /**
     * Set to null once a write fails or stop runs; after that, processData still decodes but drops
     * its output.
     */
    private OutputStream out;
    private int frameCount;
    private long processingTimeMillis;

    public J2SESpeexDecoder(OutputStream out) {
        super();
        this.out = out;
    }

    public void processData(byte[] data, int length) {
        long startTime = System.currentTimeMillis();

        speexDecoder.pushData(data, 0, length);

        // decode all frames of the pushed data
        try {
            // The loop runs until the library call returns 1 and counts one frame for every other
            // return value.
            while (speexDecoder.processData(false) != 1) {
                frameCount++;
            }
        } catch (StreamCorruptedException e) {
            log.error("processData", e);
            // On corrupt data the method returns before writing anything, and the time spent is
            // not added to processingTimeMillis.
            return;
        }
        processingTimeMillis += System.currentTimeMillis() - startTime;

        // write the decoded pcm data to the output stream
        byte[] b = new byte[speexDecoder.getProcessedDataByteSize()];
        synchronized (this) {
            speexDecoder.getProcessedData(b, 0);
            if (out != null) {
                try {
                    out.write(b);
                    out.flush();
                } catch (IOException e) {
                    log.error("processData", e);
                    try {
                        out.close();
                    } catch (IOException e1) {
                        // just closing
                    }
                    // After a failed write the stream is closed and dropped, so later calls do not
                    // try it again.
                    out = null;
                }
            }
        }
    }

    public void start() {
        speexDecoder = new SpeexDecoder();
        // Each start builds a fresh library decoder and resets the counters, so the statistics
        // cover only the time since the last start.
        speexDecoder.init(mode, 16000, 1, true);

        frameCount = 0;
        processingTimeMillis = 0;
    }

    public void stop() {
        synchronized (this) {
            if (frameCount > 0) {
                // Logs the average milliseconds per frame times 5; for example, 40 ms over 10
                // frames gives 4 ms per frame, logged as 20% CPU.
                log.debug("Decoder: " + ((processingTimeMillis * 5) / frameCount)
                        + "% CPU (" + frameCount + " frames)");
            } else {
                log.debug("Decoder: 0 frames");
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // just closing
                }
                out = null;
            }
        }
    }
}
