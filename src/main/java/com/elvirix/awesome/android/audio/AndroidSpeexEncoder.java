/*
 * Reads raw 16-bit little-endian PCM from an input stream and turns each block of up to 1600 bytes
 * into one Speex packet through the native encoder. The constructor creates the native handle.
 * getNextPacket() encodes while holding the object's monitor, and stopEncoder() deletes the handle
 * under the same monitor, so a deletion can only happen between packets. stopEncoder() first waits
 * briefly on encoderLock, which getNextPacket() notifies after each packet, so a packet in
 * progress can finish. After end of input, a read error or a stop, getNextPacket() closes the
 * input and returns null.
 */
package com.elvirix.awesome.android.audio;

import android.util.Log;

import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.audio.Encoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads raw PCM from pcmIn and returns one Speex-encoded packet per getNextPacket() call. The
 * native handle is 0 when there is no encoder. stopEncoder() sets it to 0, between packets.
 */
public class AndroidSpeexEncoder implements Encoder {

    /**
     * The Constant TAG.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * The Constant BYTES_PER_SAMPLE.
     */
    public static final int BYTES_PER_SAMPLE = 2;

    /**
     * The Constant SAMPLES_PER_FRAME.
     */
    public static final int SAMPLES_PER_FRAME = 160;

    /**
     * The Constant SPEEX_FRAME_SIZE.
     */
    public static final int SPEEX_FRAME_SIZE = BYTES_PER_SAMPLE * SAMPLES_PER_FRAME;

    /**
     * The Constant AUDIO_PACKET_SIZE.
     */
    public static final int AUDIO_PACKET_SIZE = 1600;

    /**
     * The debug flag.
     */
    private boolean DEBUG = false;

    /**
     * The pcm in.
     */
    private InputStream pcmIn = null;

    /**
     * The speex quality.
     */
    private int speexQuality;

    /**
     * The speex complexity.
     */
    private int speexComplexity;

    /**
     * The buffer.
     */
    private byte[] buffer;

    /**
     * The stopped.
     */
    private boolean stopped;

    /**
     * The last.
     */
    private boolean last;

    /**
     * The encoder.
     */
    private long encoder;

    /**
     * The native speex library.
     */
    private NativeSpeexLibrary nativeSpeexLibrary;

    /**
     * Speex quality low.
     */
    public static int SPEEX_QUALITY_LOW = 2;

    /**
     * Speex quality medium.
     */
    public static int SPEEX_QUALITY_MEDIUM = 4;

    /**
     * Speex quality high.
     */
    public static int SPEEX_QUALITY_HIGH = 6;

    /**
     * Speex complexity.
     */
    public static int SPEEX_COMPLEXITY = 10;

    /**
     * The encoderLock.
     */
    private final Object encoderLock = new Object();

    /**
     * Instantiates a new android speex encoder.
     *
     * @param pcmIn             the pcm in
     * @param speexQuality      the speex quality
     * @param speexComplexity   the speex complexity
     */
    public AndroidSpeexEncoder(InputStream pcmIn, int speexQuality, int speexComplexity) throws Exception {
        this.buffer = new byte[AUDIO_PACKET_SIZE];
        this.stopped = false;
        this.last = false;
        this.encoder = 0;
        this.nativeSpeexLibrary = null;

        // The NativeSpeexLibrary constructor declares Exception, which is passed on to whoever
        // builds this encoder.
        this.nativeSpeexLibrary = new NativeSpeexLibrary();
        Log.i(TAG, "Android native Speex encoder started.");

        this.pcmIn = pcmIn;
        this.speexQuality = speexQuality;
        this.speexComplexity = speexComplexity;

        // The speexQuality field keeps the value passed in. Only the native encoder gets the
        // possibly lowered quality.
        int quality = speexQuality;

        try {
            // When the client property is true, quality drops to SPEEX_QUALITY_LOW (2). Any
            // exception from the lookup is ignored and the given quality is kept.
            if (PTTService.getInstance().getClient().getBoolProperty("ptt.sound.low_quality", false))
                quality = SPEEX_QUALITY_LOW;
        } catch (Exception e) {
        }

        try {
            // On an Error the native library is loaded and creation is retried once. A failing
            // retry propagates out of the constructor.
            encoder = nativeSpeexLibrary.encoderNew(quality, speexComplexity);
        } catch (Error e) {
            Log.e(TAG, "Exception trying to load speex library " + e);
            System.loadLibrary("newspeex");
            encoder = nativeSpeexLibrary.encoderNew(quality, speexComplexity);
        }
    }

    /**
     * Instantiates a new android speex encoder.
     *
     * @param pcmIn the pcm in
     */
    public AndroidSpeexEncoder(InputStream pcmIn) throws Exception {
        this(pcmIn, SPEEX_QUALITY_MEDIUM, SPEEX_COMPLEXITY);
    }

    /**
     * Stop.
     */
    public void stopEncoder() {
        Log.i(TAG, "Android native Speex encoder stop called.");
        // Setting stopped first makes every later getNextPacket() call close the input and return
        // null.
        stopped = true;
        synchronized (encoderLock) {
            try {
                // Waits at most 120 ms, ending early when getNextPacket() signals that a packet is
                // finished. Either way, deletion follows.
                encoderLock.wait(120);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Waiting for this monitor keeps the handle from being freed while getNextPacket() is
        // inside its encoding block.
        synchronized (this) {
            if (encoder != 0) {
                nativeSpeexLibrary.encoderDelete(encoder);
                encoder = 0;
                Log.i(TAG, "Android native Speex encoder stopped.");
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see de.zaldevex.telco.voip.api.audio.Encoder#setInputStream(java.io.InputStream)
     */
    @Override
    public void setInputStream(InputStream in) {
        this.pcmIn = in;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.zaldevex.telco.voip.api.audio.Encoder#getNextPacket()
     */
    @Override
    public byte[] getNextPacket() {
        int count, readCount;

        // Once end of input or a stop has been seen, each further call closes pcmIn again and
        // returns null.
        if (last || stopped) {
            try {
                pcmIn.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException when trying to close audio inputstream");
            }
            return null;
        }
        // Reads are repeated until 1600 bytes have arrived, the stream ends or a read throws. Any
        // of the last two sets last, but the bytes already read are still encoded.
        buffer = new byte[AUDIO_PACKET_SIZE];
        count = 0;

        do {
            try {

                readCount = pcmIn.read(buffer, count, buffer.length - count);

                if (readCount < 0) {
                    last = true;
                    break;
                }
                count += readCount;

            } catch (IOException e) {

                Log.d(TAG, "InputStream closed");
                last = true;
                break;
            } catch (Exception e) {

                Log.e(TAG, "InputStream closed", e);
                last = true;
                break;

            }

        } while (count < buffer.length);

        // Only whole 320-byte frames are encoded. For example, 1000 bytes give 3 frames, and the
        // remaining 40 bytes are dropped.
        int numFrames = count / SPEEX_FRAME_SIZE;
        if (numFrames > 0) {
            short[] decoded;

            decoded = new short[SAMPLES_PER_FRAME];

            Log.i(TAG, "Android native Speex encode next packet.");

            ByteBuffer bBuffer = null;

            // stopEncoder() deletes the native encoder only between packets.
            int packBytes;
            byte[] bytes2;
            synchronized (this) {
                // A zero handle means the constructor never stored one or stopEncoder() has
                // already deleted it.
                if (encoder == 0) {
                    Log.e(TAG, "encoder is null");
                    return null;
                }
                // The packet is built from a fresh block: every frame is encoded into it, then its
                // size is queried and its bytes copied out.
                nativeSpeexLibrary.encoderStartBlock(encoder);

                for (int i = 0; i < numFrames; i++) {
                    byte[] cutdata = new byte[SPEEX_FRAME_SIZE];
                    System.arraycopy(buffer, i * SPEEX_FRAME_SIZE, cutdata, 0, SPEEX_FRAME_SIZE);
                    // A wrapping buffer is read as little-endian, so each pair of bytes becomes
                    // one sample, low byte first.
                    bBuffer = ByteBuffer.wrap(cutdata);
                    bBuffer.order(ByteOrder.LITTLE_ENDIAN);

                    for (int j = 0; j < SAMPLES_PER_FRAME; j++) {
                        try {
                            decoded[j] = bBuffer.getShort();
                        } catch (BufferUnderflowException e) {
                            Log.e(TAG, "Error while casting byte-Array to short-Array");
                            return null;
                        }
                    }

                    // Once stopEncoder() has cleared the handle, this call returns null.
                    if (encoder == 0) {
                        Log.e(TAG, "encoder is null");
                        return null;
                    }
                    nativeSpeexLibrary.encoderEncodeFrame(encoder, decoded);
                }
                if (encoder == 0) {
                    Log.e(TAG, "encoder is null");
                    return null;
                }

                // encoderPackBytes gives the size of the finished packet, which sets the length of
                // the returned array.
                packBytes = nativeSpeexLibrary.encoderPackBytes(encoder);
                bytes2 = new byte[packBytes];

                if (encoder == 0) {
                    Log.e(TAG, "encoder is null");
                    return null;
                }
                nativeSpeexLibrary.encoderGetBytes(encoder, bytes2);
            }

            if (DEBUG) {
                String test = "";
                for (int i = 0; i < packBytes; i++)
                    test += (int) bytes2[i];
                Log.d(TAG, "encoded " + numFrames + " frames: " + packBytes + " - " + test);
            }

            // notify the encoderLock that a new package will be returned
            synchronized (encoderLock) {
                // Releases a stopEncoder() call that is waiting, so it can go on to delete the
                // encoder.
                encoderLock.notify();
            }
            return bytes2;

        }

        // Reached when fewer than 320 bytes arrived. The input is closed and null marks the end of
        // the packets.
        try {
            pcmIn.close();
        } catch (IOException e) {
            Log.e(TAG, "IOException when trying to close audio inputstream");
        }
        return null;
    }

}
