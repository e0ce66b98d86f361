/*
 * Plays Speex audio by joining an AndroidSpeexDecoder to a platform audio player through a pipe.
 * Packets passed to processData() are decoded into the pipe's writing end. The player reads the
 * decoded PCM from the other end through a ChainedInputStream. Player control calls go to the
 * player and stopDecoder() goes to the decoder, each only when that object exists.
 */
package com.elvirix.awesome.android.audio;

import android.util.Log;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.util.PipedInputStream;
import de.zaldevex.telco.util.PipedOutputStream;
import de.zaldevex.telco.voip.api.audio.AudioPlayer;
import de.zaldevex.telco.voip.api.audio.DecodingPlayer;

import java.io.IOException;

public class AndroidSpeexPlayer implements DecodingPlayer {

    private final String TAG = getClass().getSimpleName();

    AndroidSpeexDecoder decoder;

    AudioPlayer player;

    public AndroidSpeexPlayer(AndroidAudioFactory factory, byte[] startSignal, byte[] stopSignal) throws IOException {
        // The output end is connected to the input end here, before the player or the decoder gets
        // either one.
        PipedInputStream in = new PipedInputStream();
        PipedOutputStream out = new PipedOutputStream(in);

        ChainedInputStream cin = new ChainedInputStream();
        cin.appendInputStream(in);
        Log.i(TAG, "CIS appended input stream AndroidSpeexAudioPlayer ");

        // The factory may return null. Every player call below checks for that.
        this.player = factory.getPlatformAudioPlayer(cin);

        // Start and stop signals are passed on only when they are non-empty.
        if (this.player != null && startSignal != null && startSignal.length > 0)
            this.player.setStartSignal(startSignal);

        if (this.player != null && stopSignal != null && stopSignal.length > 0)
            this.player.setStopSignal(stopSignal);
        // A failure here is only logged and the pipe is closed, so the player reaches the end of its
        // input. The player is still built, but processData() decodes nothing without a decoder.
        try {
            this.decoder = new AndroidSpeexDecoder(out);
            this.decoder.start();
        } catch (Exception e) {
            Log.e(TAG, "Error during initialisation of AndroidSpeexPlayer.", e);
            this.decoder = null;
            out.close();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see de.zaldevex.telco.voip.api.audio.AudioPlayer#cancelPlayer()
     */
    @Override
    public void cancelPlayer() {
        if (player != null) this.player.cancelPlayer();
    }

    /*
     * (non-Javadoc)
     *
     * @see de.zaldevex.telco.voip.api.audio.DecodingPlayer#processData(byte[], int)
     */
    @Override
    public void processData(byte[] data, int length) {
        // Decoding writes into the pipe, which the player reads from while it runs.
        if (decoder != null) this.decoder.processData(data, length);
    }

    /*
     * (non-Javadoc)
     *
     * @see de.zaldevex.telco.voip.api.audio.AudioPlayer#startPlayer()
     */
    @Override
    public void startPlayer() {
        if (player != null) this.player.startPlayer();

    }

    /*
     * (non-Javadoc)
     *
     * @see de.zaldevex.telco.voip.api.audio.DecodingPlayer#stopDecoder()
     */
    @Override
    public void stopDecoder() {
        // AndroidSpeexDecoder.stop() deletes the native decoder and closes the pipe's writing end.
        if (decoder != null) this.decoder.stop();
    }

    /*
     * (non-Javadoc)
     *
     * @see de.zaldevex.telco.voip.api.audio.AudioPlayer#waitPlayerCompleted()
     */
    @Override
    public void waitPlayerCompleted() throws InterruptedException {
        if (player != null) this.player.waitPlayerCompleted();

    }

}
