package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

/**
 * Audio factory that creates no player and no recorder. Tones and muting are ignored, and it
 * reports the same capability value 3 as ClientAudioFactory.
 */
final public class NullAudioFactory implements PTTAudioFactory {

    public NullAudioFactory() {
    }

    @Override
    public DecodingPlayer createPlayer(PTTCodec ptc, String string, byte[] bytes, byte[] bytes2) throws IOException {
        return null;
    }

    @Override
    public EncodingRecorder createRecorder() throws IOException {
        return null;
    }

    @Override
    public int getCapabilities() {
        return 3;
    }

    @Override
    public void playTone(byte[] bytes, boolean bln) {
        
    }

    @Override
    public void setMuted(boolean bln) {
        
    }

} // class NullAudioFactory
