package de.zaldevex.telco.voip.api.audio;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.util.PipedInputStream;
import de.zaldevex.telco.util.PipedOutputStream;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base implementation of {@link PTTAudioFactory} providing some common functionality.
 */
public abstract class CommonAudioFactory implements PTTAudioFactory {

    private final static Log log = LogFactory.getLog(CommonAudioFactory.class);

    public static short MAX_BOOST_FACTOR = 10;

    private static int speexQuality = 8;
    private static int speexComplexity = 10;
    private static int samplingRate = 8000;

    /**
     * MUTED is the state the boost methods apply; saveMuted is the value last given to setMuted,
     * which playTone restores after lifting MUTED.
     */
    static volatile boolean MUTED = false;
    static volatile boolean saveMuted = false;
    /**
     * Shared by all playTone calls to restore muting; its tasks run on one daemon thread named
     * unmuteTimer.
     */
    public Timer unmuteTimer = new Timer("unmuteTimer", true);

    public static int getSamplingRate() {
        return samplingRate;
    }

    /**
     * @param samplingRate The sampling rate used to compress the audio.
     */
    public static void setSamplingRate(int samplingRate){
        CommonAudioFactory.samplingRate = samplingRate;
    }

    @Override
    public int getCapabilities() {
        return 3;
    }

    public abstract AudioPlayer getAudioExporter(InputStream audioInputStream);

    public abstract AudioPlayer getPlatformAudioPlayer(InputStream audioInputStream);

    /**
     * @param audioInputStream audio to play
     * @param message          ignored
     */
    public AudioPlayer getPlatformAudioPlayer(InputStream audioInputStream,
                                              String message) {
        return getPlatformAudioPlayer(audioInputStream);
    }

    public abstract AudioRecorder getPlatformAudioRecorder(
            OutputStream audioOutputStream);

    public void playTone(byte[] pcm, boolean sync) {
        log.debug("play signal tone");

        if (pcm == null) {
            throw new IllegalArgumentException("no PCM data");
        }

        // Shorter tones are padded with zero bytes to 3200 bytes, which is 1600 16-bit samples or
        // 200 ms at the default 8000 Hz mono.
        if (pcm.length < 3200)
            pcm = Arrays.copyOf(pcm, 3200);

        try {

            PipedInputStream pcmIn = new PipedInputStream(new PipedOutputStream(pcm), pcm.length);
            ChainedInputStream chain = new ChainedInputStream();
            log.debug("CommonAudioFactory created input stream for signal tone");

            chain.appendInputStream(pcmIn);

            // Mute is lifted so the tone is heard; saveMuted keeps the setting to restore
            // afterwards.
            if (MUTED) {
                MUTED = false;
            }

            AudioPlayer player = getPlatformAudioPlayer(chain);

            player.startPlayer();
            // With sync, this returns only after playback ends, so the restore delay counts from
            // then; an interrupt ends the wait and the interrupt flag is set again.
            if (sync)
                try {
                    player.waitPlayerCompleted();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

            // restore the saved mute state 500 milliseconds after the tone was started
            if (saveMuted) {
                TimerTask task = new TimerTask() {

                    @Override
                    public void run() {
                        // Checked again because setMuted(false) may have been called during the
                        // delay.
                        synchronized (CommonAudioFactory.class) {
                            if (saveMuted) {
                                MUTED = true;
                            }
                        }
                    }
                };

                try {
                    unmuteTimer.schedule(task, 500);
                } catch (Exception e) {
                    log.warn("could not schedule unmute task");
                    if (saveMuted)
                        MUTED = true;
                }
            }
        } catch (Exception e) {
            // Failures while setting up or playing are logged, not thrown; only null PCM data
            // throws.
            log.warn("caught exception in playTone", e);
        }
    }

    public DecodingPlayer createPlayer(PTTCodec codec, String message,
                                       byte[] startSignal, byte[] stopSignal) throws IOException {
        // Only codec number 0 is accepted; any other throws before a player is built.
        if (codec.codecNo != 0)
            throw new UnsupportedEncodingException();
        return new SpeexPlayer(this, startSignal, stopSignal);
    }

    public EncodingRecorder createRecorder() throws IOException {
        return new SpeexRecorder(this);
    }

    public DecodingPlayer createExporter(PTTCodec codec) throws IOException {
        // Same codec rule as createPlayer.
        if (codec.codecNo != 0)
            throw new UnsupportedEncodingException();
        return new SpeexExporter(this);
    }

    /**
     * Speex codec specific.
     *
     * @param level 0..10
     */
    public static void setSpeexQuality(int level) {
        // Stored in a static field, so the value applies to every factory and to recorders created
        // afterwards.
        if (level < 0 || level > 10)
            throw new IllegalArgumentException("quality must be between 0 and 10");
        speexQuality = level;
    }

    public int getSpeexQuality() {
        return speexQuality;
    }

    /**
     * Speex codec specific.
     *
     * @param level 0..10
     */
    public static void setSpeexComplexity(int level) {
        if (level < 0 || level > 10)
            throw new IllegalArgumentException("complexity must be between 0 and 10");
        speexComplexity = level;
    }

    public int getSpeexComplexity() {
        return speexComplexity;
    }

    public void setMuted(boolean muted) {
        // Sets both the live and the saved state, so a later playTone restores this value.
        synchronized (CommonAudioFactory.class) {
            MUTED = muted;
            saveMuted = muted;
        }
    }

    /**
     * This function takes a level value with a range from 0 (off) to 200 and relates it to the
     * volume factor for boostVolumeByFactor.
     * <p/>
     * The value 0 returns silence, values from 1 to 100 leave the samples unchanged, values above 100
     * produce a higher volume, up to the factor MAX_BOOST_FACTOR at 200.
     * <p/>
     * The relationship between level and factor above 100 is exponential.
     *
     * @param byteSamples pcm samples as bytes
     * @param level       0-200
     * @return the boosted samples
     */
    public static byte[] boostVolumeByLevel(byte[] byteSamples, int level) {

        // While muted, silence of the same length is returned before the level is checked, so
        // out-of-range levels do not throw.
        if (MUTED)
            return new byte[byteSamples.length];

        if (level < 0) {
            throw new IllegalArgumentException("volume boost level is less than 0");
        } else if (level == 0) {
            return new byte[byteSamples.length];
        } else if (level <= 100) {
            // Returns the same array, not a copy.
            return byteSamples;
        } else if (level > 200) {
            throw new IllegalArgumentException("volume boost level is greater than allowed 200");
        }

        // Here level is 101..200. Example: level 150 gives realLevel 5.0, multiplier 0.5 and
        // factor 10^0.5, about 3.16; level 200 gives MAX_BOOST_FACTOR.
        double realLevel = (double) (Math.max(level - 100, 0)) / 100 * 10.0;
        double entryLevel = 10.0;		// 0-10
        double multiplier = realLevel / entryLevel;			// 0.0-1.0
        double factor = Math.pow(MAX_BOOST_FACTOR, multiplier);
        return boostVolumeByFactor(byteSamples, factor);
    }

    /**
     * Scales 16bit little-endian pcm samples in place by the given factor, clipping at the
     * limits of a short. The factor is capped at MAX_BOOST_FACTOR.
     *
     * @param byteSamples 16bit pcm
     * @param factor      amplification factor
     * @return the scaled samples
     */
    public static byte[] boostVolumeByFactor(byte[] byteSamples, double factor) {

        // Muting returns a new zeroed array and leaves the input untouched.
        if (MUTED)
            return new byte[byteSamples.length];

        // Factors below 1 never attenuate; the samples come back unchanged, even with an odd
        // length.
        if (factor < 1.0)
            return byteSamples;
        if (byteSamples.length % 2 > 0)
            throw new IllegalArgumentException("incomplete frame passed to voice booster");

        if (factor > MAX_BOOST_FACTOR) {
            factor = MAX_BOOST_FACTOR;
        }

        int upper, lower;
        float amplified;
        for (int idx = 0; idx < byteSamples.length; idx += 2) {
            // The high byte keeps its sign through the shift; the low byte is masked to stop sign
            // extension.
            upper = byteSamples[idx + 1] << 8;
            lower = byteSamples[idx] & 0x000000FF;
            amplified = (float) ((upper | lower) * factor);
            // Clipped to 0x7FFF or 0x8000, written low byte first. Example: sample 20000 times 2
            // gives 40000, stored as 0xFF, 0x7F.
            if (amplified >= Short.MAX_VALUE) {
                byteSamples[idx] = (byte) 0xFF;
                byteSamples[idx + 1] = Byte.MAX_VALUE;
            } else if (amplified <= Short.MIN_VALUE) {
                byteSamples[idx] = 0x00;
                byteSamples[idx + 1] = Byte.MIN_VALUE;
            } else {
                // Example: factor 2 on bytes 0x10, 0x00 (16) gives 32, written back as 0x20, 0x00.
                int l = (int) (amplified + 0.5f);
                byteSamples[idx] = (byte) (l & 0x000000FF);
                byteSamples[idx + 1] = (byte) ((l >> 8) & 0x000000FF);
            }
        }

        return byteSamples;
    }
}
