package de.zaldevex.telco.voip.api.calls;

import de.zaldevex.telco.voip.api.PTTPropertyConstants;
import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Manager for playback of IncomingCallData items.
 * <p>Player controls the playback of IncomingCallData items. It decides which call 
 * gets played next, controls the mute state, handles the start and stop 
 * tones and starts the DecodingPlayer.</p>
 * 
 * @see DecodingPlayer
 */
public class PlaybackController implements PTTPropertyConstants, IncomingCallDataListener 
{
	private static final Log log = LogFactory.getLog(PlaybackController.class);
	
	/** The instance in the processor hierarchy that governs this player instance*/
	private CallController callController;
	/** player of the current playback */
	private DecodingPlayer player;
	/** the currently played call item */
	private IncomingCallData currentCall; 
	
	/** set / unset via setter from ui*/
	private boolean muted = false;
	
	/**
	 * Guards player, currentCall and pendingCall across playback threads.
	 */
	private Object playbackLock = new Object();
	
	/**
	 * Set by playCall. Null means the newest history item is played.
	 */
	private IncomingCallData pendingCall = null;
	private byte[] startSignal = null;
	private byte[] stopSignal = null;
	
	private IncomingCallHistory callHistory;
	
//	------------------------------------------------------------------------------   
	
    /** Constructor for Class PlaybackController
     * @param callController Provides audiofactory and connector
     * @param history maximum size of the call history
     */
    public PlaybackController(CallController callController, int history)
    {
    	this.callController = callController;
    	this.callHistory = new IncomingCallHistory(history);    	
    }

//	------------------------------------------------------------------------------        
    
	/** returns the instance of callController used by this player*/
	public CallController getController()
	{
		return this.callController;
	}
	
//	 ------------------------------------------------------------------------------     
	
	/** returns the historylist owned by this instance*/
	public IncomingCallHistory getCallHistory()
	{
		return this.callHistory;
	}

//	 ------------------------------------------------------------------------------         
	
	/**Muted indicator for this playback.
	 * <p>When muted, the active current call of type 0 gets stopped and
	 * further calls are not started, except calls of type 1 and 2.</p>
	 * 
	 * @param mode flipper for on/off
	 */
	public void setMute(boolean mode)
	{
		this.muted = mode;
		// Only muting stops, and only an active current call of type 0. Other types keep playing.
		IncomingCallData call = this.currentCall;
		if(mode && null != call && call.isActive() && call.getType() == PTTStartCallRequest.TYPE_GROUP_BROADCAST){
			try{
				call.stopPlayback();
			}catch(InterruptedException e){
				log.warn("Playback of active call could not be canceled: ",e);
			}
		}

	}
	
//	 ------------------------------------------------------------------------------             
	
	/** queries whether the player has already created an internal decoding thread*/
	private boolean isPlayerActive(){
		return (this.player != null);
	}

	/** Searches for the next call, the replayer is to play
	 */
	private void startNextPlayback()
	{
		synchronized(playbackLock)
		{
			// The mute check looks only at pendingCall. When it is null, the newest history item
			// is taken below whether muted or not.
			if(this.muted && pendingCall != null && pendingCall.getType() != PTTStartCallRequest.TYPE_DIRECT_UNICAST ){
				if(pendingCall.getType() != PTTStartCallRequest.TYPE_DIRECT_DISPATCHER_BROADCAST){
					// muted calls of other types are not played
					return;
				}
			}
			
			// An active player is only logged. The reference is then overwritten by the new
			// player.
			if(this.isPlayerActive())
			{
				log.info("new call arrived, but previous call still playing");
			}

			if(pendingCall != null){
				this.currentCall = pendingCall;
				pendingCall = null;
			}
			else{
				// This is always index 0, the newest item, not the cursor position.
				this.currentCall = this.callHistory.getNextForPlayback();
			}
			if (this.currentCall == null)
			{
				// no items available
				return;
			}
			log.debug("Starting playback for " + this.currentCall);
			try
			{
				// The start and stop signals are those that playCall last set.
				this.player = this.callController.getAudioFactory().createPlayer(this.currentCall.getCodec(), this.currentCall.getSpeaker(), startSignal, stopSignal);
				// The call is given the player before the player starts.
				this.currentCall.startPlayback(player);
				this.player.startPlayer();
			}
			catch(IOException e){ log.error("triggerPlayer", e);}
			catch(NullPointerException e){ log.warn("NullPointerException was catched on triggerPlayer", e);}
			return;
		}
	}
	
//	 ------------------------------------------------------------------------------             
	
	/** adds a new item to the history
	 *
	 * @param data The call received.
	 */
	public void addCall(IncomingCallData data)
	{
		// The listener is registered before the add, so playback callbacks for this item reach the
		// controller.
		data.addListener(this);
		this.callHistory.addCall(data);
		// also record it in the direct call history
		if(!this.callHistory.equals(this.callController.getDirectCallHistory())){
			this.callController.getDirectCallHistory().addCall(data);
		}
	}
	
//	 ------------------------------------------------------------------------------    
	
	/** forces an IncomingCallData item to play as direct reaction
	 * 
	 * @param data The item to play, or null for the next one in history.
	 */
	public void playCall(IncomingCallData data)
	{
		// Properties are read on every playCall. A disabled signal is cleared.
		if(this.callController.getConnector().getBoolProperty("ptt.sound.incommingcall.start", false)){
			this.startSignal = ToneGenerator.getStartIncommingTone();
		}else{
			this.startSignal = null;
		}
		if(this.callController.getConnector().getBoolProperty("ptt.sound.incommingcall.stop", true)){
			this.stopSignal = ToneGenerator.getStopIncommingTone();
		}else{
			this.stopSignal = null;
		}
		// playbackLock is reentrant, so startNextPlayback can take it again.
		synchronized(playbackLock){
			this.pendingCall = data;
			this.startNextPlayback();
		}
		
	}
	
//	 ------------------------------------------------------------------------------ 
	
	/** forces to stop playback of a call item in history
	 * 
	 * @param data The item to be stopped.
	 */
	public void stopCall(IncomingCallData data)
	{
		// Reference comparison: only the exact item being played is stopped.
		if((null != this.currentCall)&&(this.currentCall == data))
		{
			try
			{
				this.currentCall.stopPlayback();
			}
			catch(InterruptedException e){}
		}		
	}
	
//	 ------------------------------------------------------------------------------ 
	
	/** moves position of cursor to new location
	 * <p>Cancels Playback of current item and moves the cursor</p>
	 * 
	 * @param pos new position of cursor
	 * 
	 * @return true if success
	 */
	public boolean moveTo(int pos)
	{
		IncomingCallData item;
		synchronized(playbackLock)
		{
			item = this.currentCall;
			this.callHistory.moveTo(pos);
		}
		// With a current call, stopping it ends playback. Otherwise the newest item is started.
		if(item != null)
		{
			try
			{
				item.stopPlayback();
			}
			catch(InterruptedException e){}
		}
		else
		{
			this.playCall(null); // null triggers the next item from the history
		}
		return true;
	}
	
//	 ------------------------------------------------------------------------------ 
	
	/** moves position of cursor back by amount
	 * Cancels Playback of current item and moves the cursor
	 * 
	 * @param pos distance to move cursor
	 *
	 * @return true if success
	 */
	public boolean moveBy(int pos)
	{
		IncomingCallData item;
		synchronized(playbackLock)
		{
			item = this.currentCall;
			if(item != null)
			{
				// one step less while a call is in progress
				this.callHistory.moveBy(pos-1);
			}
			else
			{
	     		this.callHistory.moveBy(pos);
			}
		}
		if(item != null)
		{
			try
			{
				item.stopPlayback();
			}
			catch(InterruptedException e){}
		}
		else
		{
			this.playCall(null); // null triggers the next item from the history
		}
		return true;
	}
	
//	 ------------------------------------------------------------------------------ 

	/** called when a call has been played completely
	 * 
	 * @see de.zaldevex.telco.voip.api.calls.IncomingCallDataListener#onPlaybackCompleted(de.zaldevex.telco.voip.api.calls.IncomingCallData, de.zaldevex.telco.voip.api.audio.DecodingPlayer)
	 */
	@Override
	public void onPlaybackCompleted(IncomingCallData callData, DecodingPlayer decodingPlayer) {
		if(null != decodingPlayer){
			synchronized(playbackLock){
				// Only the current player clears the player and call references. A completion from a replaced
				// player leaves the current one in place.
				if(this.player == decodingPlayer){
					this.player = null;
					this.currentCall = null;
					playbackLock.notify();
				}
			}
		}
		// Forwarded for every completion, whether or not it was the current player.
		callController.notifyPlaybackCompleted(callData);
	}

	/** called when a call is about to be played
	 * 
	 * @see de.zaldevex.telco.voip.api.calls.IncomingCallDataListener#onPlaybackStarted(de.zaldevex.telco.voip.api.calls.IncomingCallData)
	 */
	@Override
	public void onPlaybackStarted(IncomingCallData callData) {
		callController.notifyPlaybackStarted(callData);
		
	}
	
}
