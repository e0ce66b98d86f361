/*
 * Records audio with a platform recorder and hands out Speex packets. The recorder writes PCM into
 * a pipe, and an AndroidSpeexEncoder reads the other end. An encoder is built only when the
 * factory returns a recorder that reports no failure. Otherwise getNextPacket() returns null every
 * time, while recorder calls still go to the recorder. stopRecorder() stops the recorder before
 * the encoder.
 */
package com.elvirix.awesome.android.audio;

import android.util.Log;

import de.zaldevex.telco.util.PipedInputStream;
import de.zaldevex.telco.util.PipedOutputStream;
import de.zaldevex.telco.voip.api.audio.AudioRecorder;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;
import de.zaldevex.telco.voip.api.audio.Encoder;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

public class AndroidSpeexRecorder implements EncodingRecorder {

    private final String TAG = getClass().getSimpleName();

    Encoder encoder;

    AudioRecorder recorder;

    public AndroidSpeexRecorder(CommonAudioFactory factory) throws IOException {
        PipedInputStream in = new PipedInputStream();
        // The encoder reads from the same pipe that the recorder writes into.
        PipedOutputStream out = new PipedOutputStream(in);

        this.recorder = factory
                .getPlatformAudioRecorder(out);

        // The cast requires the factory to return an AndroidAudioRecorder. Any other non-null type
        // throws ClassCastException.
        if (this.recorder != null
                && !((AndroidAudioRecorder) this.recorder).failed()) {
            // In case of a problem with the initialisation of the encoder, error messages are written in the logfile; recordings are made without being transmitted to the telco network.
            try {
                this.encoder = new AndroidSpeexEncoder(in,
                        factory.getSpeexQuality(),
                        factory.getSpeexComplexity());
            } catch (Exception e) {
                Log.e(TAG, "Error during initialisation of AndroidSpeexRecorder.");
            }

        }
    }

    /**
     * The caller supplies the pipe ends and must have connected them, since the recorder writes to
     * out and the encoder reads from in.
     */
    public AndroidSpeexRecorder(CommonAudioFactory factory, PipedInputStream in, PipedOutputStream out) throws IOException {
        this.recorder = factory
                .getPlatformAudioRecorder(out);

        if (this.recorder != null
                && !((AndroidAudioRecorder) this.recorder).failed()) {
            try {
                this.encoder = new AndroidSpeexEncoder(in,
                        factory.getSpeexQuality(),
                        factory.getSpeexComplexity());
            } catch (Exception e) {
                Log.e(TAG, "Error during initialisation of AndroidSpeexRecorder.", e);
            }

        }
    }

    /*
     * (non-Javadoc)
     *
     * @see de.zaldevex.telco.voip.api.audio.EncodingRecorder#getCodec()
     */
    @Override
    public PTTCodec getCodec() {
        // Only the sampling rate is sent as a codec parameter, for example "sampling.rate=8000"
        // when getSamplingRate() returns 8000.
        PTTCodec result = new PTTCodec(0);
        result.codecParams = "sampling.rate="
                + CommonAudioFactory.getSamplingRate();
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.zaldevex.telco.voip.api.audio.EncodingRecorder#getNextPacket()
     */
    @Override
    public byte[] getNextPacket() {
        // A null encoder means creation was skipped or failed. Callers then see the same null as
        // at end of input.
        if (encoder == null)
            return null;
        return encoder.getNextPacket();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.zaldevex.telco.voip.api.audio.AudioRecorder#startRecorder()
     */
    @Override
    public void startRecorder() throws IOException {
        if (recorder != null)
            recorder.startRecorder();

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.zaldevex.telco.voip.api.audio.AudioRecorder#stopRecorder()
     */
    @Override
    public void stopRecorder() {
        if (this.recorder != null)
            recorder.stopRecorder();
        // The cast holds because this class only ever assigns AndroidSpeexEncoder instances.
        // stopEncoder() can block for up to 120 ms.
        if (encoder != null)
            ((AndroidSpeexEncoder) encoder).stopEncoder();

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.zaldevex.telco.voip.api.audio.AudioRecorder#deconstructRecorder()
     */
    @Override
    public void deconstructRecorder() {
        if (recorder != null)
            recorder.deconstructRecorder();
    }

}
