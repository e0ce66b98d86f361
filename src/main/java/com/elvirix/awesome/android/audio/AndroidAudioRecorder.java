/*
 * Captures 16-bit mono PCM from an AudioRecord on its own thread and writes it as 320-byte frames
 * to an output stream. A static flag, changed under a shared fair lock, marks the record device as
 * taken; a constructor that sees it set returns without a recorder. The constructor also claims
 * the speaker with id -2. startRecorder starts capture and the thread, and stopRecorder releases
 * the device and clears the flag. deconstructRecorder closes the stream and undoes the speaker,
 * Bluetooth silence and effects. Reads in run take the same lock, so stopRecorder cannot release
 * the device during a read.
 */
package com.elvirix.awesome.android.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;
import android.util.Log;

import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.audio.AudioRecorder;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class implements an audio recorder for Android devices which supports
 * audio streaming.<br/> It reads from the recorder <i>recorder.read(...)</i>
 * and writes the audio data to the output stream.
 */
public class AndroidAudioRecorder extends Thread implements AudioRecorder {
    private final String TAG = getClass().getSimpleName();
    private final boolean DEBUG = false;

    private AudioRecord recorder = null;


    private static final int BYTES_IN_SAMPLE = 2;
    private static final int SAMPLES_IN_FRAME = 160;
    /**
     * 320 bytes are 160 samples of 2 bytes each, the size of every read in run.
     */
    private static final int BYTES_IN_FRAME = 320;
    /**
     * Computed once at class load from the sampling rate at that moment; the recorder's buffer is
     * ten times this size.
     */
    private static final int BUFF_SIZE = AudioRecord.getMinBufferSize(CommonAudioFactory.getSamplingRate(), AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

    private OutputStream output;
	private static final int REC_GAIN_dB = 10;
	/**
	 * 10^(10*0.05) = 10^0.5, about 3.16, the amplitude factor for a 10 dB gain.
	 */
	private static final double REC_GAIN_FACTOR = Math.pow(10, (REC_GAIN_dB * .05)); // 10dB
    
	/**
	 * Shared by all instances: true while a recorder holds the device, cleared by stopRecorder or
	 * by a failed AudioRecord construction.
	 */
	private static volatile Boolean recordDeviceLock = false;
	private NoiseSuppressor ns;
	private AcousticEchoCanceler aec;
	
	public static AndroidAudioManager audiomanager;
	public static AudioManager audioService;	
	public static final Lock recordLOCK = new ReentrantLock(true);
	public static final Condition recordLockRel = recordLOCK.newCondition();

	public volatile int btvolume = -1;
	public volatile int musicvolume = -1;
	public volatile int callvolume = -1;
	public static boolean activateBTMic = false;
	
    /**
     * Creates a new recorder instance with a given output stream.
     * @param output Output stream where to stream the recorded audio.
     */
    public AndroidAudioRecorder(OutputStream output) {
		// A device already taken leaves recorder null, so failed() reports true and startRecorder
		// does nothing.
		if(recordDeviceLock){
            Log.w(TAG, "could not get the recording device");
			return;
		}
		try{
			audiomanager = PTTService.getInstance().getAudioManager();
		}catch(Exception e){Log.d(TAG, "Exception", e);}
		if(audiomanager != null)			
			audioService = audiomanager.getAudioService();
		try{
		    // The flag is checked again under the lock, since another constructor may have claimed
		    // the device after the first check. If the lock is not obtained within 1500 ms,
		    // construction continues without setting the flag.
		    if(recordLOCK.tryLock(1500, TimeUnit.MILLISECONDS)){
		    	try {
					if(recordDeviceLock){
			            Log.w(TAG, "could not get the recording device");
						return;
					}
					recordDeviceLock = true;
					recordLockRel.signal();
		    	}catch (Exception e) {
		    		Log.e(TAG, "waitForSpeaker was interrupted "+e);
		    	}finally {
		    		recordLOCK.unlock();
		    	}
			}
		} catch(Exception e){
    		Log.e(TAG, "AndroidAudioRecorder was interrupted in constructor "+e);
		}
		
        this.output = output;
    	if(audiomanager != null) {
    		// Claims the speaker under id -2; deconstructRecorder releases it.
    		audiomanager.setSpeaker(-2);
    		audiomanager.waitForSpeaker(500, true);
    	}
        if(AndroidAudioManager.BTinUse && audiomanager != null) {
        	// With Bluetooth in use and a device type other than 2, the Bluetooth microphone is
        	// marked active and silence production starts. deconstructRecorder cancels it.
        	if(audiomanager.getDeviceType() != 2) {
        		activateBTMic = true;
            	PTTService.getInstance().produceSilence(PTTService.useSilence, 1900);
        	}
        }

         try {
        	 recorder = new AudioRecord((audiomanager != null)? audiomanager.getAudioSource() : MediaRecorder.AudioSource.MIC, CommonAudioFactory.getSamplingRate(),
             AudioFormat.CHANNEL_IN_MONO,
             AudioFormat.ENCODING_PCM_16BIT,
             BUFF_SIZE * 10);
         }catch (Exception e){ 
        	 Log.e(TAG, "Could not create a recorder instance", e);
        	 recordDeviceLock = false;
         }

    }

    /**
     * Activates audio effects if available in the Android runtime
     */
    private void recordingEffects() {
        // Each effect is created at most once per instance, then enabled on the recorder's audio
        // session.
        if(NoiseSuppressor.isAvailable()) {
        	if(ns == null)
        		ns = NoiseSuppressor.create(recorder.getAudioSessionId());
            ns.setEnabled(true);
        }
        if(AcousticEchoCanceler.isAvailable()) {
        	if(aec == null)
        		aec = AcousticEchoCanceler.create(recorder.getAudioSessionId());
            aec.setEnabled(true);
        }
    }
    /**
     * Indicates that creating the recorder has failed
     * @return true if recorder failed
     */
    public boolean failed() {
    	return recorder == null;
    }
    /**
     * Starts the thread instance.
     */
    @Override
    public void startRecorder() {

    	Log.d(TAG,"waitFor starting recorder");
        if (recorder == null) {
            return;
        }
        // Recording starts before the thread so its first read finds a running recorder; an
        // uninitialized recorder starts nothing.
        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {            
            recorder.startRecording();
            start();
            
        }
    }

    /**
     * Stops and releases the recorder.
     */
    @Override
    public void stopRecorder() {
        if(PTTService.getInstance() != null){
        	PTTService.getInstance().showCallingState(false);
       }
        if (recorder == null) {
            return;
        }
        try{
	    	// Holding the lock that run takes for every read keeps release from interrupting a
	    	// read. Setting recorder to null below ends the run loop.
	    	if(recordLOCK.tryLock(1500, TimeUnit.MILLISECONDS)){
	    		try {
			            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			                try {
			                    recorder.stop();
			                } catch (IllegalStateException e) {
			                }
			            }
			            try {
			                recorder.release();
							
			            } catch (Exception e) {
			                Log.e(TAG, "Error while releasing record device", e);
			            }
			            recorder = null;
			    		recordDeviceLock = false;
						recordLockRel.signal();
	    		}catch (Exception e) {
					Log.e(TAG, "AndroidAudioRecorder stopRecorder recordLOCK was interrupted "+e);
				}finally {
					recordLOCK.unlock();
				}
			}
        } catch(Exception e){
			Log.e(TAG, "AndroidAudioRecorder stopRecorder was interrupted "+e);	    		
	    }
        // In toggle mode with a button-down still recorded, the button state and call flag are
        // reset.
        if(PTTService.togglePTTButton && PTTService.BUTTON_DOWN_EVENT){
        	PTTService.BUTTON_DOWN_EVENT = false;
			PTTService.BUTTON_DOWN = 0;
			PTTService.callStarted = false;
        	Log.d(TAG, "Call interrupted from server");
        }

    }

    /**
     * Streams recorded audio by reading the audio input stream and writing to
     * the output stream.
     */
    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        try {
            byte[] buffer = new byte[BYTES_IN_FRAME];
            while (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                int read = 0;
                try {
                	// If the lock is not taken within 1500 ms, read stays 0 and nothing is written
                	// on that pass.
                	if(recordLOCK.tryLock(1500, TimeUnit.MILLISECONDS)){
                		try {
			                read = recorder.read(buffer, 0, buffer.length);
			            	recordLockRel.signal();
                		}catch (Exception e) {
	                	}finally {
	                		recordLOCK.unlock();
	                	}
            		}
                } catch (Exception e) {
            		Log.e(TAG, "AudioRecorder run couldn't enter lock");
                }
                if (read > 0) {
                    // Optional boost by about 3.16; each frame is flushed at once so it is sent
                    // without waiting for more data.
                    if (AndroidAudioManager.micBoost) 
                    	CommonAudioFactory.boostVolumeByFactor(buffer, REC_GAIN_FACTOR);
                    output.write(buffer, 0, read);
                    output.flush();
                }
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void deconstructRecorder() {
        try {
            // Closing the output ends the consumer's stream; a failure is only logged and the
            // remaining cleanup still runs.
            output.close();
        } catch (Exception e) {
            Log.w(TAG, "could not close encoded output stream", e);
        }
        if(activateBTMic) {
        	PTTService.getInstance().cancelSilenceProduction();
        	activateBTMic = false;
        }
        	

        if (audiomanager != null) {
        	audiomanager.releaseSpeaker(-2);
        }
        if(ns != null)
        	ns.setEnabled(false);
        if(aec != null)
        	aec.setEnabled(false);
    }
}
