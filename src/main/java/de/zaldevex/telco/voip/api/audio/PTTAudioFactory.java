package de.zaldevex.telco.voip.api.audio;

import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

/**
 * Interface for providing standardized audio recording, playing and exporting.
 * Implementations of this interface are platform-specific.
 */
public interface PTTAudioFactory {

    int getCapabilities();

    /**
     * With sync set, returns only after the tone has finished playing.
     */
    void playTone(byte[] pcmSignal, boolean sync);

    DecodingPlayer createPlayer(PTTCodec codec, String message,
                                byte[] startSignal, byte[] stopSignal) throws IOException;

    EncodingRecorder createRecorder() throws IOException;

    void setMuted(boolean muted);
}
