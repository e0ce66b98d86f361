package de.zaldevex.telco.voip.api.audio;

/**
 * Audio decoder, controlled by a {@link DecodingPlayer}.
 */
public interface Decoder {
    /**
     * Decodes the first length bytes of encodedData; start() must run first.
     */
    void processData(byte[] encodedData, int length);

    void start();

    void stop();
}
