/*
 * Connects a Speex decoder to the factory's export player. Decoded PCM is written into a pipe
 * whose reading end is appended to the chained stream that the exporter reads. The decoder starts
 * in the constructor, so processData works right away; stopDecoder closes the pipe's writing end.
 */
package de.zaldevex.telco.voip.api.audio;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.util.PipedInputStream;
import de.zaldevex.telco.util.PipedOutputStream;

import java.io.IOException;

/**
 * convenience class as a decoder connector
 */
public class SpeexExporter implements DecodingPlayer {
    AudioPlayer audioPlayer;
    J2SESpeexDecoder decoder;

    public SpeexExporter(CommonAudioFactory af) throws IOException {
        super();

        PipedInputStream pipeIn = new PipedInputStream();
        PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
        ChainedInputStream chain = new ChainedInputStream();

        // The player receives the chain before the pipe is appended to it.
        audioPlayer = af.getAudioExporter(chain);
        chain.appendInputStream(pipeIn);

        decoder = new J2SESpeexDecoder(pipeOut);
        decoder.start();
    }

    public void processData(byte[] encodedData, int length) {
        decoder.processData(encodedData, length);
    }

    public void stopDecoder() {
        decoder.stop();
    }

    public void startPlayer() {
        audioPlayer.startPlayer();
    }

    public void cancelPlayer() {
        audioPlayer.cancelPlayer();
    }

    public void waitPlayerCompleted() throws InterruptedException {
        audioPlayer.waitPlayerCompleted();
    }

    /**
     * Gives callers direct access to the underlying export player.
     */
    public AudioPlayer getExportPlayer() {
        return audioPlayer;
    }
}
