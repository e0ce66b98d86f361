/*
 * Builds 44-byte headers for PCM WAV data. getPcmRiffHeader writes the fixed prefix, then the
 * channel count, sample rate, byte rate, block align, bits per sample, data tag and data size,
 * each in little-endian order.
 */
package de.zaldevex.telco.voip.api.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PCMRiffHeader {

    public final static int HEADER_SIZE = 44;

    // complete header: 1 channel, 8000 Hz, 16 bit
    static byte[] templateHeader = {0x52, 0x49, 0x46, 0x46, (byte) 0x60, // "RIFF"
            (byte) 0x61, 0x00, 0x00, 0x57, 0x41, 0x56, 0x45, 0x66, 0x6d, // "WAVEfm"
            0x74, 0x20, 0x10, 0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00,
            0x40, 0x1f, 0x00, 0x00, (byte) 0x80, 0x3e, 0x00, 0x00, 0x02, 0x00, // rate 0x1f40 = 8000, block align 2
            0x10, 0x00, 0x64,
            0x61, 0x74, 0x61, 0x3C, 0x61, 0x00, 0x00};

    static byte[] riffHeaderPrefix = {0x52, 0x49, 0x46, 0x46, (byte) 0x60, // "RIFF"
            (byte) 0x61, 0x00, 0x00, 0x57, 0x41, 0x56, 0x45, 0x66, 0x6d, // "WAVEfm"
            0x74, 0x20, 0x10, 0x00, 0x00, 0x00, 0x01, 0x00};

    static byte[] dataChunkTag = {0x64, 0x61, 0x74, 0x61};

    /**
     * blockAlign is the number of bytes per sample frame, and the byte rate is sampleRate times
     * blockAlign; for example, 1 channel at 8000 Hz with 16 bits gives blockAlign 2 and 16000
     * bytes per second.
     */
    public static byte[] getPcmRiffHeader(int channels, int sampleRate, int bitsPerSample, int subchunkSize2) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int blockAlign = channels * bitsPerSample / 8;
        int avgIntesity = sampleRate * blockAlign;
        try {
            // The 22 prefix bytes plus the 22 bytes written below make up HEADER_SIZE of 44. The
            // prefix is written unchanged, so only the fields after it depend on the arguments.
            bos.write(riffHeaderPrefix);

            // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so shifting by 0, 8, 16
            // and 24 writes the value least significant byte first. The channel count takes one
            // byte followed by a zero high byte.
            bos.write(channels >> 0);				// 2 bytes channels
            bos.write(0);

            bos.write(sampleRate >> 0); 			// 4 bytes sample rate
            bos.write(sampleRate >> 8);
            bos.write(sampleRate >> 16);
            bos.write(sampleRate >> 24);

            bos.write(avgIntesity >> 0);			// 4 bytes byte rate
            bos.write(avgIntesity >> 8);
            bos.write(avgIntesity >> 16);
            bos.write(avgIntesity >> 24);


            bos.write(blockAlign >> 0);
            bos.write(blockAlign >> 8);

            bos.write(bitsPerSample >> 0);
            bos.write(bitsPerSample >> 8);

            bos.write(dataChunkTag);

            bos.write(subchunkSize2 >> 0);
            bos.write(subchunkSize2 >> 8);
            bos.write(subchunkSize2 >> 16);
            bos.write(subchunkSize2 >> 24);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }
}
