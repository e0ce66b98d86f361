package de.zaldevex.telco.voip.api.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.brivarel.speex.SpeexDecoder;
import org.brivarel.speex.StreamCorruptedException;
import org.junit.Test;

public class SpeexCodecTest {

    /** 2 s of a voiced-like 8 kHz signal: harmonics of 140 Hz under a slow envelope. */
    private static short[] voice() {
        short[] s = new short[16000];
        for (int i = 0; i < s.length; i++) {
            double t = i / 8000.0, v = 0;
            for (int h = 1; h <= 8; h++) {
                v += Math.sin(2 * Math.PI * 140 * h * t) / h;
            }
            s[i] = (short) (6000 * v * (0.6 + 0.4 * Math.sin(2 * Math.PI * 3 * t)));
        }
        return s;
    }

    private static short[] roundTrip(short[] pcm, int quality) {
        byte[] raw = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            raw[2 * i] = (byte) pcm[i];
            raw[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        J2SESpeexEncoder encoder = new J2SESpeexEncoder(new ByteArrayInputStream(raw), quality, 10);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        J2SESpeexDecoder decoder = new J2SESpeexDecoder(out);
        decoder.start();
        byte[] packet;
        while ((packet = encoder.getNextPacket()) != null) {
            decoder.processData(packet, packet.length);
        }
        decoder.stop();
        byte[] b = out.toByteArray();
        short[] result = new short[b.length / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (short) ((b[2 * i] & 0xFF) | (b[2 * i + 1] << 8));
        }
        return result;
    }

    /** Best normalised correlation over the codec's delay (JSpeex delays by 80 samples). */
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
    public void encodedSpeechDecodesToSameLengthAndShape() {
        short[] in = voice();
        // 8 is the default quality; at 2 every packet of five frames ends in 5 zero padding bits,
        // which must not decode as a sixth frame.
        for (int quality : new int[] {8, 2}) {
            short[] out = roundTrip(in, quality);
            assertEquals("samples at quality " + quality, in.length, out.length);
            assertTrue("correlation at quality " + quality, correlation(in, out) > 0.9);
        }
    }

    @Test
    public void invalidModeIsReportedAsCorrupt() {
        SpeexDecoder decoder = new SpeexDecoder();
        decoder.init(4, 16000, 1, true);
        // First header: narrowband bit 0, mode 9, which does not exist.
        decoder.pushData(new byte[] {0x48, 0, 0, 0}, 0, 4);
        assertThrows(StreamCorruptedException.class, () -> decoder.processData(false));
        assertEquals(0, decoder.getProcessedDataByteSize());
    }
}
