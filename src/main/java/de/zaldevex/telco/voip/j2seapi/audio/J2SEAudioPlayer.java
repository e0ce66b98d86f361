/*
 * Plays one input stream through a Java Sound output line on its own thread, framed by a short
 * tone and optional start and stop signals. startPlayer opens the line, running each blocking step
 * in a helper thread with a bounded wait, sets the gain and starts the thread; run then copies the
 * stream to the line in chunks until it ends, drains and closes the line. An int state, guarded by
 * the object's monitor, is shared between the caller and the audio thread and lets the factory
 * hand a playing instance more mixed audio through prepareNewMixedStream.
 */
package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTPropertyConstants;
import de.zaldevex.telco.voip.api.audio.AudioPlayer;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation based on a Thread with state synchronisation. <br>
 * Do not reuse active audio player object twice!! Always create new instance<br>
 * "reuse" is only exposed by a mixed audio input stream approach<br>
 * More details see audio factory.
 * 
 */
public class J2SEAudioPlayer extends Thread implements NoObfuscate, AudioPlayer {
	private final static boolean DEBUG = false;
	//main thread will wait 200 ms for line access
	public static final int FEED_BUFFER_SIZE = 16000;
	/**
	 * Bounds each open wait and the pause between tries; with getLine's own fixed 200 ms, init can
	 * take about 1000 ms: two tries of up to 200 ms to get the line plus 200 ms to open it, and a
	 * 200 ms pause.
	 */
	private static final long WAIT_LINE_MAX_MS = 200;
	
	public static final Log log = LogFactory.getLog(J2SEAudioPlayer.class);
	
	/**
	 * Built once per class; this tone precedes the start signal and the next one follows the stop
	 * signal.
	 */
	private final static byte[] J2SE_PLAYBACK_START_MILLIS = ToneGenerator.generateTone(new int[] {20,0});
	private final static byte[] J2SE_PLAYBACK_DRAIN_MILLIS = ToneGenerator.generateTone(new int[] {20,0});
	
	
	/**
	 * States rise in lifecycle order; startPlayer's less-than test makes NONE the only state that
	 * runs init.
	 */
	static int STATE_NONE = 0;
	static int STATE_INITIALISED = 1;
	static int STATE_STARTED = 2;
	static int STATE_PLAYING = 3;
	static int STATE_STOPPED = 4;
	static int STATE_RELEASED = 5;
	/**
	 * Empty by default, so their writes in run do nothing until set.
	 */
	private byte[] startSignal = new byte[0];
	private byte[] stopSignal = new byte[0];

	/**
	 * A null mixer means the AudioSystem default; a line passed to a constructor makes init skip
	 * opening.
	 */
	Mixer mixer = null;
	SourceDataLine line = null;
	private int volume = 100;
	private int state = STATE_NONE;

	InputStream in;

	public J2SEAudioPlayer(final InputStream in) {
		this.in = in;
		// -1 marks the voice volume unset, falling back to the local setting and then the default;
		// the other constructors keep 100.
		volume = PTTClient.getInstance().getIntProperty("ptt.sound.volume.voice", -1);
		if (volume == -1) { // not defined by ptt.sound.volume.voice
			volume = PTTClient.getInstance().getIntProperty("ptt.sound.volume.voice.local", PTTPropertyConstants.DEFAULT_SOUND_VOLUME);
		}
	}

	public J2SEAudioPlayer(final Mixer mixer, final InputStream in) {
		this.mixer = mixer;
		this.in = in;
	}

	public J2SEAudioPlayer(final SourceDataLine dataline, final InputStream in) {
		this.in = in;
		this.line = dataline;
	}

	@Override
	public boolean prepareNewMixedStream() {
		synchronized (this) {
			// Accepted only while PLAYING: back in STARTED an end of stream no longer ends the
			// loop in run, so the factory can feed another stream into the mixer; in any other
			// state the factory builds a new player.
			if (state == STATE_PLAYING) {
				state = STATE_STARTED; // prepare to gather newly mixed stream
				return true;
			} else
				return false;
		}
	}
    private void init() {
        this.setName("AudioPlayer");
        // A failed open is retried once after a pause; if both fail, state stays NONE and
        // startPlayer returns without starting the thread.
        if (line == null) {
            line = tryOpenLine();
            if (line == null) {
            	try {
					java.lang.Thread.sleep(WAIT_LINE_MAX_MS);
				} catch (InterruptedException e1) {
					
				}
            
            line = tryOpenLine();
            }
            if (line == null) {
                log.error("Can't open line");
                return;
            }
        }
        state = STATE_INITIALISED;
    }

    @Override
    public void startPlayer() {
        synchronized (this) {
            if (state < STATE_INITIALISED) {
                init();
            }
            // Also keeps start() from being called twice, which Thread forbids, and skips a player
            // without a line.
            if (state != STATE_INITIALISED) {
                log.info("player already running");
                return;
            }
            setVolume(volume);
            start();
            state = STATE_STARTED;
            notify();
        }
    }

    /**
     * audio thread: feeds the source data line from the input stream and
     * synchronises its state with the main thread
     */
    @Override
    public void run() {

        try {
			line.start();
			line.write(J2SE_PLAYBACK_START_MILLIS, 0, J2SE_PLAYBACK_START_MILLIS.length);
			line.write(startSignal, 0, startSignal.length);
			if (in != null) {
                // Written audio moves the player to PLAYING; the loop ends on STOPPED, which is set
                // from PLAYING when read returns less than 0. While STARTED, end of stream just drains
                // the line.
                do {
                    int read = -1;
                    byte[] buffer = new byte[FEED_BUFFER_SIZE];
                    // Any exception from the stream ends the loop like a normal end, so the stop
                    // signal is still written and the line closed.
                    try {
                        read = in.read(buffer, 0, buffer.length);
                    } catch (IOException e) {
                        log.debug("reached end of audio stream");
                        break;
                    } catch (NullPointerException e) {
                        log.error("NullPointerException during audio playback, uninitialized buffer");
                        break;
                    } catch (IndexOutOfBoundsException e) {
                        log.error("IndexOutOfBoundsException during audio playback, buffer overrun");
                        break;
                    } catch (Exception e) {
                        log.error("unknown error during audio playback", e);
                        break;
                    }
                    // A read of 0 drains and leaves state as is, so the loop reads again.
                    if (read > 0) {
                        line.write(buffer, 0, read);
                    } else {
                        line.drain();
                    }

                    synchronized (this) {
                        if (read > 0) {
                            state = STATE_PLAYING;
                        } else if (state == STATE_PLAYING && read < 0) {
                            state = STATE_STOPPED;
                        }
                        notify();
                    }

                } while (state != STATE_STOPPED);
			}
            try {
            	if(in != null){
	                in.close();
	                log.debug("closed input stream");
            	}
            } catch (IOException ignore) {
            }
            // Queued before drain so the stop signal and tone play out before stop and close.
            line.write(stopSignal, 0, stopSignal.length);
            line.write(J2SE_PLAYBACK_DRAIN_MILLIS, 0, J2SE_PLAYBACK_DRAIN_MILLIS.length);
            
            log.debug("Closing line");
            line.drain();
            line.stop();
            line.close();
            log.debug("Done");

        } catch (Throwable e) {
            log.error("Audio player", e);
        }
        // Set in every case, so prepareNewMixedStream refuses this player afterwards and the
        // factory creates a new one.
        state = STATE_RELEASED;
    }

    private SourceDataLine tryOpenLine() {

        // 16-bit mono, signed, little-endian PCM at the factory's sampling rate.
        final AudioFormat format = new AudioFormat(CommonAudioFactory.getSamplingRate(), 16, 1, true, false);
        final DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);

        try {
            if (mixer == null) {
                if (!AudioSystem.isLineSupported(info)) {
                    // Caught below, which closes the input stream and returns null.
                    throw new IllegalArgumentException("AudioLine not supported.");
                }
            } else if (!mixer.isLineSupported(info)) {
                throw new IllegalArgumentException("AudioLine not supported.");
            }

			// get audio line
            final SourceDataLine resultline = getLine(info);
            if (resultline == null)
				return null; // a null outputline is a serious problem, that needs not to be treated...

            // open runs on a helper so a blocking open cannot hold the caller past the wait.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                    	resultline.open(format);
                    } catch (Exception e) {
                        log.error("Audio player open line", e);
                        try {
                            if (resultline != null) {
                            	resultline.close();
                            }
                        } catch (Exception ignore) {
                        }
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
            }, "AudioLineRequestor");

            // run data line request a in threaded function and wait blocking
            // a synchronized function (emulate synchronous call)
            t.start();
            try {
                // Waiting on the thread object returns early when the helper ends, as a finished
                // thread notifies waiters on itself.
                synchronized (t) {
                	//main thread will wait...
                    t.wait(WAIT_LINE_MAX_MS);
                }
                // The line is returned only if open() completed within the timeout.
                if (resultline.isOpen()) {
                    return resultline;
                }
                log.error("Can't open line after " + WAIT_LINE_MAX_MS + "ms");
            } catch (InterruptedException e1) {
                log.error("Can't open line after " + WAIT_LINE_MAX_MS + "ms");
            }
            // On timeout or interrupt both the line and the input stream are closed and null is
            // returned.
            try {
            	resultline.close();
            } catch (Exception ignore) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignore) {
            }
        } catch (IllegalArgumentException e) {
            log.warn("No available audio output device", e);
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignore) {
            }
        } catch (Exception e) {
            log.error("Audio player", e);
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignore) {
            }
        }
		return null;
    }

    /**
     * A helper thread stores the line in the field; after at most 200 ms the field is returned,
     * null if the helper has not finished or failed.
     */
    private SourceDataLine getLine(final DataLine.Info info) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    if (mixer == null) {
                        line = (SourceDataLine) AudioSystem.getLine(info);
                    } else {
                        line = (SourceDataLine) mixer.getLine(info);
                    }
                } catch (Exception e) {
                    log.error("Audio player", e);
                    try {
                        if (line != null) {
                            line.close();
                        }
                    } catch (Exception ignore) {
                    }
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        }, "AudioLineRequestor");

        // run data line request a in threaded function and wait blocking
        // a synchronized function (emulate synchronous call)
        t.start();
        try {
            synchronized (t) {
                t.wait(200);
            }
        } catch (IllegalMonitorStateException e) {
            log.debug("Monitor state exception");
        } catch (InterruptedException e1) {
            log.error("No line available after 200ms");
            return null;
        }
        return line;
    }
    public void setVolume(int volume) {
    	log.info("setting volume to "+volume);
        try {
            FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
            float gmax = gain.getMaximum();
            float gmin = gain.getMinimum();
            // Linear over the gain range: for -80 to 6 dB, volume 50 gives -80 + 86 * 50 / 100 =
            // -37 dB; limit clamps values outside 0 to 100.
            gain.setValue(limit(gain, gmin + (gmax - gmin) * volume / 100));
        }
        catch (Exception e) {
            log.info("setting volume failed ", e);
        }
    }
	private static float limit(FloatControl gain, float val) {
		return Math.min(gain.getMaximum(), Math.max(gain.getMinimum(), val));
	}
	@Override
	public void waitPlayerCompleted() throws InterruptedException {
		// Returns after at most one second, even if still playing.
		join(1000);
	}

    /**
	 * @param signal the start signal to set
	 */
	@Override
	public void setStartSignal(final byte[] signal) {
        // null keeps the old signal; run reads the start signal when it begins and the stop signal
        // only after the stream ends.
        if (signal != null) this.startSignal = signal;
	}

	/**
	 * @param signal the stop signal to set
	 */
	@Override
	public void setStopSignal(final byte[] signal) {
		if (signal != null) this.stopSignal = signal;
	}

    @Override
    public void cancelPlayer() {
        // Discards queued audio and closes the line; state and the input stream stay untouched.
        SourceDataLine line = this.line;
        if (line != null) {
            line.stop();
            this.line.flush();
            this.line.close();
        }
	}
}
