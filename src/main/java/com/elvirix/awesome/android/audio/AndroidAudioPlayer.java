/*
 * Plays a PCM input stream on its own thread through an AudioTrack in streaming mode, optionally
 * framed by start and stop signals. The constructor claims the speaker, and startPlayer builds the
 * track and starts the thread once. run reads chunks, boosts their volume, writes them, and calls
 * play only after minBufferSize bytes are queued. A state field shared with prepareNewMixedStream
 * lets the factory feed another stream into a running player. At end of stream the thread writes
 * the stop signal and zero padding, stops the track and releases both track and speaker.
 */
package com.elvirix.awesome.android.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.audio.AudioPlayer;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides an audio player for Android devices which supports audio
 * streaming with a low audio latency implementation.<br/>
 * It extends the {@link Thread} class which can be used by others to observe
 * the state of this player in a multi-threaded environment.
 */
public class AndroidAudioPlayer extends Thread implements AudioPlayer {

    private final String TAG = getClass().getSimpleName();
	private boolean debug = false;
	
    public static final int BITSPERSAMPLE = 16;
    public static final int CHANNELS = 1;
    public static int SAMPLERATE;
    private static int DEFAULT_AUDIO_BUFFER;
    private static int FEED_BUFFER_SIZE;
	static {
		SAMPLERATE = CommonAudioFactory.getSamplingRate();
		// For example a sampling rate of 8000 gives 8000*1*16/40 = 3200 bytes, and a feed chunk of
		// 3200/4 = 800 bytes per read in run.
		DEFAULT_AUDIO_BUFFER = SAMPLERATE * CHANNELS * (BITSPERSAMPLE) / 40;
		FEED_BUFFER_SIZE = DEFAULT_AUDIO_BUFFER/4;
	}

    private InputStream in;

	/**
	 * Ordered lifecycle values; startPlayer compares them with < and !=, so their numeric order
	 * matters.
	 */
	static int STATE_NONE = 0;
	static int STATE_INITIALISED = 1;
	static int STATE_STARTED = 2;
	static int STATE_PLAYING = 3;
	static int STATE_STOPPED = 4;
	static int STATE_RELEASED = 5;

	private int minBufferSize;
	private int bufferSize;

	private PTTService service;
	private AndroidAudioManager audioManager;

	private byte[] startSignal = new byte[0], stopSignal = new byte[0];

	/**
	 * True from claiming the speaker in the constructor until releasePlayer hands it back, so the
	 * speaker is released at most once.
	 */
	private volatile boolean speakerSet = false;

	/**
	 * Creates the audio player for playing the incoming audio stream.
	 * 
	 * @param in
	 *            audio input stream for the audio player
	 */
	public AndroidAudioPlayer(InputStream in) {
		this.in = in;
		service = PTTService.getInstance();
		audioManager = service.getAudioManager();
		if(debug)
			Log.d(TAG, "AudioPlayer constructed " + this);
	    	// Claims the speaker under id -1 and waits for it before any playback. Without an
	    	// audio manager the player is still built, but startPlayer refuses to start it.
	    	if (!speakerSet && audioManager != null) {
	    		// obtain speaker initially
	    		audioManager.setSpeaker(-1);
	    		audioManager.waitForSpeaker(2000, false);
	    		speakerSet = true;
	    	}
	    	else Log.w(TAG, "no audio manager, could not set a speaker");
	}
	
	/**
	 * additional audio streams can be appended to the player 
	 */
	@Override
	public boolean prepareNewMixedStream(){
		if (debug) 
			Log.d(TAG, "AudioPlayer prepareNewMixedStream " + this);		
		synchronized (this) {
			// Only a playing player accepts another stream. Dropping back to STARTED makes run
			// call play again after its next successful write; a player in any other state makes
			// the factory build a new one.
			if(state == STATE_PLAYING){
				state = STATE_STARTED;
				return true;
			}
		}
		return false;
	}

	private int state = STATE_NONE;

	/**
	 * Initializes the audio track according to the sample rate and channels.
	 */
	private void init() {
		if (debug) 
			Log.d(TAG, "AudioPlayer init " + this);
		// Re-reads the sampling rate when the track is built and updates the statics shared by
		// every player, so the chunk size used in run matches the track.
		SAMPLERATE = CommonAudioFactory.getSamplingRate();
		DEFAULT_AUDIO_BUFFER = SAMPLERATE * CHANNELS * (BITSPERSAMPLE) / 40;
		FEED_BUFFER_SIZE = DEFAULT_AUDIO_BUFFER/4;

		int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		minBufferSize = AudioTrack.getMinBufferSize(SAMPLERATE, channelConfig, audioFormat);
		bufferSize = Math.max(startSignal.length + 1600, startSignal.length + stopSignal.length);
		// The size used is the larger of the default buffer and the platform minimum; for example
		// a default of 3200 and a minimum of 1024 give 3200.
		bufferSize = Math.max(DEFAULT_AUDIO_BUFFER, minBufferSize);
		if(debug) Log.d(TAG,"bufferSize " + bufferSize);
		Log.d(TAG,"StreamType " + AndroidAudioManager.audioStream);
		// The stream type comes from the audio manager's static setting, so all players use the
		// same output stream.
		player = new AudioTrack(AndroidAudioManager.audioStream, SAMPLERATE, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
		state = STATE_INITIALISED;
	}

	/**
	 * Prepare audio player to receive audio data an then start it
	 */
	@Override
	public void startPlayer() {
		if (debug) 
			Log.d(TAG, "AudioPlayer startPlayer " + this);
		if (audioManager == null) {
			Log.w(TAG, "player not started, no AudioManager");
			return;
		}
		if (debug) Log.d(TAG, "AudioPlayer start");
		synchronized (this) {
			// init runs only from STATE_NONE. Any state other than INITIALISED afterwards means
			// the thread was already started, and starting a Thread twice would throw
			// IllegalThreadStateException.
			if (state < STATE_INITIALISED) {
				init();
			}
			if (state != STATE_INITIALISED) {
				Log.i(TAG, "player already running");
				return;
			}
			this.start();
			state = STATE_STARTED;
			// Wakes any thread waiting on this player's monitor for the state change.
			notify();
		}
	}

	private AudioTrack player;

    /**
     * Streams audio data to a player instance.
     */
    @Override
    public void run() {
    	if (debug) 
    		Log.d(TAG, "AudioPlayer run " + this);
        // Urgent audio priority keeps the feed loop from being delayed behind other work, which
        // would leave the track without data.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        if(in != null) {
            int overallBytes = 0;
            byte[] buffer = new byte[FEED_BUFFER_SIZE];
        	int lastByteCount = 0;

            if (debug) Log.d(TAG, "StartSignal length " + startSignal.length);
            String busyWarning = "Writing process was interrupted ";

            // The start signal is written ahead of all stream data and counts toward the bytes
            // needed before play is called.
            if(startSignal.length > 0) try {
                Log.d(TAG, "waitFor startSignal " + startSignal.length);
            	lastByteCount = player.write(startSignal, 0, startSignal.length);
            } catch (IllegalStateException e) {
                Log.e(TAG, busyWarning + e.toString());
            }
            if(lastByteCount > 0) 
            	overallBytes += lastByteCount;

            while (true) {
                int bytesRead;
                try {
                    // Reads at most FEED_BUFFER_SIZE bytes; any exception from the stream ends the
                    // loop as if the stream had ended.
                    bytesRead = in.read(buffer, 0, buffer.length);
                    if (debug) Log.d(TAG, "recently read no of bytes: " + bytesRead + " bufferSize " + bufferSize);
                } catch (IOException e) {
                    Log.d(TAG, "reached end of audio stream", e);
                    break;
                } catch (NullPointerException e){
                	Log.e(TAG, "NullPointerException during audio playback, uninitialized buffer");
                	break;
                } catch (IndexOutOfBoundsException e) {
                	Log.e(TAG, "IndexOutOfBoundsException during audio playback, buffer overrun");
                	break;
                } catch (Exception e){ 
                	Log.e(TAG, "unknown error during audio playback", e);
                	break;
                }
                if (bytesRead > 0){
                	// The whole buffer is boosted to the audio manager's target volume, but only
                	// bytesRead bytes are written.
                	buffer = CommonAudioFactory.boostVolumeByLevel(buffer, audioManager.targetVolume);
                	try {
                    	lastByteCount = player.write(buffer, 0, bytesRead);
	                } catch (IllegalStateException e) {
	                	Log.e(TAG, busyWarning, e);
	                }
                	// Any AudioTrack error code stops the loop; any other result, including a
                	// short write, adds to the byte count.
                	if(lastByteCount != AudioTrack.ERROR_DEAD_OBJECT
                			&& lastByteCount != AudioTrack.ERROR_INVALID_OPERATION 
                			&& lastByteCount != AudioTrack.ERROR_BAD_VALUE
                			&& lastByteCount != AudioTrack.ERROR){
                		overallBytes += lastByteCount;
                		if (debug) 
                			Log.d(TAG, "overall bytes written: " + overallBytes);
                		// Playback starts only once minBufferSize bytes are queued, so the track
                		// has data when it begins. For example with minBufferSize 1024 and
                		// 800-byte chunks, play is called on the second chunk.
                		if (state != STATE_PLAYING &&
                    			overallBytes >= minBufferSize) {
                			state = STATE_PLAYING;
                			try {
	                			player.play();
	                		} catch (Exception e) {
	                    		Log.e(TAG, "error not initializied " + e);
	                    	}
	                		if (debug) 
	                			Log.i(TAG, "audio track started" 
	                	                + ", overallBytes = " + overallBytes
	                	                + ", startSignal = " + startSignal.length
	                	                + ", minBufferSize = " + minBufferSize);
                		}
                	}else {
                		Log.w(TAG, "AudioPlayer troubles: "+lastByteCount);
                		synchronized (this) {
                			state = STATE_STOPPED;
                		}
                	}
                }
                synchronized (this) {
                    // End of stream (-1) ends the loop while playing, or when play() was never reached.
                    if ((state == STATE_PLAYING || overallBytes < minBufferSize) && bytesRead < 0) {
                        state = STATE_STOPPED;
                    }
                    // Wakes waiters after every chunk, whether or not the state changed.
                    notify();
                }
                // The loop ends only in STOPPED, set by end of stream or a write error; a read of
                // 0 bytes simply loops again.
                if (state == STATE_STOPPED) {
                	break;
                }
            }
            if (in != null) {
	            try {
	                in.close();
	                Log.d(TAG, "closed input stream");
	            } catch (IOException e) {
	            }
	            } else if(debug)
	            	Log.d(TAG, "input stream was null");
	            	
	            if (debug)Log.d(TAG, "StopSignal length " + stopSignal.length);	
	            try {
		            // No stop signal is played when the target volume is zero.
		            if (stopSignal.length > 0 && audioManager.targetVolume > 0) {
                    	lastByteCount = player.write(stopSignal, 0, stopSignal.length);
                        overallBytes += lastByteCount > 0? lastByteCount : 0;
		            }
		            // fill AudioTrack buffer with zeros before stopping
		            int toWrite = bufferSize - (overallBytes % bufferSize) + bufferSize; // add one extra buffer
		            // For example with bufferSize 3200 and 5000 bytes written, 5000 % 3200 = 1800,
		            // so 3200 - 1800 + 3200 = 4600 zero bytes are written. That brings the total
		            // to 9600, a whole number of buffers, pushing the real audio out ahead of the
		            // silence.
		            player.write(new byte[toWrite], 0, toWrite);
	
		            // Streams shorter than minBufferSize never reached play in the loop, so the
		            // track is started here to play them along with the padding.
		            if(state != STATE_PLAYING) {
		            		player.play();
		            	if (debug)
		            		Log.i(TAG, "audio track started");
		            }
		        }	            
		    catch (Exception e) {
		    	Log.e(TAG, busyWarning, e);
		    }
        }
        
    	// The pause before stop is 50 ms by default. A start signal of 3600 bytes or more changes
    	// it to length/16 - 50; for example 4000 bytes give 250 - 50 = 200 ms.
    	int sleepTime = 50;
    	if (startSignal.length >=3600){
    		sleepTime = startSignal.length / BITSPERSAMPLE - sleepTime;
    	}
    	if(debug) Log.d(TAG, "sleepTime " + sleepTime);
        // stop player
	    try {
	    	// Only a track that is still playing is stopped, after which threads waiting on the
	    	// AudioTrack's own monitor are woken.
	    	if(player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){			
        		try {
        		      Thread.sleep(sleepTime);
        		} catch(InterruptedException e) {
        		}
		    player.stop();
	        synchronized(player) {
	        	if (debug) Log.d(TAG, "player stopped, notify others " + player);
	    		player.notifyAll();
	        	}		    
	    	}
	    	if (debug) Log.i(TAG, "run() done");
	    	} catch (IllegalStateException e) {
    		Log.e(TAG, "stopping audio player was interrupted", e);
	    	}

	    // release player
        releasePlayer();
    }

    @Override
    public void waitPlayerCompleted() {
    	if (debug) 
    		Log.d(TAG, "AudioPlayer waitPlayerCompleted " + this);
    }
    /**
     * Releases the audio track and the speaker.
     */
    private void releasePlayer() {
    	if (debug) 
    		Log.d(TAG, "AudioPlayer release " + this);
		// The track is released only if initialized, and the speaker is handed back once. RELEASED
		// keeps startPlayer from starting the thread again.
		if (player != null && player.getState() == AudioTrack.STATE_INITIALIZED)
			player.release();
    	if(speakerSet){
    		audioManager.releaseSpeaker(-1);
    		speakerSet = false;
    	}

        state = STATE_RELEASED;
    }

    /**
     * Stops the player if it is still
     * streaming audio data from a previous message.
     */
    @Override
    public void cancelPlayer() {
    	if (debug) 
    		Log.d(TAG, "AudioPlayer cancel " + this);
		// pause then flush discards data still queued in the track, so nothing stale plays after
		// stop. The release below runs even when nothing was playing.
		if (player != null && player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
			if (debug) Log.i(TAG, "still playing, cancel that track");
			player.pause();
			player.flush();
			player.stop();
		}
	    releasePlayer();
    }

    /**
     * In case one wants to submit sound files with short start signals, set
     * this signal in the audio player to avoid artifacts during playback.
     */
    @Override
    public void setStartSignal(byte[] startSignal) {
        // A null argument keeps the previous signal, initially an empty array, so run never sees
        // null.
        if (startSignal != null) {
            this.startSignal = startSignal;
        }        
    }

    /**
     * In case one wants to submit sound files with short stop signals, set this
     * signal in the audio player to avoid artifacts during playback.
     */
    @Override
    public void setStopSignal(byte[] stopSignal) {
        if (stopSignal != null)
            this.stopSignal = stopSignal;
    }

}
