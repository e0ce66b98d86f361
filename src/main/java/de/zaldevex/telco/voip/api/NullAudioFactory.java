/*
 * Supplies a PTTAudioFactory whose recorders, players, tone playback and mute control do nothing,
 * so callers can run without an audio subsystem. The only visible effect is a warning logged on
 * the first createRecorder, createPlayer or playTone call; warnPending records that it has been
 * given.
 */
package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This factory can be used if there is no audiosubsystem available. 
 * It does not provide any audio capabilities
 */
public class NullAudioFactory implements PTTAudioFactory
{
	private static final Log log = LogFactory.getLog(NullAudioFactory.class);
	/**
	 * Shared by the two create methods and playTone; once cleared by warnOnce, later calls stay
	 * silent.
	 */
	private boolean warnPending = true;

	public EncodingRecorder createRecorder() throws IOException
	{
		warnOnce();
		return new EncodingRecorder()
		{
			public void deconstructRecorder()
			{
			}

			public PTTCodec getCodec()
			{
				return null;
			}

			// Returns null instead of audio data, and getCodec also returns null, so callers of
			// this recorder must cope with null.
			public byte[] getNextPacket()
			{
				return null;
			}

			public void startRecorder() throws IOException
			{
			}

			public void stopRecorder()
			{
			}
		};
	}

	public DecodingPlayer createPlayer(PTTCodec codec, String phonenumber, byte[] ttsSpeak, byte[] ttsSpeakEnd) throws IOException
	{
		warnOnce();
		return new DecodingPlayer()
		{
			public void cancelPlayer()
			{
			}

			public void processData(byte[] data, int length)
			{
			}

			public void startPlayer()
			{
			}

			public void stopDecoder()
			{
			}

			public void waitPlayerCompleted() throws InterruptedException
			{
			}
		};
	}

	public void playTone(byte[] wavsound, boolean loop)
	{
		warnOnce();
	}

	private void warnOnce()
	{
		if (warnPending)
		{
			log.warn("No audiofactory defined. using NullAudioFactory ");
			warnPending = false;
		}
	}

	public int getCapabilities()
	{
		// Reports 0, meaning no capability bits are set.
		return 0;
	}

	public void setMuted(boolean muted)
	{
	}
}
