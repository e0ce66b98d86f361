package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;

/**
 * Player that drops all incoming audio. waitPlayerCompleted returns at once, so callers never
 * block on playback.
 */
class NullDecodingPlayer implements DecodingPlayer {

    final ClientAudioFactory factory;

    NullDecodingPlayer(ClientAudioFactory factory) {
        this.factory = factory;
    }

    @Override
    public void cancelPlayer() {
    }

    @Override
    public void processData(byte[] data, int frames) {
    }

    @Override
    public void startPlayer() {
    }

    @Override
    public void stopDecoder() {
    }

    @Override
    public void waitPlayerCompleted() throws InterruptedException {
    }
}
