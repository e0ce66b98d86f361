/*
 * Defines a player that is fed encoded packets through processData, decodes them internally and
 * plays the result.
 */
package de.zaldevex.telco.voip.api.audio;

/**
 * Player with an internal decoder
 */
public interface DecodingPlayer {
    void startPlayer();

    void waitPlayerCompleted() throws InterruptedException;

    void cancelPlayer();

    void processData(byte[] encodedData, int length);

    void stopDecoder();
}
