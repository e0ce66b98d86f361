/*
 * Decodes Speex packets into 16-bit little-endian PCM and writes it to the output stream given at
 * construction. start() must run first, because it creates the native decoder handle that
 * processData() passes to every native call. processData() can then be called once per received
 * packet. stop() deletes that handle and closes the stream. Each packet may contain several
 * frames, and each frame becomes 320 bytes of output.
 */
package com.elvirix.awesome.android.audio;

import android.util.Log;

import de.zaldevex.telco.voip.api.audio.Decoder;

import java.io.IOException;
import java.io.OutputStream;

public class AndroidSpeexDecoder implements Decoder {

    private final String TAG = getClass().getSimpleName();
    private final boolean DEBUG = false;

    public static final int BYTES_PER_SAMPLE = 2;
    public static final int SAMPLES_PER_FRAME = 160;
    public static final int SPEEX_FRAME_SIZE = BYTES_PER_SAMPLE * SAMPLES_PER_FRAME;
    public static final int AUDIO_PACKET_SIZE = 1600;

    private OutputStream out;
    private long nativeDecoder;
    private long totalTime;
    private NativeSpeexLibrary nsl;

    private int frameCount;

    private long totalTime2;

    public AndroidSpeexDecoder(OutputStream out) {
        try {
            this.nsl = new NativeSpeexLibrary();
        } catch (Exception e) {
        }

        this.out = out;
    }

    @Override
    public void processData(byte[] data, int length) {
        byte[] cutdata;

        if (data == null || data.length == 0 || length == 0)
            return;

        // Only the first length bytes go to the native decoder. A length larger than data.length
        // makes System.arraycopy throw.
        cutdata = new byte[length];
        System.arraycopy(data, 0, cutdata, 0, length);

        short[] decoded = new short[SAMPLES_PER_FRAME];
        byte[] decodedData = new byte[SPEEX_FRAME_SIZE];

        // Hand the encoded packet to the native decoder
        nsl.decoderStartBlock(nativeDecoder, cutdata);

        // The loop ends only when decoderReadFrame returns a negative value. Each non-negative
        // result produces one full 160-sample frame of output.
        for (; ; ) {
            int res = nsl.decoderReadFrame(nativeDecoder, decoded);
            if (res < 0) {
                return;
            }
            frameCount++;

            // Write samples back as little-endian bytes
            for (int i = 0; i < SAMPLES_PER_FRAME; i++) {
                // Low byte first, so the sample 0x1234 is written as 0x34 then 0x12.
                decodedData[i * 2] = (byte) (decoded[i] >> 0);
                decodedData[i * 2 + 1] = (byte) (decoded[i] >> 8);
            }
            if (out != null) {
                try {
                    out.write(decodedData);
                } catch (IOException e) {
                    // After a write error the stream is closed and set to null. Decoding goes on,
                    // but later frames are dropped.
                    try {
                        out.close();
                    } catch (IOException e2) {
                    }
                    out = null;
                }
            }
        }
    }

    @Override
    public void start() {
        try {
            // An Error here, such as UnsatisfiedLinkError, loads the native library and retries
            // once. A second failure propagates to the caller.
            nativeDecoder = nsl.decoderNew();
        } catch (Error e) {
            Log.e(TAG, "Exception trying to load speex library " + e);
            System.loadLibrary("newspeex");
            nativeDecoder = nsl.decoderNew();
        }

        frameCount = 0;
        totalTime = 0;
    }

    @Override
    public void stop() {
        nsl.decoderDelete(nativeDecoder);
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
            out = null;
        }

    }
}
