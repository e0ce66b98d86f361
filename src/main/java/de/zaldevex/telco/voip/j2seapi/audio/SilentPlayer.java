/*
 * An AudioPlayer that plays nothing: every method returns at once and prepareNewMixedStream
 * reports success, so the shared INSTANCE can take the place of real playback.
 */
package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.voip.api.audio.AudioPlayer;

public class SilentPlayer implements AudioPlayer {
	
	public static final SilentPlayer INSTANCE = new SilentPlayer();
	
	public void cancelPlayer() {

	}

	public boolean prepareNewMixedStream() {
		return true;
	}

	public void setStartSignal(byte[] startsignal) {

	}

	public void setStopSignal(byte[] stopSignal) {

	}

	public void startPlayer() {

	}

	public void waitPlayerCompleted() throws InterruptedException {

	}

}
