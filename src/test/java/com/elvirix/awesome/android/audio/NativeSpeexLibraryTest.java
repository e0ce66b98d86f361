package com.elvirix.awesome.android.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import de.zaldevex.telco.voip.api.audio.J2SESpeexEncoder;

import org.junit.Test;

/** The native Speex calls in the order AndroidSpeexEncoder and AndroidSpeexDecoder make them. */
public class NativeSpeexLibraryTest {

    static {
        System.loadLibrary("newspeex");
    }

    /**
     * 1 s of a voiced-like 8 kHz signal: harmonics 3 to 8 of 140 Hz (libspeex high-passes what it
     * encodes and decodes, which shifts the phase of lower tones).
     */
    private static short[] voice() {
        short[] s = new short[8000];
        for (int i = 0; i < s.length; i++) {
            double v = 0;
            for (int h = 3; h <= 8; h++) {
                v += Math.sin(2 * Math.PI * 140 * h * i / 8000.0) / h;
            }
            s[i] = (short) (6000 * v);
        }
        return s;
    }

    /** Decodes each packet as AndroidSpeexDecoder.processData does; returns the frames of all. */
    private static short[] decode(NativeSpeexLibrary nsl, byte[][] packets, int framesPerPacket) {
        long decoder = nsl.decoderNew();
        short[] out = new short[packets.length * framesPerPacket * 160];
        short[] decoded = new short[160];
        for (int p = 0; p < packets.length; p++) {
            assertTrue(nsl.decoderStartBlock(decoder, packets[p]));
            int frames = 0;
            while (nsl.decoderReadFrame(decoder, decoded) >= 0) {
                assertTrue("frames in packet " + p, frames < framesPerPacket);
                System.arraycopy(decoded, 0, out, (p * framesPerPacket + frames++) * 160, 160);
            }
            assertEquals("frames in packet " + p, framesPerPacket, frames);
        }
        nsl.decoderDelete(decoder);
        return out;
    }

    /** Best normalised correlation over the codec's delay. */
    private static double correlation(short[] a, short[] b) {
        double best = 0;
        for (int lag = 0; lag <= 160; lag++) {
            double ab = 0, aa = 0, bb = 0;
            for (int i = 0; i + lag < b.length; i++) {
                ab += a[i] * (double) b[i + lag];
                aa += a[i] * (double) a[i];
                bb += b[i + lag] * (double) b[i + lag];
            }
            best = Math.max(best, ab / Math.sqrt(aa * bb));
        }
        return best;
    }

    @Test
    public void packetsOfFiveFramesDecodeToTheSameFramesAndShape() throws Exception {
        NativeSpeexLibrary nsl = new NativeSpeexLibrary();
        short[] in = voice();
        // the encoder's default quality (medium) and complexity
        long encoder = nsl.encoderNew(4, 10);
        byte[][] packets = new byte[in.length / 800][];
        short[] frame = new short[160];
        for (int p = 0; p < packets.length; p++) {
            nsl.encoderStartBlock(encoder);
            for (int f = 0; f < 5; f++) {
                System.arraycopy(in, (p * 5 + f) * 160, frame, 0, 160);
                nsl.encoderEncodeFrame(encoder, frame);
            }
            packets[p] = new byte[nsl.encoderPackBytes(encoder)];
            nsl.encoderGetBytes(encoder, packets[p]);
        }
        nsl.encoderDelete(encoder);

        short[] out = decode(nsl, packets, 5);
        assertTrue("correlation", correlation(in, out) > 0.9);
    }

    @Test
    public void packetsOfTheJavaEncoderDecodeToTheirFrames() throws Exception {
        short[] in = voice();
        byte[] raw = new byte[in.length * 2];
        for (int i = 0; i < in.length; i++) {
            raw[2 * i] = (byte) in[i];
            raw[2 * i + 1] = (byte) (in[i] >> 8);
        }
        // At quality 2 every packet of five frames ends in 5 zero bits that pad its last byte.
        J2SESpeexEncoder encoder = new J2SESpeexEncoder(new ByteArrayInputStream(raw), 2, 10);
        byte[][] packets = new byte[in.length / 800][];
        for (int p = 0; p < packets.length; p++) {
            packets[p] = encoder.getNextPacket();
        }
        decode(new NativeSpeexLibrary(), packets, 5);
    }
}
