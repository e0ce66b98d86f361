package de.zaldevex.telco.voip.api.audio;

import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

public interface EncodingRecorder {
    PTTCodec getCodec();

    /**
     * This method returns the next chunk of encoded data.
     * A null value will be interpreted as end of stream.
     *
     * @return encoded data
     */
    byte[] getNextPacket();

    void startRecorder() throws IOException;

    void stopRecorder();

    /**
     * Releases resources after recording; called once the recorder is no longer used.
     */
    void deconstructRecorder();
}
