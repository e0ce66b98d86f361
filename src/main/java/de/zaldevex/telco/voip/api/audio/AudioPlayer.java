/*
 * Declares the control calls for an audio player: start, cancel, waiting for completion,
 * mixed-stream preparation and start/stop signal data.
 */
package de.zaldevex.telco.voip.api.audio;

public interface AudioPlayer {
	
	public abstract void startPlayer();
	
	public abstract void cancelPlayer();
	
	public abstract void waitPlayerCompleted() throws InterruptedException;
	
	public abstract boolean prepareNewMixedStream();
	
	public abstract void setStartSignal(byte[] startSignalDataPointer);	
	
	public abstract void setStopSignal(byte[] stopSignalDataPointer);
  
}
