/*
 * Reads 16-bit PCM from an input stream and turns it into Speex packets, each covering up to 1600
 * bytes of input. getNextPacket keeps reading until a full packet is read or the stream ends, then
 * encodes only whole 320-byte frames and returns the encoded bytes. Once the input has ended, a
 * read has failed or stopEncoder was called, the method closes the stream and returns null.
 */
package de.zaldevex.telco.voip.api.audio;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.brivarel.speex.SpeexEncoder;

/**
 * Speex encoder implementation using Jspeex.
 */
public class J2SESpeexEncoder implements Encoder {

    /**
     * One frame is SAMPLES_PER_FRAME times BYTES_PER_SAMPLE, which is 160 × 2 = 320 bytes.
     */
    public static final int SPEEX_FRAME_SIZE = 320;
    public static final int BYTES_PER_SAMPLE = 2;
    public static final int SAMPLES_PER_FRAME = 160;
    /**
     * 2 bytes × 160 samples × 5 frames gives 1600 bytes per packet read.
     */
    public static final int AUDIO_PACKET_SIZE = BYTES_PER_SAMPLE * SAMPLES_PER_FRAME * 5;		// 100ms of audio

    private static final Log log = LogFactory.getLog(J2SESpeexEncoder.class);

    private InputStream input;
    private byte buffer[] = new byte[AUDIO_PACKET_SIZE];	// 1600 bytes = 100ms @ 16bit/8khz
    private SpeexEncoder speexEncoder = new SpeexEncoder();
    private int mode = 4;
    private boolean stopped = false;
    private boolean endOfInput = false;
    private int frameCount = 0;
    private long processingTimeMillis = 0;
    private boolean DEBUG = false;

    /**
     * These values are shared by all instances. The three-argument constructor overwrites them, so
     * the one-argument constructor uses whatever the last construction set, starting from 4 and 6.
     */
    private static int speexQuality = 4;
    private static int speexComplexity = 6;

    public J2SESpeexEncoder(InputStream input) {
        this(input, speexQuality, speexComplexity);
    }

    public J2SESpeexEncoder(InputStream input, int quality, int complexity) {
        super();
        this.input = input;
        speexQuality = quality;
        speexComplexity = complexity;
        // The sampling rate is read from CommonAudioFactory only here, so changing it later does
        // not affect this encoder.
        speexEncoder.init(mode, quality, CommonAudioFactory.getSamplingRate(), 1);
        // to increase performance, adjust the complexity of the encoding
        // options: 1..10
        speexEncoder.getEncoder().setComplexity(speexComplexity);
    }

    public void stopEncoder() {
        // The flag is only checked at the start of the next getNextPacket call, so a packet that
        // is already being read is still returned.
        stopped = true;
    }

    public void setInputStream(InputStream in) {
        input = in;
    }

    public byte[] getNextPacket() {

        // After the end has been reached, every further call closes the stream again and returns
        // null.
        if (endOfInput || stopped) {
            return finishEncoding();
        }

        int frames = 0;
        // only read data that equals a multiple of speex frames and pass it
        // to speex-encoder
        buffer = new byte[AUDIO_PACKET_SIZE];
        int offset = 0;
        try {
            // Keeps reading until the buffer is full, because a single read may return fewer bytes
            // than requested.
            while (offset < buffer.length) {
                int read = input.read(buffer, offset, buffer.length - offset);
                if (read < 0) {
                    endOfInput = true;
                    break;
                }
                offset += read;
            }
            // Trailing bytes short of a whole frame are dropped; for example, reading 1000 bytes
            // before the end of the stream gives 3 frames, and the last 40 bytes are not encoded.
            frames = offset / SPEEX_FRAME_SIZE;
        } catch (IOException e) {
            // If read throws, frames stays 0, so this same call finishes encoding and returns
            // null.
            endOfInput = true;
        }

        if (frames > 0) {
            // the actual number of frames to process, corresponding to the
            // amount of data read
            frameCount += frames;
            long startTime = System.currentTimeMillis();
            for (int i = 0; i < frames; i++) {
                // A frame that fails is logged and skipped, and the remaining frames are still
                // encoded.
                try {
                    // do the real work in jspeex
                    speexEncoder.processData(buffer, SPEEX_FRAME_SIZE * i,
                            SPEEX_FRAME_SIZE);
                } catch (RuntimeException e) {
                    log.error("speex encoder", e);
                }
            }
            // Collects the output of all frames encoded in this call into one packet.
            byte b[] = new byte[speexEncoder.getProcessedDataByteSize()];
            speexEncoder.getProcessedData(b, 0);
            processingTimeMillis += (System.currentTimeMillis() - startTime);
            return b;
        } else {
            return finishEncoding();
        }
    }

    /**
     * Closes the input and returns null, which callers of getNextPacket treat as end of stream.
     * When DEBUG is set, it first logs the average time per frame times 5 as a CPU percentage.
     */
    private byte[] finishEncoding() {
        if (DEBUG) {
            String mystring = "Encoder(m=" + mode + ", q=" + speexQuality
                    + ", c=" + speexComplexity + ")";
            if (frameCount > 0) {
                log.debug(mystring + ": " + ((processingTimeMillis * 5) / frameCount)
                        + "% CPU (" + frameCount + " frames)");
            } else {
                log.debug(mystring + ": 0 frames");
            }
        }
        try {
            input.close();
        } catch (IOException e) {
            log.error("IOException when trying to close audio inputstream");
        }
        return null;
    }
}
