/*
 * Links the platform recorder and a Speex encoder through a pipe. The recorder writes PCM into the
 * writing end, and getNextPacket encodes from the reading end. startRecorder and stopRecorder
 * control only the recorder.
 */
package de.zaldevex.telco.voip.api.audio;

import de.zaldevex.telco.util.PipedInputStream;
import de.zaldevex.telco.util.PipedOutputStream;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

/**
 * Convenience class for recording.
 * Use in conjunction with {@link J2SESpeexEncoder}
 */
public class SpeexRecorder implements EncodingRecorder {
    Encoder encoder;
    AudioRecorder audioRecorder;

    public SpeexRecorder(CommonAudioFactory af) throws IOException {
        super();

        PipedInputStream pipeIn = new PipedInputStream();
        PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);

        // Quality and complexity come from the factory, with defaults of 8 and 10, and they also
        // overwrite the encoder's shared defaults.
        encoder = new J2SESpeexEncoder(pipeIn, af.getSpeexQuality(),
                af.getSpeexComplexity());
        audioRecorder = af.getPlatformAudioRecorder(pipeOut);
    }

    public PTTCodec getCodec() {
        // Codec number 0 is the only one that createPlayer and createExporter accept; with default
        // settings the params read sampling.rate=8000.
        PTTCodec codec = new PTTCodec(0);

        codec.codecParams = "sampling.rate="+ CommonAudioFactory.getSamplingRate();

        return codec;
    }

    public byte[] getNextPacket() {
        return encoder.getNextPacket();
    }

    public void startRecorder() throws IOException {
        audioRecorder.startRecorder();
    }

    public void stopRecorder() {
        audioRecorder.stopRecorder();
    }

    public void deconstructRecorder() {
        // We don't have to do anything here.
    }
}
