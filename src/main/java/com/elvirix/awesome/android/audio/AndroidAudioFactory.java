/*
 * Hands out the platform's audio players and recorders, including encoding recorders and decoding
 * players. For playback it keeps one shared player fed by one shared mixing stream. A new input
 * stream joins the running player when that player accepts it; otherwise a fresh mixing stream and
 * player replace the shared pair.
 */
package com.elvirix.awesome.android.audio;

import android.util.Log;

import de.zaldevex.telco.util.MixedAudioInputStream;
import de.zaldevex.telco.voip.api.audio.AudioPlayer;
import de.zaldevex.telco.voip.api.audio.AudioRecorder;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;
import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * AudioFactory is used to obtain instances for to record and play audio.
 */

public class AndroidAudioFactory extends CommonAudioFactory {
	
	private final String TAG = getClass().getSimpleName();
	private boolean debug = true;
	
	/**
	 * Shared by all factory instances: the current mixing stream and the player reading from it,
	 * so later calls can add inputs to the player already running.
	 */
	protected static MixedAudioInputStream activeMixedAudioStream = null;
	protected static AudioPlayer activeAudioPlayer = null;

    /**
     * Creates a platform-specific instance of the AudioPlayer interface.
     */
	@Override
	public AudioPlayer getPlatformAudioPlayer(InputStream in) {
		AudioPlayer audioPlayer = activeAudioPlayer;
		boolean audioPlayerExists = audioPlayer != null;
		boolean mixedAudioStreamExists = activeMixedAudioStream != null;
    	boolean addedStreamSuccessfully = false;
    	// Reuse needs a player and a mixing stream that is still active. prepareNewMixedStream
    	// succeeds only while that player is playing, and the result of addInputStream decides
    	// whether a new player is still needed.
    	if(activeAudioPlayer != null && activeMixedAudioStream != null 
    			&& activeMixedAudioStream.isActive()){
        	Log.d(TAG, "trying to reuse active audio player, mixing new audio input stream");
    		if(activeAudioPlayer.prepareNewMixedStream()){
            	addedStreamSuccessfully = activeMixedAudioStream.addInputStream(in);
            	Log.i(TAG,"added new stream to mixed audio input stream");
    		}
    	}
    	if (debug)
    		Log.d(TAG,"AudioFactory addedStream " + addedStreamSuccessfully + " to activeAudioPlayer "+ audioPlayerExists 
    				+" activeMixAudioStream " + mixedAudioStreamExists);
    	// No reuse means both shared references are replaced; a previously returned player keeps
    	// reading its own stream while later calls see only the new pair.
    	if(!addedStreamSuccessfully){
    		activeMixedAudioStream = new MixedAudioInputStream(in);
    		activeAudioPlayer = new AndroidAudioPlayer(activeMixedAudioStream);
    	}
        return activeAudioPlayer;
	}

	/**
	 * Creates a platform-specific instance of the AudioRecorder interface.
	 */
	@Override
	public AudioRecorder getPlatformAudioRecorder(OutputStream out) {
		return new AndroidAudioRecorder(out);
	}

	@Override
	public EncodingRecorder createRecorder() throws IOException {
		return new AndroidSpeexRecorder(this);
	}

	@Override
	public DecodingPlayer createPlayer(PTTCodec codecType, String fileSuffix,
			byte[] startSignal, byte[] stopSignal) throws IOException {
		return new AndroidSpeexPlayer(this, startSignal, stopSignal);		
	}

	@Override
	public AudioPlayer getAudioExporter(InputStream in) {
		return null;
	}

}
