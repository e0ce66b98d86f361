/*
 * Connects a Speex decoder to the platform audio player. Packets passed to processData are decoded
 * into a pipe whose reading end is the first stream in the chain the player reads. The decoder
 * starts in the constructor, while the player starts only when startPlayer is called.
 */
package de.zaldevex.telco.voip.api.audio;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.util.PipedInputStream;
import de.zaldevex.telco.util.PipedOutputStream;

import java.io.IOException;

/**
 * convenience class as a decoder connector
 */
public class SpeexPlayer implements DecodingPlayer {
    AudioPlayer audioPlayer;
    J2SESpeexDecoder decoder;

    public SpeexPlayer(CommonAudioFactory af, byte[] startSignal,
                       byte[] stopSignal) throws IOException {
        super();

        PipedInputStream pipeIn = new PipedInputStream();
        PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
        ChainedInputStream chain = new ChainedInputStream();

        chain.appendInputStream(pipeIn);
        audioPlayer = af.getPlatformAudioPlayer(chain);
        // Null or empty signals are not passed to the player at all.
        if (startSignal != null && startSignal.length > 0) {
            audioPlayer.setStartSignal(startSignal);
        }
        if (stopSignal != null && stopSignal.length > 0) {
            audioPlayer.setStopSignal(stopSignal);
        }
        decoder = new J2SESpeexDecoder(pipeOut);
        decoder.start();
    }

    @Override
    public void processData(byte[] encodedData, int length) {
        decoder.processData(encodedData, length);
    }

    @Override
    public void stopDecoder() {
        // Closes the decoder's output, which is the writing end of the pipe; the player still
        // holds the chain.
        decoder.stop();
    }

    @Override
    public void startPlayer() {
        audioPlayer.startPlayer();
    }

    @Override
    public void cancelPlayer() {
        audioPlayer.cancelPlayer();
    }

    @Override
    public void waitPlayerCompleted() throws InterruptedException {
        audioPlayer.waitPlayerCompleted();
    }
}
