/*
 * Declares start, stop and teardown calls for an audio recorder.
 */
package de.zaldevex.telco.voip.api.audio;

public interface AudioRecorder {
	
	public abstract void deconstructRecorder();

	public abstract void startRecorder();

	public abstract void stopRecorder();

}
