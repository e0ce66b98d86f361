package de.zaldevex.telco.voip.api.calls;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;

/** Listener for changes on active incoming call data items.
 * <p>Instances of this interface can be registered by the developer to get notified
 * of playback state changes of IncomingCallData items </p>
 * 
 * @see IncomingCallData
 * @see CallController
 */
public interface IncomingCallDataListener {
	/** called instantly when an IncomingCalData will start playback
	 * 
	 * @param data The item playback started on.
	 */
	void onPlaybackStarted(IncomingCallData data);
	
	/** called when an IncomingCallData has finished playback
	 * 
	 * @param callData The completed call data.
	 * @param decodingPlayer The used DecodingPlayer during playback.
	 */
	void onPlaybackCompleted(IncomingCallData callData, DecodingPlayer decodingPlayer); 
}
