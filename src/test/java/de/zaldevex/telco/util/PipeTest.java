package de.zaldevex.telco.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PipeTest {

    @Test(timeout = 10000)
    public void chainReadsHeadThenPipeUntilWriterCloses() throws Exception {
        final byte[] data = new byte[5000]; // more than the pipe's 1024-byte buffer
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        PipedInputStream pipeIn = new PipedInputStream();
        final PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
        ChainedInputStream chain = new ChainedInputStream(new ByteArrayInputStream(new byte[] {1, 2}), pipeIn);
        Thread writer = new Thread() {
            public void run() {
                try {
                    pipeOut.write(data, 0, data.length);
                    pipeOut.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        writer.start();

        assertEquals(1, chain.read());
        assertEquals(2, chain.read());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[700];
        int n;
        while ((n = chain.read(buf, 0, buf.length)) != -1) {
            got.write(buf, 0, n);
        }
        assertArrayEquals(data, got.toByteArray());
        // -1 from available() is how MixedAudioInputStream learns that the stream has ended.
        assertEquals(-1, chain.available());
    }

    @Test(timeout = 10000)
    public void toneFromByteArrayPlaysOnceThenEndsTheMixer() throws Exception {
        // As CommonAudioFactory.playTone feeds a signal tone to the player.
        byte[] pcm = new byte[3200];
        pcm[10] = 5;
        ChainedInputStream chain = new ChainedInputStream();
        chain.appendInputStream(new PipedInputStream(new PipedOutputStream(pcm), pcm.length));
        MixedAudioInputStream mixer = new MixedAudioInputStream(chain);

        byte[] buf = new byte[pcm.length];
        assertEquals(pcm.length, mixer.read(buf, 0, buf.length));
        assertArrayEquals(pcm, buf);
        assertEquals(-1, mixer.read(buf, 0, buf.length));
    }
}
