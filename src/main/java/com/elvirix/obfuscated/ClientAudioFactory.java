package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

/**
 * Per-runner audio factory. Players discard incoming audio, and recorders are SpeexRecorder
 * objects built on this factory, which can reach the runner's audio stream. Tones and muting are
 * ignored.
 */
class ClientAudioFactory implements PTTAudioFactory {

    final ClientRunner runner;

    ClientAudioFactory(ClientRunner runner) {
        this.runner = runner;
    }

    @Override
    public DecodingPlayer createPlayer(PTTCodec param, String from, byte[] header, byte[] initData) throws IOException {
        return new NullDecodingPlayer(this);
    }

    @Override
    public EncodingRecorder createRecorder() throws IOException {
        return new SpeexRecorder(this);
    }

    @Override
    public int getCapabilities() {
        return 3;
    }

    @Override
    public void playTone(byte[] param, boolean async) {
        
    }

    @Override
    public void setMuted(boolean mute) {
        
    }
}
